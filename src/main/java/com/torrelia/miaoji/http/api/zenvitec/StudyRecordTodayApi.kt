/*
 * Holds the book id for the today's-progress request through a chainable setter, and getPath names
 * a fixed relative path.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.google.gson.annotations.SerializedName
import com.torrelia.miaoji.http.RequestApi

/**
 * 聪明计划, 获取今日学习的进度
 */
class StudyRecordTodayApi: RequestApi {
    private var bookId: String? = null

    fun setBookId(bookId: String?): StudyRecordTodayApi {
        this.bookId = bookId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/getTodayLearnMess"
    }

    /**
     * Gson reads title from the appTitle key, and the other properties use their own names as
     * keys.
     */
    data class Bean(
        @SerializedName("appTitle")
        val title: String,
        val cardName: String,
        val cardId: Int,
        val bookName: String,
        val bookId: Int
    )
}
