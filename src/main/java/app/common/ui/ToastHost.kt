package app.common.ui

import b8.ToastUtils
import app.annotations.f1_2

interface ToastHost {
    fun showToast(message: CharSequence?) {
        ToastHostDefaults.showToast(this, message)
    }

    fun showToastObject(message: Any?) {
        ToastHostDefaults.showToastObject(this, message)
    }

    fun showToastRes(@f1_2 id: Int) {
        ToastHostDefaults.showToastRes(this, id)
    }

    object ToastHostDefaults {
        fun showToast(host: ToastHost, message: CharSequence?) {
            ToastUtils.show(message)
        }

        fun showToastObject(host: ToastHost, message: Any?) {
            ToastUtils.show(message)
        }

        fun showToastRes(host: ToastHost, @f1_2 id: Int) {
            ToastUtils.show(id)
        }
    }
}
