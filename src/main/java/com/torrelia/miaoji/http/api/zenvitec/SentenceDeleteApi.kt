/*
 * Describes a request to exiconNew/token/deleteCardLog holding one nullable Int cardId, set by a
 * setter that returns this.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceDeleteApi: RequestApi {

    private var cardId: Int? = null

    fun setCardId(cardId: Int?): SentenceDeleteApi {
        this.cardId = cardId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/deleteCardLog"
    }
}
