/*
 * Request class for resetting a password: phone, code and new password are sent as parameters, set
 * through setters that return this.
 */
package com.torrelia.miaoji.http.api.login

import com.torrelia.miaoji.http.RequestApi

/**
 * 重置密码 with a code from GetCodeApi type 2.
 */
class ResetPasswordApi : RequestApi {

    /**
     * A null field is left out of the request rather than sent empty.
     */
    private var phone: String? = null
    private var code: String? = null
    private var password: String? = null

    override fun getPath(): String = "user/resetPassword"

    fun setPhone(phone: String?): ResetPasswordApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): ResetPasswordApi {
        this.code = code
        return this
    }

    fun setPassword(password: String?): ResetPasswordApi {
        this.password = password
        return this
    }
}
