/*
 * Request with a fixed path for the banner list, plus Bean, the Gson-annotated shape of one banner
 * entry.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.google.gson.annotations.SerializedName
import com.torrelia.miaoji.http.RequestApi

class CpBannerApi:RequestApi{
    /**
     * Gson reads the JSON keys bookId and isBuy into bookIdValue and isBuyValue; every other
     * property uses its own name as the key.
     */
    data class Bean(
        val img:String,
        val jumpType:Int,//跳转类型
        val href:String,
        @SerializedName("bookId") val bookIdValue:Int,
        @SerializedName("isBuy") val isBuyValue:Boolean
    )
    override fun getPath(): String = url
    private val url: String
        get() = "miaoju/index/bannerList"
}
