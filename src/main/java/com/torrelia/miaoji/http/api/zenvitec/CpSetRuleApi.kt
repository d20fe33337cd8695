/*
 * Request for the books-setting endpoint with an optional book id set by a chaining setter, and
 * UserBookListBean, a name and id pair that CpSettingApi also uses.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class CpSetRuleApi :RequestApi{
    data class UserBookListBean(
        val bookName:String,
        val bookId:Int
    ) {
        /**
         * Returns only bookName, so anything that shows this bean through toString displays the
         * name and never the id.
         */
        override fun toString(): String = bookName
    }
    override fun getPath(): String = url
    private val url: String
        get() = "exiconNew/token/getBooksSetting"
    private var bookId: String? = null

    fun setBookId(bookId: String?): CpSetRuleApi {
        this.bookId = bookId
        return this
    }
}
