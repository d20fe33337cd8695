/*
 * Request class with no fields, so it sends no parameters; Bean is the shape of the user data it
 * returns.
 */
package com.torrelia.miaoji.http.api.info

import com.torrelia.miaoji.http.RequestApi

/**
 * 用户信息 of the logged-in user.
 */
class UserInfoApi : RequestApi {

    override fun getPath(): String = "user/token/info"

    data class Bean(
        val userId: String,
        val avatar: String,
        val nickname: String,
        val account: String,
        val phone: String,
        val notices: List<String>?
    )
}
