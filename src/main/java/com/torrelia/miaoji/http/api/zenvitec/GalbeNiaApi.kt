/*
 * Describes one request and its reply. getPath supplies the endpoint path. The nested data classes
 * model the reply as a current book plus a list of groups, and each group holds a list of books.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.google.gson.annotations.SerializedName
import com.torrelia.miaoji.http.RequestApi

class GalbeNiaApi : RequestApi{
    override fun getPath(): String {
        return "exiconNew/user/exiconInfo"
    }

    /**
     * currentBookId is a String while SentenceBankBean.bookIdValue is an Int, so matching the current
     * book against a list entry needs a conversion.
     */
    data class Bean(
        var currentBookId: String,
        var currentBookName: String,
        var bookList: MutableList<ResInfo>
    )

    data class ResInfo(
        var typeName: String,
        var sortType: Int,
        var books: List<SentenceBankBean>
    )

    /**
     * Gson's SerializedName reads the JSON key bookId into bookIdValue. GalbeNiaSearchApi reuses
     * this class as the item type of its results.
     */
    data class SentenceBankBean(
        var isBuy: Int,
        var count: Int,
        var learnNum: Int,
        @SerializedName("bookId") var bookIdValue: Int,
        var id: Int,
        var type: Int,
        var typeId: Int,

        var create: Boolean,
        var price: Double,
        var img: String,
        var image: String,
        var name: String,
        var introduce: String,
        var degreeHeat: Int,
        var isSystem: Int,
        var state: Int,
    )

}
