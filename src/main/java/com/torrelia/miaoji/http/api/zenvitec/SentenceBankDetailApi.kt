package com.torrelia.miaoji.http.api.zenvitec

import m7.d_2

class SentenceBankDetailApi: d_2 {

    private var bookId: String? = null

    /**
     * Non-null parameter, unlike the other setters here; bookId stays null until called.
     */
    fun setBookId(bookId: String): SentenceBankDetailApi {
        this.bookId = bookId
        return this
    }

    override fun e(): String {
        return "exiconNew/token/bookInfo"
    }
}
