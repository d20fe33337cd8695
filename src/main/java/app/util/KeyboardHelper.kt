package app.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the soft keyboard of an activity: its height when it opens, and when it closes.
 */
class KeyboardHelper private constructor(activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    interface Listener {
        fun onKeyboardHeight(height: Int)
        fun onKeyboardHidden()
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): KeyboardHelper = KeyboardHelper(activity)
    }

    private val content: View = activity.window.decorView
    private var listener: Listener? = null
    private var shown = false

    init {
        content.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun setListener(listener: Listener?): KeyboardHelper {
        this.listener = listener
        return this
    }

    override fun onGlobalLayout() {
        val visible = Rect()
        content.getWindowVisibleDisplayFrame(visible)
        val height = content.rootView.height - visible.bottom
        // the navigation bar alone never covers a quarter of the screen
        if (height > content.rootView.height / 4) {
            shown = true
            listener?.onKeyboardHeight(height)
        } else if (shown) {
            shown = false
            listener?.onKeyboardHidden()
        }
    }
}
