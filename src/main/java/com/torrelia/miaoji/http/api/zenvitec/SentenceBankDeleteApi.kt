/*
 * Describes a request to exiconNew/token/delete/book holding one nullable Int bookId, set by a
 * setter that returns this.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceBankDeleteApi: RequestApi {

    private var bookId: Int? = null

    fun setBookId(bookId: Int?): SentenceBankDeleteApi {
        this.bookId = bookId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/delete/book"
    }
}
