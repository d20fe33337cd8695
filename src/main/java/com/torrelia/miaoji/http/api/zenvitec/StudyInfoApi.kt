/*
 * Describes a request for study cards: getPath gives the endpoint, and chained setters store
 * bookId and catalogId. Bean models the reply. It holds new and old SentenceInfo lists, counters,
 * a StudySetBean of interval settings and several flags. StudyCusBean pairs a type with one
 * SentenceInfo.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.google.gson.annotations.SerializedName
import com.torrelia.miaoji.http.RequestApi

/**
 * des   : AnKi 卡片列表
 */
class StudyInfoApi : RequestApi {
    /**
     * Returns a fixed endpoint path, so bookId and catalogId are not part of it.
     */
    override fun getPath(): String {
        return "exiconNew/token/sentence/findSentence"
    }

    /**
     * Both ids stay null until their setters run, and nothing here checks that they were set.
     */
    private var bookId: String? = null

    private var catalogId: String? = null

    /**
     * Each setter returns this, so calls chain, e.g. StudyInfoApi().setBookId(b).setCatalogId(c).
     */
    fun setBookId(bookId: String?): StudyInfoApi {
        this.bookId = bookId
        return this
    }

    fun setCatalogId(catalogId: String?): StudyInfoApi {
        this.catalogId = catalogId
        return this
    }

    data class Bean(
        val newCardList: List<SentenceInfo>,
        val oldCardList: List<SentenceInfo>,
        val newCardLog: String,
        val oldCardLog: String,
        val learnTime: Int,
        val learnNum: Int,
        val repeatNum: Int,
        val bookId: Int,
        val isSystem: Int,
        val commentControl: Int,
        val graduated: Int,
        val setting: StudySetBean,
        val isAnswer: Boolean,
        val isUse: Boolean,
        val h5Url: String
    )

    /**
     * Gson fills sentenceId from the JSON key cardId and showTime from afterTime. Because of this,
     * the Kotlin names can change freely, but the annotation strings must match the reply.
     */
    data class SentenceInfo(
            // 【句子id】、【图文笔记id】
        @SerializedName("cardId")var sentenceId: Int,
        // 【目录id】
        val catalogId: Int,
        // 【是否正在显示】
        val isShow: Boolean,
        // 【是否是新卡片】
        val isNew: Boolean,
        // 【句子音频地址】、【图文笔记知识音频地址】
        var audio: String,
        // 【几点后展示】
        @SerializedName("afterTime")var showTime: String,
        var repeatCount: Int,
        // 【知识类型】
        val type: Int,
        // 【难】-级别间隔
        val hard: Int,
        // 【良】-级别间隔
        val good: Int,
        // 【简单】-级别间隔
        val easy: Int,
        // 【间隔再】-级别间隔
        val againEasy: Int
    )

    // 学习基本信息设置
    data class StudySetBean(
        // 新词学习阶段
        val learnInterval: String,
        // 重复阶段
        val repeatInterval: String,
        // 新词简单阶段-间隔天数
        val newWordFinInterval: Int,
        // 新词容易阶段-间隔天数
        val newWordSimpleInterval: Int,
        // 【是否打乱排序】
        val learnSort: Int
    )

    // 返回上一个单词数据
    data class StudyCusBean(
        val type: Int,
        val info: SentenceInfo
    )

}
