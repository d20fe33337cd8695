/*
 * Holds the book id, time and two card logs for uploading study records. Each setter stores its
 * argument, null included, and returns the same instance so calls can chain in any order, and
 * getPath gives a fixed relative path.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * 上传学习记录
 */
class StudyUploadApi : RequestApi {
    private var bookId: String? = null
    /**
     * Both card logs are plain strings, so the caller encodes any structure before setting them.
     */
    private var newCardLog: String? = null
    private var reviewCardLog: String? = null
    private var time: String? = null

    fun setBookId(bookId: String?): StudyUploadApi {
        this.bookId = bookId
        return this
    }

    fun setNewCardLog(newCardLog: String?): StudyUploadApi {
        this.newCardLog = newCardLog
        return this
    }

    fun setReviewCardLog(reviewCardLog: String?): StudyUploadApi {
        this.reviewCardLog = reviewCardLog
        return this
    }

    fun setTime(time: String?): StudyUploadApi {
        this.time = time
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/addLearnTime"
    }
}
