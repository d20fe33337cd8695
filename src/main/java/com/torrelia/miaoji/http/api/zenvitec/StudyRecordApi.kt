/*
 * Holds the parameters for the per-book study record request, with chained setters that store a
 * value, null included, and return the same instance, and a fixed relative path from getPath. Bean
 * and RecordInfo describe the parsed reply: learned, unlearned and shelved counts plus a list of
 * records.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.google.gson.annotations.SerializedName
import com.torrelia.miaoji.http.RequestApi

/**
 * 聪明计划, 学习记录
 */
class StudyRecordApi : RequestApi {
    private var bookId: String? = null
    private var pageCount: Int? = null
    private var type: Int? = null
    /**
     * Has no setter, so it stays 20 for every instance.
     */
    private var size: Int = 20

    fun setBookId(bookId: String?): StudyRecordApi {
        this.bookId = bookId
        return this
    }

    fun setPageCount(page: Int?): StudyRecordApi {
        this.pageCount = page
        return this
    }

    fun setType(type: Int?): StudyRecordApi {
        this.type = type
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/selectUserRecordByBook"
    }

    data class Bean(
        val learnCount: Int,
        val unLearnCount: Int,
        val shelveCount: Int,
        val recordList: List<RecordInfo>
    )

    /**
     * Gson fills title from appTitle, recordCount from repeatCount and statusDesc from dayAfter.
     */
    data class RecordInfo(
        @SerializedName("appTitle")
        val title: String,
        val bookId: Int,
        val cardId: Int,
        val recordId: Int,
        @SerializedName("repeatCount")
        val recordCount: Int,
        val forgetCount: Int,
        @SerializedName("dayAfter")
        val statusDesc: String,
        val type: Int
    )
}
