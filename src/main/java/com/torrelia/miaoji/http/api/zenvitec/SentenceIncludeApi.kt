/*
 * Describes a request to exiconNew/token/collect/book pairing a cardId with a bookId, both
 * nullable Strings, each set by a setter that returns this so the two calls can be chained.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceIncludeApi: RequestApi {

    private var cardId: String ? = null
    private var bookId: String ? = null

    fun setCardId(cardId: String?): SentenceIncludeApi {
        this.cardId = cardId
        return this
    }

    fun setBookId(bookId: String?): SentenceIncludeApi {
        this.bookId = bookId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/collect/book"
    }
}
