/*
 * Describes a paged request to exiconNew/token/person/book; only pageCount can be set, while size
 * stays at 20.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceBankMineApi: RequestApi {

    private var pageCount: Int? = null
    private var size: Int = 20

    fun setPageCount(page: Int?): SentenceBankMineApi {
        this.pageCount = page
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/person/book"
    }

}
