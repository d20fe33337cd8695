package com.torrelia.miaoji.http.api.zenvitec

import com.google.gson.annotations.SerializedName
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
     * answerNumField indexes into optionsField, so 2 selects the third entry. isClickStatusField
     * and isWrongAnswerField describe the user's answer to this question.
     */
    data class QuestionBean(
        val groupId: String,
        @SerializedName("options") val optionsField: List<String>, //答案选项
        val name: String, //测试名称
        @SerializedName("answerNum") val answerNumField: Int, //答案下标
        @SerializedName("sentenceId") val sentenceIdField: Int, //句子id
        @SerializedName("testType") val testTypeField: Int, //测试类型
        @SerializedName("clickStatus") val isClickStatusField: Boolean, //是否已作答
        @SerializedName("source") val sourceField: String, //测试题目来源
        @SerializedName("sentenceFill") val sentenceFillField: String, //句子填空
        @SerializedName("title") val titleValue: String,
        @SerializedName("analysis") val analysisField: String, //答题解析
        @SerializedName("originTitle") val originTitleField: String,
        @SerializedName("wrongAnswer") val isWrongAnswerField: Boolean //是否单选错误
    )

}
