package com.torrelia.miaoji.ui.login

import android.content.Context

/**
 * Sends a logged-out user to the login screen.
 */
object LoginNavigator {

    /** [fromUser]: every caller passes true. */
    @JvmStatic
    fun start(context: Context, fromUser: Boolean) {
        LoginActivity.start(context)
    }
}
