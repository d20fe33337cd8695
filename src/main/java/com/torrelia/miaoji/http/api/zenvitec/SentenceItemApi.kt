/*
 * Describes a paged request to exiconNew/token/cardList holding bookId, appTitle and pageCount,
 * each set by a setter that returns this.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceItemApi: RequestApi {

    private var appTitle: String? = null
    private var pageCount: Int? = null
    /**
     * size has no setter, so every request built here keeps it at 20 whatever pageCount is.
     */
    private var size: Int = 20
    private var bookId: Int? = null

    fun setBookId(bookId: Int?): SentenceItemApi {
        this.bookId = bookId
        return this
    }

    fun setAppTitle(appTitle: String?): SentenceItemApi {
        this.appTitle = appTitle
        return this
    }

    fun setPageCount(page: Int?): SentenceItemApi {
        this.pageCount = page
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/cardList"
    }
}
