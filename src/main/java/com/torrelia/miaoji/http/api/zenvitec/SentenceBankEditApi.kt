/*
 * Describes a request to exiconNew/token/update/book carrying bookId plus the same name, img and
 * info fields the create request holds; every setter stores its value, null included, and returns
 * this for chaining.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceBankEditApi: RequestApi {

    private var bookId: String? = null
    private var name: String? = null
    private var img: String? = null
    private var info: String? = null

    fun setBookId(bookId: String?): SentenceBankEditApi {
        this.bookId = bookId
        return this
    }

    fun setName(name: String?): SentenceBankEditApi {
        this.name = name
        return this
    }

    fun setImg(img: String?): SentenceBankEditApi {
        this.img = img
        return this
    }

    fun setInfo(info: String?): SentenceBankEditApi {
        this.info = info
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/update/book"
    }
}
