/*
 * Describes a request to exiconNew/token/bookInfo; bookId starts null, and setBookId accepts only
 * a non-null String.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceBankDetailApi: RequestApi {

    private var bookId: String? = null

    fun setBookId(bookId: String): SentenceBankDetailApi {
        this.bookId = bookId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/bookInfo"
    }
}
