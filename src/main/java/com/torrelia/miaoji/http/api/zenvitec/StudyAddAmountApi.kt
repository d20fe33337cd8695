/*
 * Holds a book id and a fixed count of 10 for one request; setBookId returns this, so calls can
 * chain.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class StudyAddAmountApi : RequestApi {
    private var bookId: String?=null
    private var count: Int=10
    public fun setBookId(bookId: String?): StudyAddAmountApi {
        this.bookId=bookId
        return this
    }
    override fun getPath(): String {
        return "exiconNew/token/addNewCardCount"
    }
}
