package com.torrelia.miaoji.http.api.zenvitec

import m7.d_2

class SentenceBankDeleteApi: d_2 {

    /**
     * Int here, while detail, edit and reset take bookId as a String.
     */
    private var bookId: Int? = null

    fun setBookId(bookId: Int?): SentenceBankDeleteApi {
        this.bookId = bookId
        return this
    }

    override fun e(): String {
        return "exiconNew/token/delete/book"
    }
}
