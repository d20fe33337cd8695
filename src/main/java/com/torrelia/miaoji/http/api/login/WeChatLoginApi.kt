/*
 * Request class that forwards a WeChat sign-in to the server. The fields of
 * PlatformAuth.AuthResult plus a device id become parameters, set through chained setters that
 * return this.
 */
package com.torrelia.miaoji.http.api.login

import com.torrelia.miaoji.http.RequestApi

/**
 * 微信登录 with the WeChat authorization result; answers LoginApi.Bean (phone "" = bind one first).
 */
class WeChatLoginApi : RequestApi {

    private var openId: String? = null
    /**
     * Each setter accepts null, matching AuthResult's nullable fields; a null value is left out of
     * the request rather than sent.
     */
    private var accessToken: String? = null
    private var unionId: String? = null
    private var nickname: String? = null
    private var deviceId: String? = null

    override fun getPath(): String = "user/wechatLogin"

    fun setOpenId(openId: String?): WeChatLoginApi {
        this.openId = openId
        return this
    }

    fun setAccessToken(accessToken: String?): WeChatLoginApi {
        this.accessToken = accessToken
        return this
    }

    fun setUnionId(unionId: String?): WeChatLoginApi {
        this.unionId = unionId
        return this
    }

    fun setNickname(nickname: String?): WeChatLoginApi {
        this.nickname = nickname
        return this
    }

    fun setDeviceId(deviceId: String?): WeChatLoginApi {
        this.deviceId = deviceId
        return this
    }
}
