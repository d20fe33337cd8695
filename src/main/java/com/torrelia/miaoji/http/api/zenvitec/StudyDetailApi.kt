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
     * isCollect is var so collection state can change in place; the other fields stay fixed after
     * construction.
     */
    data class Bean(
        @SerializedName("video") val videoValue: String,
        @SerializedName("picture") val pictureValue: String,
        @SerializedName("audio") val audioValue: String,
        @SerializedName("h5Url") val h5UrlValue: String,
        var isCollect: Boolean,
        @SerializedName("type") val typeValue: Int,
        @SerializedName("isShow") val isShowValue: Boolean,
        @SerializedName("cardDetails") val cardDetailList: List<CardDetailDto>
    )

    data class CardDetailDto(
        val content: String,
        @SerializedName("columnName") val columnNameValue: String
    )

}
