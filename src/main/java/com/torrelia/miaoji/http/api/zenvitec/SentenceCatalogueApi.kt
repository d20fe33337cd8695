/*
 * Describes a request to exiconNew/token/getIndexCategory holding categoryId and bookId, with Bean
 * as one category node.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceCatalogueApi: RequestApi {

    private var categoryId: String? = null
    private var bookId: String? = null


    fun setCategoryId(categoryId: String?): SentenceCatalogueApi {
        this.categoryId = categoryId
        return this
    }

    fun setBookId(bookId: String?): SentenceCatalogueApi {
        this.bookId = bookId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/getIndexCategory"
    }

    /**
     * Bean nests through childList, so one node can carry a whole subtree of categories; its
     * categoryId is an Int, although the request field of that name is a String, and isOpen and
     * isCheck are mutable flags beside the counts.
     */
    data class Bean(
        var unLearnCardTotal: Int,
        var cardTotal: Int,
        var buttonStatus: Int,
        var categoryName: String,
        var categoryId: Int,
        var leave: Int,
        var parentId: Int,
        var childList: MutableList<Bean>,
        var learnedPercentage: Int,
        var isOpen: Boolean,
        var isCheck: Boolean
    )
}
