/*
 * Request for the study-statistics endpoint with an optional time string set by chaining setTime,
 * plus Bean, the Gson-annotated shape of the statistics for the current book and catalog.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.google.gson.annotations.SerializedName
import com.torrelia.miaoji.http.RequestApi

class ZenviTecHomeApi :RequestApi {
    private var time: String? = null

    override fun getPath(): String = url
    private val url: String
        get() = "index/token/new/study/statistics"

    /**
     * Gson reads the JSON keys currentBookName, currentBookId and catalogId into the matching
     * ...Value properties; every other property uses its own name as the key.
     */
    data  class Bean(
        @SerializedName("currentBookName") val currentBookNameValue:String,
        @SerializedName("currentBookId") val currentBookIdValue:String,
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
        @SerializedName("catalogId") val catalogIdValue:String,
        val isExistsCatalog:Boolean,//是否存在分册
        val unLearnCardTotal:Int,
        val cardTotal:Int
    )

    /**
     * Stores the time as given, null included, and returns this for chaining.
     */
    fun setTime(time: String?): ZenviTecHomeApi {
        this.time = time
        return this
    }
}
