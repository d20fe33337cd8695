package com.torrelia.miaoji.http.api.zenvitec

import m7.d_2

class SentenceBankSwitchApi: d_2 {

    /**
     * Stays null until setBookId runs; the setter accepts null.
     */
    private var bookId: String? = null

    fun setBookId(bookId: String?): SentenceBankSwitchApi {
        this.bookId = bookId
        return this
    }

    override fun e(): String {
        return "exiconNew/token/switch/book"
    }
}
