package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * The request has no fields of its own, only the path and the nested Bean shape.
 */
class CpBannerApi:RequestApi{
    data class Bean(
        val img:String,
        val jumpType:Int,//跳转类型
        val href:String,
        val bookId:Int,
        val isBuy:Boolean
    )
    override fun getPath(): String = url
    private val url: String
        get() = "miaoju/index/bannerList"
}

// The names under which the home screen reads a banner's fields.
val CpBannerApi.Bean.imgValue: String get() = img
val CpBannerApi.Bean.jumpTypeValue: Int get() = jumpType
val CpBannerApi.Bean.hrefValue: String get() = href
val CpBannerApi.Bean.bookIdValue: Int get() = bookId
val CpBannerApi.Bean.isBuyValue: Boolean get() = isBuy
