/*
 * Shows an inflated layout in a PopupWindow over an activity's window and can close it after a
 * delay. setContentView inflates the layout, and setOnClickListener has to come after it, because
 * it looks the id up in that view. show builds the popup from the current fields and, when
 * duration is positive, posts dismiss to the main-looper handler.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes

/**
 * A small floating bar over an activity: a layout shown at [gravity] / [yOffset] for [duration] ms.
 */
class SnackbarBuilder(private val context: Context) {

    var duration: Int = 0
    var gravity: Int = Gravity.CENTER
    var yOffset: Int = 0

    private var contentView: View? = null
    private var animStyle = 0
    private var popup: PopupWindow? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setContentView(@LayoutRes id: Int): SnackbarBuilder {
        contentView = LayoutInflater.from(context).inflate(id, FrameLayout(context), false)
        return this
    }

    fun setAnimStyle(@StyleRes id: Int): SnackbarBuilder {
        animStyle = id
        return this
    }

    fun setOnClickListener(@IdRes id: Int, listener: (SnackbarBuilder, View) -> Unit): SnackbarBuilder {
        contentView?.findViewById<View>(id)?.setOnClickListener { listener(this, it) }
        return this
    }

    fun show() {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        val anchor = (context as Activity).window.decorView
        popup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            if (animStyle != 0) animationStyle = animStyle
            showAtLocation(anchor, gravity, 0, yOffset)
        }
        // With duration 0, the default, the popup stays open until dismiss is called; with 3000 it
        // closes three seconds after showing.
        if (duration > 0) handler.postDelayed({ dismiss() }, duration.toLong())
    }

    fun dismiss() {
        // Removes the pending timed dismiss so it cannot fire after a manual dismiss.
        handler.removeCallbacksAndMessages(null)
        popup?.dismiss()
        popup = null
    }
}
