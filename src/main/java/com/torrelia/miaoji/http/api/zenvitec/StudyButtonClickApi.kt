/*
 * Holds a card id and a type for one request. Both start null, and each setter returns this, so
 * calls can chain before use.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class StudyButtonClickApi:RequestApi {
    private var cardId: Int?=null
    private var type: Int?=null
    public fun setCardId(cardId: Int?): StudyButtonClickApi {
        this.cardId=cardId
        return this
    }

    public fun setType(type: Int?): StudyButtonClickApi {
        this.type=type
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/cardButton"
    }

}
