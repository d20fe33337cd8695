/*
 * Request class for SMS-code login: phone, code and device id become parameters through chained
 * setters.
 */
package com.torrelia.miaoji.http.api.login

import com.torrelia.miaoji.http.RequestApi

/**
 * 短信验证码登录 (code from GetCodeApi type 6); answers LoginApi.Bean.
 */
class SmsCodeLoginApi : RequestApi {

    private var phone: String? = null
    private var code: String? = null
    /**
     * Sent under the name deviceId, whereas LoginApi sends the device id as key.
     */
    private var deviceId: String? = null

    override fun getPath(): String = "user/smsLogin"

    fun setPhone(phone: String?): SmsCodeLoginApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): SmsCodeLoginApi {
        this.code = code
        return this
    }

    fun setDeviceId(deviceId: String?): SmsCodeLoginApi {
        this.deviceId = deviceId
        return this
    }
}
