package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceSearchApi : RequestApi {
    private var bookId: String ?=null
    private var pageCount: Int ?=null
    private var searchName: String ?=null
    /**
     * Setters return this so calls can chain; page size has no setter and stays 15, unlike the 21
     * in GalbeNiaSearchApi.
     */
    private var size: Int=15
    public fun setBookId(bookId: String?): SentenceSearchApi {
        this.bookId=bookId
        return this
    }

    public fun setPageCount(pageCount: Int?): SentenceSearchApi {
        this.pageCount=pageCount
        return this
    }

    public fun setSearchName(searchName: String?): SentenceSearchApi {
        this.searchName=searchName
        return this
    }
    override fun getPath(): String {
        return "exiconNew/token/selectUserRecordBySearch"
    }

}
