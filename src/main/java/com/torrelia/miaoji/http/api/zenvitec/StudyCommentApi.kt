/*
 * Models a request to the card comment list path and the reply it expects. Parameters are held in
 * private nullable fields, and each is set by a setter that returns the same instance so the calls
 * chain. Bean wraps a current date string and a list of CommentData entries. Gson's SerializedName
 * maps JSON keys such as datas, currentStatus and comment onto differently named properties.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi
import com.google.gson.annotations.SerializedName

class StudyCommentApi : RequestApi {

    private var size: Int? = null
    private var time: String? = null
    private var pageCount: Int? = null
    private var cardId: Int? = null
    private var type: Int = 0

    fun setCardId(cardId: Int?): StudyCommentApi {
        this.cardId = cardId
        return this
    }

    fun setPageCount(page: Int?): StudyCommentApi {
        this.pageCount = page
        return this
    }

    fun setSize(size: Int?): StudyCommentApi {
        this.size = size
        return this
    }

    fun setTime(time: String?): StudyCommentApi {
        this.time = time
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/listCardComment"
    }

    /**
     * dataList is a MutableList, so the parsed comments can be edited after the reply arrives.
     */
    data class Bean(
        val currentDate: String,
        @SerializedName("datas") val dataList: MutableList<CommentData>
    )

    /**
     * isCurrentStatus and count are var so the like state can change in place.
     */
    data class CommentData(
        //评论人头像
        val headImg: String,
        //评论人姓名
        val nickname: String,
        //评论创建时间
        val createTime: String,
        //评论点赞情况
        @SerializedName("currentStatus") var isCurrentStatus: Boolean,
        //评论文字
        @SerializedName("comment") val commentText: String,
        //用户id
        val userId: Int,
        //评论id
        val commentId: Int,
        var count: Int,
    )
}
