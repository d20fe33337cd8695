package com.torrelia.miaoji.http.api.zenvitec

import request.ApiRequest

class GalbeNiaApi : ApiRequest{
    override fun getPath(): String {
        return "exiconNew/user/exiconInfo"
    }

    /**
     * currentBookId is a String while SentenceBankBean.bookId is an Int, so matching the current
     * book against a list entry needs a conversion.
     */
    data class Bean(
        var currentBookId: String,
        var currentBookName: String,
        var bookList: List<ResInfo>
    )

    data class ResInfo(
        var typeName: String,
        var sortType: Int,
        var books: List<SentenceBankBean>
    )

    data class SentenceBankBean(
        var isBuy: Int,
        var count: Int,
        var learnNum: Int,
        var bookId: Int,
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
