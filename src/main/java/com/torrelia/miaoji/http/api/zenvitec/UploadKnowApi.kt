/*
 * Holds the book id and card id for marking a word as mastered, and the setters store values,
 * nulls included, and return this for chaining, while getPath is fixed.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * 聪明计划, 上传已掌握单词
 */
class UploadKnowApi: RequestApi {
    private var bookId: String? = null
    private var cardId: Int? = null

    fun setBookId(bookId: String?): UploadKnowApi{
        this.bookId = bookId
        return this
    }

    fun setCardId(cardId: Int?): UploadKnowApi{
        this.cardId = cardId
        return this
    }

    override fun getPath(): String{
        return "exiconNew/token/setUnUseAnkiLearnLog"
    }
}
