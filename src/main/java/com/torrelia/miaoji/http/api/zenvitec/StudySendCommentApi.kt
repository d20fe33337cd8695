/*
 * Holds the card id and text for an add-comment request, and each setter stores its value and
 * returns the same instance for chaining.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * 聪明计划, 添加评论
 */
class StudySendCommentApi: RequestApi {
    private var cardId: Int? = null
    /**
     * No setter exists, so it stays 0.
     */
    private var commentType: Int = 0
    private var content: String? = null

    fun setCardId(cardId: Int?): StudySendCommentApi{
        this.cardId = cardId
        return this
    }

    fun setContent(content: String?): StudySendCommentApi {
        this.content = content
        return this
    }

    override fun getPath(): String{
        return "exiconNew/token/addCardComment"
    }
}
