package com.torrelia.miaoji.http.api.login

import com.torrelia.miaoji.http.RequestApi

/**
 * 启动页广告 list.
 */
class SplashAdApi : RequestApi {

    override fun getPath(): String = "app/splashAd"

    /** duration in seconds; link opens in the browser. */
    data class Bean(
        val imageUrl: String,
        val duration: Long,
        val link: String
    )
}
