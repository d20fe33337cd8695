/*
 * Request for the add-book endpoint that holds a book id and the learning, repeat and review
 * settings for that book. Callers build it by chaining the setters, each of which stores its value
 * and returns the same instance. The getters read the same fields back, so one instance can both
 * carry settings out and expose them again. userBookList is the one field the setter chain cannot
 * fill, and bookId is the one field with a setter but no getter. All fields start as null.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.annotation.ResponseOnly
import com.torrelia.miaoji.http.RequestApi

class CpSettingApi :RequestApi{
    override fun getPath(): String = url
    private val url: String
        get() = "exiconNew/token/add/book"
    /**
     * Has a setter but no getter, so callers can set it but cannot read it back from this class.
     */
    private var bookId: String? = null
    private var collectSentenceSort: Int? = null
    /**
     * Typed String while the other interval fields are Int; the setter and getter pass the text
     * through unchanged, with no parsing or range check.
     */
    private var learnInterval: String? = null
    private var learnSort: Int? = null
    private var newWordCount: Int? = null
    private var newWordDifficult: Int? = null
    private var newWordFinInterval: Int? = null
    private var newWordSimpleInterval: Int? = null
    /**
     * Also a String, unlike repeatMinInterval and repeatNewInterval, which are Int.
     */
    private var repeatInterval: String? = null
    private var repeatMinInterval: Int? = null
    private var repeatNewInterval: Int? = null
    private var reviewInterval: Int? = null
    private var reviewMaxInterval: Int? = null
    private var reviewReward: Int? = null
    private var reviewWordCount: Int? = null

    @ResponseOnly
    private  var userBookList :List<CpSetRuleApi.UserBookListBean>? = null
    /**
     * Each getter returns its field as stored: null when its setter was never called or was given
     * null.
     */
    fun getCollectSentenceSort(): Int? {
        return collectSentenceSort
    }

    public fun getLearnInterval(): String? {
        return learnInterval
    }

    public fun getLearnSort(): Int? {
        return learnSort
    }

    public fun getNewWordCount(): Int? {
        return newWordCount
    }

    public fun getNewWordDifficult(): Int? {
        return newWordDifficult
    }

    public fun getNewWordFinInterval(): Int? {
        return newWordFinInterval
    }

    public fun getNewWordSimpleInterval(): Int? {
        return newWordSimpleInterval
    }

    public fun getRepeatInterval(): String? {
        return repeatInterval
    }

    public fun getRepeatMinInterval(): Int? {
        return repeatMinInterval
    }

    public fun getRepeatNewInterval(): Int? {
        return repeatNewInterval
    }

    public fun getReviewInterval(): Int? {
        return reviewInterval
    }

    public fun getReviewMaxInterval(): Int? {
        return reviewMaxInterval
    }

    public fun getReviewReward(): Int? {
        return reviewReward
    }

    public fun getReviewWordCount(): Int? {
        return reviewWordCount
    }

    /**
     * Returns the list reference held in the field, not a copy, or null if the field was never
     * filled.
     */
    public fun getUserBookList(): List<CpSetRuleApi.UserBookListBean>? {
        return userBookList
    }

    /**
     * Each setter stores its argument, null included, and returns this. For example,
     * CpSettingApi().setBookId(id).setNewWordCount(20).setReviewWordCount(50) yields one instance
     * holding all three values.
     */
    public fun setBookId(bookId: String?): CpSettingApi {
        this.bookId = bookId
        return this
    }

    public fun setCollectSentenceSort(collectSentenceSort: Int?): CpSettingApi {
        this.collectSentenceSort = collectSentenceSort
        return this
    }

    public fun setLearnInterval(learnInterval: String?): CpSettingApi {
        this.learnInterval = learnInterval
        return this
    }

    public fun setLearnSort(learnSort: Int?): CpSettingApi {
        this.learnSort = learnSort
        return this
    }

    public fun setNewWordCount(newWordCount: Int?): CpSettingApi {
        this.newWordCount = newWordCount
        return this
    }

    public fun setNewWordDifficult(newWordDifficult: Int?): CpSettingApi {
        this.newWordDifficult = newWordDifficult
        return this
    }

    public fun setNewWordFinInterval(newWordFinInterval: Int?): CpSettingApi {
        this.newWordFinInterval = newWordFinInterval
        return this
    }

    public fun setNewWordSimpleInterval(newWordSimpleInterval: Int?): CpSettingApi {
        this.newWordSimpleInterval = newWordSimpleInterval
        return this
    }

    public fun setRepeatInterval(repeatInterval: String?): CpSettingApi {
        this.repeatInterval = repeatInterval
        return this
    }

    public fun setRepeatMinInterval(repeatMinInterval: Int?): CpSettingApi {
        this.repeatMinInterval = repeatMinInterval
        return this
    }

    /**
     * Works like the other setters; a later call overwrites the earlier value rather than merging
     * with it.
     */
    fun setRepeatNewInterval(repeatNewInterval: Int?): CpSettingApi {
        this.repeatNewInterval = repeatNewInterval
        return this
    }

    public fun setReviewInterval(reviewInterval: Int?): CpSettingApi {
        this.reviewInterval = reviewInterval
        return this
    }

    public fun setReviewMaxInterval(reviewMaxInterval: Int?): CpSettingApi {
        this.reviewMaxInterval = reviewMaxInterval
        return this
    }

    public fun setReviewReward(reviewReward: Int?): CpSettingApi {
        this.reviewReward = reviewReward
        return this
    }

    public fun setReviewWordCount(reviewWordCount: Int?): CpSettingApi {
        this.reviewWordCount = reviewWordCount
        return this
    }
}
