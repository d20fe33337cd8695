/*
 * Builds a paged search request whose setters return this, so calls can chain. size 21 and
 * searchType 7 have no setters, and the results reuse GalbeNiaApi.SentenceBankBean.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class GalbeNiaSearchApi: RequestApi {
    /**
     * Both nullable fields stay null until their setters run.
     */
    private var keyWord: String ?=null
    private var pageCount: Int?=null
    private var size: Int=21
    private var searchType: Int = 7
    public fun setKeyWord(keyWord: String?): GalbeNiaSearchApi {
        this.keyWord=keyWord
        return this
    }

    public fun setPageCount(pageCount: Int?): GalbeNiaSearchApi {
        this.pageCount=pageCount
        return this
    }
    override fun getPath(): String {
        return "search/searchCourseList"
    }

    data class Bean(
        var results: List<GalbeNiaApi.SentenceBankBean>
    )

}
