package com.torrelia.miaoji.auth

/** Third-party sign-in: the listener a screen implements and the result it receives. */
object PlatformAuth {

    interface Listener {
        fun onAuthStart(platform: Platform?) {}

        fun onAuthSuccess(platform: Platform?, result: AuthResult?)

        fun onAuthCancel(platform: Platform?) {}

        fun onAuthError(platform: Platform?, t: Throwable)
    }

    class AuthResult(val openId: String?, val unionId: String?, val accessToken: String?, val nickname: String?)
}
