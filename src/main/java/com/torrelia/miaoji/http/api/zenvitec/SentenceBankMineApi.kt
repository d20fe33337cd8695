package com.torrelia.miaoji.http.api.zenvitec

import m7.d_2

class SentenceBankMineApi: d_2 {

    private var pageCount: Int? = null
    /**
     * Page size fixed at 20, same as the hot list.
     */
    private var size: Int = 20

    fun setPageCount(page: Int?): SentenceBankMineApi {
        this.pageCount = page
        return this
    }

    override fun e(): String {
        return "exiconNew/token/person/book"
    }

}
