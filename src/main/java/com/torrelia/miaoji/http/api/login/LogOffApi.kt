package com.torrelia.miaoji.http.api.login

import com.torrelia.miaoji.http.RequestApi

/**
 * 注销账号: deletes the logged-in account.
 */
class LogOffApi : RequestApi {

    override fun getPath(): String = "user/token/logoff"
}
