/*
 * Models the request to the addCardCommentStatus path. It carries a card id, a comment id and a
 * type, each nullable and set through a setter that returns this instance so the calls chain. No
 * reply class is declared here.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class StudyCommentPraiseApi : RequestApi {

    private var cardId: Int? = null
    private var type: Int? = null
    private var commentId: Int? = null

    fun setCardId(cardId: Int?): StudyCommentPraiseApi {
        this.cardId = cardId
        return this
    }

    fun setCommentId(commentId: Int?): StudyCommentPraiseApi {
        this.commentId = commentId
        return this
    }

    fun setType(type: Int?): StudyCommentPraiseApi {
        this.type = type
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/addCardCommentStatus"
    }
}
