package com.torrelia.miaoji.http.api.zenvitec

import request.BaseApi

/**
 * The request has no fields of its own, only the path and the nested Bean shape.
 */
class CpBannerApi:BaseApi{
    data class Bean(
        val img:String,
        val jumpType:Int,//跳转类型
        val href:String,
        val bookId:Int,
        val isBuy:Boolean
    )
    override val url: String
        get() = "miaoju/index/bannerList"
}
