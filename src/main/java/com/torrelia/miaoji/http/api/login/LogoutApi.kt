package com.torrelia.miaoji.http.api.login

import com.torrelia.miaoji.http.RequestApi

/**
 * 退出登录: the token stops working.
 */
class LogoutApi : RequestApi {

    override fun getPath(): String = "user/token/logout"
}
