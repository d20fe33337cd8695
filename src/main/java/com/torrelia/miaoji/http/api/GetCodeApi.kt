/*
 * Request class for sending an SMS code; each setter returns this for chaining.
 */
package com.torrelia.miaoji.http.api

import com.torrelia.miaoji.http.RequestApi

/**
 * 获取短信验证码. type: 6 login, 3 bind phone, 2 reset password.
 */
class GetCodeApi : RequestApi {

    private var phone: String? = null
    /**
     * If left null, type is left out of the request.
     */
    private var type: Int? = null

    override fun getPath(): String = "user/getCode"

    fun setPhone(phone: String?): GetCodeApi {
        this.phone = phone
        return this
    }

    fun setType(type: Int?): GetCodeApi {
        this.type = type
        return this
    }
}
