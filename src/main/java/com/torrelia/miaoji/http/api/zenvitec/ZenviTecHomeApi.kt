package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * time starts null and has no getter. setTime accepts null and returns this, so it can be chained
 * onto construction.
 */
class ZenviTecHomeApi :RequestApi {
    private var time: String? = null

    override fun getPath(): String = url
    private val url: String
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

// The names under which the home screen reads the plan's fields.
val ZenviTecHomeApi.Bean.currentBookIdValue: String get() = currentBookId
val ZenviTecHomeApi.Bean.currentBookNameValue: String get() = currentBookName
val ZenviTecHomeApi.Bean.catalogIdValue: String get() = catalogId
val ZenviTecHomeApi.Bean.learnNumValue: Int get() = learnNum
val ZenviTecHomeApi.Bean.learnTimeValue: Int get() = learnTime
val ZenviTecHomeApi.Bean.learnedCountValue: Int get() = learnedCount
val ZenviTecHomeApi.Bean.cardTotalValue: Int get() = cardTotal
