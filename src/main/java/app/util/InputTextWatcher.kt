/*
 * Enables the main view only while every registered text view is non-empty. addView and setMain
 * collect the views. build then attaches this watcher to each input and runs one check at once, so
 * the starting state is right. After that, any text change re-checks every input, not just the one
 * that changed.
 */
package app.util

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/**
 * Enables the main view (a submit button) only while every added input holds text.
 */
class InputTextWatcher private constructor() : TextWatcher {

    companion object {
        @JvmStatic
        fun with(activity: Activity): InputTextWatcher = InputTextWatcher()
    }

    private val views = ArrayList<TextView>()
    private var main: View? = null

    fun addView(view: TextView?): InputTextWatcher {
        view?.let { views.add(it) }
        return this
    }

    fun setMain(view: View): InputTextWatcher {
        main = view
        return this
    }

    fun build(): InputTextWatcher {
        views.forEach { it.addTextChangedListener(this) }
        afterTextChanged(null)
        return this
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // all() on an empty list is true, so with no inputs added the main view is enabled; with
        // no main view set nothing happens.
        main?.isEnabled = views.all { !it.text.isNullOrEmpty() }
    }
}
