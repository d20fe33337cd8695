/*
 * Holds a collect request for one card: getPath names the endpoint, and chained setters store
 * cardId and type, both nullable Ints that stay null until set.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * des   : 卡片点赞 评论
 */
class StudyLikeCommentApi : RequestApi {
    override fun getPath(): String {
        return "exiconNew/token/addCollect"
    }

    /** 【图文笔记 id】 */
    private var cardId: Int? = null

    /** 类型 */
    private var type: Int? = null

    fun setCardId(cardId: Int?): StudyLikeCommentApi {
        this.cardId = cardId
        return this
    }

    fun setType(type: Int?): StudyLikeCommentApi {
        this.type = type
        return this
    }
}
