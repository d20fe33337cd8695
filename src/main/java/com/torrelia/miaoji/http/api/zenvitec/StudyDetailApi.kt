package com.torrelia.miaoji.http.api.zenvitec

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
        val video: String,
        val picture: String,
        val audio: String,
        val h5Url: String,
        var isCollect: Boolean,
        val type: Int,
        val isShow: Boolean,
        val cardDetails: List<CardDetailDto>
    )

    data class CardDetailDto(
        val content: String,
        val columnName: String
    )

}

// The names under which the detail screen reads a card's fields.
val StudyDetailApi.Bean.videoValue: String get() = video
val StudyDetailApi.Bean.pictureValue: String get() = picture
val StudyDetailApi.Bean.audioValue: String get() = audio
val StudyDetailApi.Bean.h5UrlValue: String get() = h5Url
val StudyDetailApi.Bean.typeValue: Int get() = type
val StudyDetailApi.Bean.isShowValue: Boolean get() = isShow
val StudyDetailApi.Bean.cardDetailList: List<StudyDetailApi.CardDetailDto> get() = cardDetails
val StudyDetailApi.CardDetailDto.contentValue: String get() = content
val StudyDetailApi.CardDetailDto.columnNameValue: String get() = columnName
