package com.torrelia.miaoji.http.api.zenvitec

import m7.d_2

class SentenceDeleteApi: d_2 {

    /**
     * cardId is an Int here but a String in the include call.
     */
    private var cardId: Int? = null

    fun setCardId(cardId: Int?): SentenceDeleteApi {
        this.cardId = cardId
        return this
    }

    override fun e(): String {
        return "exiconNew/token/deleteCardLog"
    }
}
