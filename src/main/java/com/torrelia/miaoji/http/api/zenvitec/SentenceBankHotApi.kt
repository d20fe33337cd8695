/*
 * Describes a paged request to exiconNew/token/findBooksList, narrowed by typeId.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceBankHotApi: RequestApi {

    private var pageCount: Int? = null
    /**
     * size has no setter and stays at 20, so only pageCount and typeId vary between requests.
     */
    private var size: Int = 20
    private var typeId: String? = null

    fun setPageCount(page: Int?): SentenceBankHotApi {
        this.pageCount = page
        return this
    }

    fun setTypeId(typeId: String?): SentenceBankHotApi {
        this.typeId = typeId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/findBooksList"
    }
}
