/*
 * Models the card detail request, keyed by one card id set through a chainable setter. Bean
 * describes its reply: string fields for video, picture, audio and h5Url, a few flags, and a list
 * of CardDetailDto entries.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.google.gson.annotations.SerializedName
import com.torrelia.miaoji.http.RequestApi

class StudyDetailApi : RequestApi {

    private var cardId: Int? = null

    fun setCardId(cardId: Int?): StudyDetailApi {
        this.cardId = cardId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/cardDetails"
    }

    /**
     * Gson maps the JSON key cardDetails onto cardDetailList, and isCollect is a var so it can
     * change after parsing.
     */
    data class Bean(
        val video: String,
        val picture: String,
        val audio: String,
        val h5Url: String,
        var isCollect: Boolean,
        val type: Int,
        val isShow: Boolean,
        @SerializedName("cardDetails") val cardDetailList: List<CardDetailDto>
    )

    data class CardDetailDto(
        val content: String,
        val columnName: String
    )

}
