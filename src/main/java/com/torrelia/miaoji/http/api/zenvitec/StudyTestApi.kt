/*
 * Holds the book id for fetching test questions through a chainable setter, with a fixed path, and
 * QuestionBean describes one parsed question.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * 聪明计划, 获取测试题
 */
class StudyTestApi: RequestApi {
    private var bookId: String? = null

    fun setBookId(bookId: String?): StudyTestApi {
        this.bookId = bookId
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/testExicon"
    }

    /**
     * Gson fills each property from the key of the same name, and answerNum indexes options, so 2
     * picks the third string.
     */
    data class QuestionBean(
        val groupId: String,
        val options: List<String>, //答案选项
        val name: String, //测试名称
        val answerNum: Int, //答案下标
        val sentenceId: Int, //句子id
        val testType: Int, //测试类型
        val clickStatus: Boolean, //是否已作答
        val source: String, //测试题目来源
        val sentenceFill: String, //句子填空
        val title: String,
        val analysis: String, //答题解析
        val originTitle: String,
        val wrongAnswer: Boolean //是否单选错误
    )

}
