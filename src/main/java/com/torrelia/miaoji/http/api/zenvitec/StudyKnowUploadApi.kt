/*
 * Holds an upload request for study time: getPath names the endpoint, and chained setters store
 * bookId, cardId and learnTime, each null until set.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * des   : 上传学习时长
 */
class StudyKnowUploadApi : RequestApi {
    override fun getPath(): String {
        return "exiconNew/token/setUnUseAnkiLearnTime"
    }

    /** 学习【书】 id	 */
    private var bookId: String? = null

    /** 【图文笔记 id】 */
    private var cardId: String? = null

    /** 学习时长	 */
    private var learnTime: String? = null

    fun setBookId(bookId: String?): StudyKnowUploadApi {
        this.bookId = bookId
        return this
    }

    fun setCardId(cardId: String?): StudyKnowUploadApi {
        this.cardId = cardId
        return this
    }

    /**
     * learnTime is kept as a String, so a numeric time must be converted by the caller.
     */
    fun setLearnTime(learnTime: String?): StudyKnowUploadApi {
        this.learnTime = learnTime
        return this
    }
}
