package com.torrelia.miaoji.http.api.zenvitec

import m7.d_2

class SentenceIncludeApi: d_2 {

    /**
     * Both ids are Strings and null until set; setters return this for chaining.
     */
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

    override fun e(): String {
        return "exiconNew/token/collect/book"
    }
}
