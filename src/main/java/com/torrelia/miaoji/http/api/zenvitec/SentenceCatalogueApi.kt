package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceCatalogueApi: RequestApi {

    /**
     * Both ids are Strings and start null.
     */
    private var categoryId: String? = null
    private var bookId: String? = null


    fun setCategoryId(categoryId: String?): SentenceCatalogueApi {
        this.categoryId = categoryId
        return this
    }

    fun setBookId(bookId: String?): SentenceCatalogueApi {
        this.bookId = bookId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/getIndexCategory"
    }

    /**
     * Tree node: childList holds nested Beans of the same shape, so nesting depth has no fixed
     * limit.
     */
    data class Bean(
        var unLearnCardTotal: Int,
        var cardTotal: Int,
        var buttonStatus: Int,
        var categoryName: String,
        var categoryId: Int,
        var leave: Int,
        var parentId: Int,
        var childList: MutableList<Bean>,
        var learnedPercentage: Int,
        var isOpen: Boolean,
        var isCheck: Boolean
    )
}

// The names under which the home screen and CatalogueAdapter read and write a catalogue node.
val SentenceCatalogueApi.Bean.childListCopy: MutableList<SentenceCatalogueApi.Bean> get() = childList
val SentenceCatalogueApi.Bean.buttonStatusCopy: Int get() = buttonStatus
val SentenceCatalogueApi.Bean.categoryIdCopy: Int get() = categoryId
fun SentenceCatalogueApi.Bean.getParentId(): Int = parentId
fun SentenceCatalogueApi.Bean.getChildList(): MutableList<SentenceCatalogueApi.Bean> = childList
fun SentenceCatalogueApi.Bean.getCategoryId(): Int = categoryId
fun SentenceCatalogueApi.Bean.getLeave(): Int = leave
fun SentenceCatalogueApi.Bean.setLeave(value: Int) { leave = value }
fun SentenceCatalogueApi.Bean.getIsOpen(): Boolean = isOpen
fun SentenceCatalogueApi.Bean.setOpen(value: Boolean) { isOpen = value }
fun SentenceCatalogueApi.Bean.getButtonStatus(): Int = buttonStatus
fun SentenceCatalogueApi.Bean.getCategoryName(): String = categoryName
fun SentenceCatalogueApi.Bean.getUnLearnCardTotal(): Int = unLearnCardTotal
fun SentenceCatalogueApi.Bean.getCardTotal(): Int = cardTotal
