/*
 * Gives implementers three toast helpers that pass text, an object or a string resource straight
 * to ToastUtils.show. The host argument is unused, so the calls act the same for every
 * implementer.
 */
package app.common.ui

import app.toast.ToastUtils
import androidx.annotation.StringRes

interface ToastHost {
    fun showToast(message: CharSequence?) {
        ToastHostDefaults.showToast(this, message)
    }

    fun showToastObject(message: Any?) {
        ToastHostDefaults.showToastObject(this, message)
    }

    fun showToastRes(@StringRes id: Int) {
        ToastHostDefaults.showToastRes(this, id)
    }

    object ToastHostDefaults {
        fun showToast(host: ToastHost, message: CharSequence?) {
            ToastUtils.show(message)
        }

        fun showToastObject(host: ToastHost, message: Any?) {
            ToastUtils.show(message)
        }

        fun showToastRes(host: ToastHost, @StringRes id: Int) {
            ToastUtils.show(id)
        }
    }
}
