/*
 * Posts each non-empty text as a short Toast through a Handler on the main looper, so any thread
 * can call it. Until init stores the Application, every overload returns without effect. The
 * resource-id and Any overloads convert their argument to text and end in the CharSequence
 * overload.
 */
package app.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows short toasts from anywhere (any thread); the Application calls [init] once at start.
 */
object ToastUtils {

    private var application: Application? = null
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun show(@StringRes id: Int) {
        val app = application ?: return
        show(app.getText(id))
    }

    @JvmStatic
    fun show(message: Any?) {
        show(message?.toString())
    }

    @JvmStatic
    fun show(text: CharSequence?) {
        val app = application ?: return
        if (TextUtils.isEmpty(text)) return
        handler.post { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
    }
}
