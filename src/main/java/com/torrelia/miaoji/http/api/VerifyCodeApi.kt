/*
 * Request for the code/checkout endpoint that holds a phone and a code, each set through a setter
 * that returns the same instance so calls chain.
 */
package com.torrelia.miaoji.http.api

import com.torrelia.miaoji.http.RequestApi

class VerifyCodeApi: RequestApi {

    private var code: String? = null
    private var phone: String? = null
    override fun getPath(): String = url
    private val url: String
        get() = "code/checkout"

    fun setCode(code: String?): VerifyCodeApi {
        this.code = code
        return this
    }

    fun setPhone(phone: String?): VerifyCodeApi {
        this.phone = phone
        return this
    }
}
