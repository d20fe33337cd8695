/*
 * Holds the book id and category id for switching a book's catalogue, each set by a chainable
 * setter, with a fixed relative path from getPath.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * 聪明计划, 切换目录
 */
class SwitchCatalogueApi: RequestApi {
    private var bookId: String? = null
    private var categoryId: String? = null

    fun setBookId(bookId: String?): SwitchCatalogueApi {
        this.bookId = bookId
        return this
    }

    fun setCategoryId(categoryId: String?): SwitchCatalogueApi {
        this.categoryId = categoryId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/switch/category"
    }

}
