package com.torrelia.miaoji.http.api.zenvitec

import m7.d_2

class SentenceBankResetApi: d_2 {

    /**
     * Stays null unless set; the setter returns this for chaining.
     */
    private var bookId: String? = null

    fun setBookId(bookId: String?): SentenceBankResetApi {
        this.bookId = bookId
        return this
    }

    override fun e(): String {
        return "exiconNew/token/resetUserBookMess"
    }
}
