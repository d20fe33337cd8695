package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class GalbeNiaApi : RequestApi{
    override fun getPath(): String {
        return "exiconNew/user/exiconInfo"
    }

    /**
     * currentBookId is a String while SentenceBankBean.bookId is an Int, so matching the current
     * book against a list entry needs a conversion.
     */
    data class Bean(
        var currentBookId: String,
        var currentBookName: String,
        var bookList: MutableList<ResInfo>
    )

    data class ResInfo(
        var typeName: String,
        var sortType: Int,
        var books: List<SentenceBankBean>
    )

    data class SentenceBankBean(
        var isBuy: Int,
        var count: Int,
        var learnNum: Int,
        var bookId: Int,
        var id: Int,
        var type: Int,
        var typeId: Int,

        var create: Boolean,
        var price: Double,
        var img: String,
        var image: String,
        var name: String,
        var introduce: String,
        var degreeHeat: Int,
        var isSystem: Int,
        var state: Int,
    )

}

// The names under which the screens read and write SentenceBankBean's fields (JSON keys stay the
// declared field names).
val GalbeNiaApi.SentenceBankBean.bookIdValue: Int get() = bookId
val GalbeNiaApi.SentenceBankBean.idValue: Int get() = id
val GalbeNiaApi.SentenceBankBean.imgValue: String get() = img
val GalbeNiaApi.SentenceBankBean.imageValue: String get() = image
val GalbeNiaApi.SentenceBankBean.nameValue: String get() = name
val GalbeNiaApi.SentenceBankBean.priceValue: Double get() = price
val GalbeNiaApi.SentenceBankBean.countValue: Int get() = count
val GalbeNiaApi.SentenceBankBean.introduceValue: String get() = introduce
val GalbeNiaApi.SentenceBankBean.degreeHeatValue: Int get() = degreeHeat

@JvmName("bookIdValueOf")
fun GalbeNiaApi.SentenceBankBean.getBookIdValue(): Int = bookId
@JvmName("idValueOf")
fun GalbeNiaApi.SentenceBankBean.getIdValue(): Int = id
@JvmName("imgValueOf")
fun GalbeNiaApi.SentenceBankBean.getImgValue(): String = img
@JvmName("introduceValueOf")
fun GalbeNiaApi.SentenceBankBean.getIntroduceValue(): String = introduce
fun GalbeNiaApi.SentenceBankBean.getName(): String = name
fun GalbeNiaApi.SentenceBankBean.getIsSystem(): Int = isSystem
fun GalbeNiaApi.SentenceBankBean.setName(value: String) { name = value }
fun GalbeNiaApi.SentenceBankBean.setImg(value: String) { img = value }
fun GalbeNiaApi.SentenceBankBean.setIntroduce(value: String) { introduce = value }
fun GalbeNiaApi.SentenceBankBean.setPrice(value: Double) { price = value }
fun GalbeNiaApi.SentenceBankBean.setIsBuy(value: Int) { isBuy = value }
