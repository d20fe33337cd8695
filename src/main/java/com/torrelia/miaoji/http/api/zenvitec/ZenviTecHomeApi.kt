package com.torrelia.miaoji.http.api.zenvitec

import request.BaseApi

/**
 * time starts null and has no getter. setTime accepts null and returns this, so it can be chained
 * onto construction.
 */
class ZenviTecHomeApi :BaseApi {
    private var time: String? = null

    override val url: String
        get() = "index/token/new/study/statistics"

    data  class Bean(
        val currentBookName:String,
        val currentBookId:String,
        val learnTime:Int,
        val learnNum:Int,
        val repeatNum:Int,
        val learnedCount:Int,
        val totalCount:Int,
        val spendTime:String,
        val learnedPercentage:Int,
        val state:Int,
        val isUse:Boolean,
        val catalogName:String,
        val catalogId:String,
        val isExistsCatalog:Boolean,//是否存在分册
        val unLearnCardTotal:Int,
        val cardTotal:Int
    )

    fun setTime(time: String?): ZenviTecHomeApi {
        this.time = time
        return this
    }
}
