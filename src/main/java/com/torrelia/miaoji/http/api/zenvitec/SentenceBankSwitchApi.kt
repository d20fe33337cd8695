/*
 * Describes a request to exiconNew/token/switch/book holding a nullable String bookId, set by a
 * setter that returns this.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceBankSwitchApi: RequestApi {

    private var bookId: String? = null

    fun setBookId(bookId: String?): SentenceBankSwitchApi {
        this.bookId = bookId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/switch/book"
    }
}
