/*
 * Describes a request to exiconNew/token/resetUserBookMess holding a nullable String bookId, set
 * by a setter that returns this.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceBankResetApi: RequestApi {

    private var bookId: String? = null

    fun setBookId(bookId: String?): SentenceBankResetApi {
        this.bookId = bookId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/resetUserBookMess"
    }
}
