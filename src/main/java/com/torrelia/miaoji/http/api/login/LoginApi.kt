package com.torrelia.miaoji.http.api.login

import com.torrelia.miaoji.http.RequestApi

/**
 * 手机号 + 密码登录. key = the device id.
 */
class LoginApi : RequestApi {

    private var phone: String? = null
    private var password: String? = null
    private var key: String? = null

    override fun getPath(): String = "user/login"

    fun setPhone(phone: String?): LoginApi {
        this.phone = phone
        return this
    }

    fun setPassword(password: String?): LoginApi {
        this.password = password
        return this
    }

    fun setKey(key: String?): LoginApi {
        this.key = key
        return this
    }

    /**
     * The answer of every login. phone is "" while none is bound; info is the JSON text of
     * {userId, nickname, phone}. A user stays new until a nickname is saved (UploadInfoApi).
     */
    data class Bean(
        val token: String,
        val userId: String,
        val phone: String,
        val nickname: String,
        val isNewUser: Boolean,
        val info: String
    ) {
        fun needCompleteInfo(): Boolean = isNewUser
    }
}
