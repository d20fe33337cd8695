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
     * The appTitle key arrives as title. bookId is an Int here, while setBookId takes a String.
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

// The names under which the today and collection lists read these fields.
val StudyRecordTodayApi.Bean.titleField: String get() = title
val StudyRecordTodayApi.Bean.cardNameField: String get() = cardName
val StudyRecordTodayApi.Bean.cardIdField: Int get() = cardId
val StudyRecordTodayApi.Bean.bookNameField: String get() = bookName
