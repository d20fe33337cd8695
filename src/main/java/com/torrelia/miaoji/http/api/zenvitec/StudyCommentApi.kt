package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi
import com.google.gson.annotations.SerializedName

/**
 * Setters return this for chaining; passing null clears an earlier value.
 */
class StudyCommentApi : RequestApi {

    private var size: Int? = null
    private var time: String? = null
    private var pageCount: Int? = null
    private var cardId: Int? = null
    /**
     * No setter exists, so type is always 0 here.
     */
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

    data class Bean(
        val currentDate: String,
        @SerializedName("datas") val dataList: MutableList<CommentData>
    )

    /**
     * currentStatus and count are var so the like state can change in place.
     */
    data class CommentData(
        //评论人头像
        val headImg: String,
        //评论人姓名
        val nickname: String,
        //评论创建时间
        val createTime: String,
        //评论点赞情况
        var currentStatus: Boolean,
        //评论文字
        val comment: String,
        //用户id
        val userId: Int,
        //评论id
        val commentId: Int,
        var count: Int,
    )
}

// The names under which the comment list and detail screens read and write a comment's fields.
val StudyCommentApi.CommentData.headImgValue: String get() = headImg
val StudyCommentApi.CommentData.nicknameValue: String get() = nickname
val StudyCommentApi.CommentData.createTimeValue: String get() = createTime
val StudyCommentApi.CommentData.commentText: String get() = comment
val StudyCommentApi.CommentData.countValue: Int get() = count
val StudyCommentApi.CommentData.commentIdValue: Int get() = commentId
var StudyCommentApi.CommentData.isCurrentStatus: Boolean
    get() = currentStatus
    set(value) { currentStatus = value }

@JvmName("commentIdValueOf")
fun StudyCommentApi.CommentData.getCommentIdValue(): Int = commentId
