package com.torrelia.miaoji.http.api.login

import com.torrelia.miaoji.http.RequestApi

/**
 * 绑定手机号 to the logged-in account, with a code from GetCodeApi type 3.
 */
class BindPhoneApi : RequestApi {

    private var phone: String? = null
    private var code: String? = null

    override fun getPath(): String = "user/token/bindPhone"

    fun setPhone(phone: String?): BindPhoneApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): BindPhoneApi {
        this.code = code
        return this
    }
}
