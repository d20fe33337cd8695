/*
 * Shows a paged list of comments for one study card, whose id comes from the launching Intent, and
 * lets the user post new comments and toggle praise on existing ones. initView wires the adapter,
 * the praise button and pull-to-refresh or load-more, and initData shows loading and fetches page
 * 1. Every fetch goes through loadComments, which reads the shared page counter both when it
 * builds the request and again in its callbacks. Any successful praise or send sets flag. On back,
 * flag decides whether RESULT_OK is returned, and start turns that result into calls on a
 * ResultListener.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.StudyCommentAdapter
import app.common.base.BaseActivity as ActivityContext
import app.common.base.RecyclerAdapter
import app.common.ui.StatusViewHost
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.StudyCommentApi
import com.torrelia.miaoji.http.api.zenvitec.StudyCommentPraiseApi
import com.torrelia.miaoji.http.api.zenvitec.StudySendCommentApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import okhttp3.Call

class StudyCommentActivity : BaseActivity(), StatusViewHost {
    private val sendView: TextView? by lazy { findViewById<TextView>(R.id.tv_common_send) }
    private val editText: EditText? by lazy { findViewById<EditText>(R.id.et_common) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById<SmartRefreshLayout>(R.id.sfl_study_comment) }
    private val statusView: StatusLayout? by lazy { findViewById<StatusLayout>(R.id.hl_status_hint) }
    private val recyclerView: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_study_comment) }

    private var adapter: StudyCommentAdapter? = null
    /**
     * One-based page number shared by refresh, load-more and loadComments. The callbacks read it
     * when the response arrives, not when the request was sent.
     */
    private var page = 1
    /**
     * Set to true after any successful praise or sent comment, and never reset in this class.
     */
    private var flag = false
    /**
     * Requests page `page` of 20 comments for the card id, sending the current time in
     * milliseconds as a string. Page 1 replaces the list, and any later page appends to it.
     */
    private fun loadComments() {
        HttpClient.get(this@StudyCommentActivity)
            .api(
                StudyCommentApi()
                    .setCardId(getInt(EXTRA_STUDY_COMMENT_ID))
                    .setPageCount(page)
                    .setSize(20)
                    .setTime("${System.currentTimeMillis()}")
            )
            .request(object :
                HttpCallback<HttpData<StudyCommentApi.Bean?>?>(this@StudyCommentActivity) {
                override fun onStart(call: Call) {}
                override fun onEnd(call: Call) {}
                override fun onSucceed(data: HttpData<StudyCommentApi.Bean?>?) {
                    val commentData = data?.data
                    val list = commentData?.dataList
                    // An empty or missing first page clears the list and shows the empty state.
                    // Otherwise it replaces the data and resets no-more-data, so load-more works
                    // again after earlier pages ran out.
                    if (page == 1) {
                        if (list == null || list.size == 0) {
                            adapter?.clearData()
                            showEmpty()
                        } else {
                            refreshLayout?.resetNoMoreData()
                            adapter?.setData(list)
                            clearStatus()
                        }
                        refreshLayout?.finishRefresh()
                    } else {
                        refreshLayout?.finishLoadMore()
                        // An empty later page marks no more data, which stops further load-more
                        // calls, while page keeps its incremented value.
                        if (list == null || list.size == 0) {
                            refreshLayout?.setNoMoreData(true)
                        } else {
                            adapter?.addData(list)
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    // A first-page failure shows an error state whose retry shows loading and
                    // fetches again.
                    if (page == 1) {
                        refreshLayout?.finishRefresh()
                        showErrorState(object : StatusLayout.OnRetryListener {
                             override fun onRetry(layout: StatusLayout) {
                                showLoading()
                                loadComments()
                            }
                        })
                    } else {
                        refreshLayout?.finishLoadMore()
                        // Undoes the increment from onLoadMore so the same page is asked for next
                        // time. For example, if page 3 fails, page drops back to 2 and the next
                        // load-more requests 3 again.
                        page--
                    }
                }

            })
    }

    override fun getLayoutId(): Int {
        return R.layout.study_comment_activity
    }

    override fun initView() {
        adapter = StudyCommentAdapter(getContext())
        // The praised state is read before togglePraise flips it, so togglePraise receives the
        // state as it was before the tap.
        adapter!!.setOnChildClickListener(
            R.id.btn_common_praise,
            RecyclerAdapter.OnItemChildClickListener { recyclerView, itemView, position ->
                val data = adapter!!.getItem(position)
                val isPraised =
                    data.isCurrentStatus
                togglePraise(position, isPraised, data.commentId)
            })
        recyclerView!!.setAdapter(adapter)
        // Refresh resets page to 1, while load-more increments it before fetching.
        refreshLayout!!.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                page++
                loadComments()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                loadComments()

            }
        })
        // Only the send view is registered here, which is why onClick ignores every other id.
        setOnClickListener(sendView)
    }

    override fun initData() {
        showLoading()
        loadComments()
    }

    override fun onClick(view: View) {
        if (view.getId() != R.id.tv_common_send) {
            return
        }
        // Input that is empty or longer than 300 characters is rejected with a shake and a toast,
        // and nothing is sent. For example, 300 characters pass and 301 are refused.
        if (TextUtils.isEmpty(editText?.text.toString()) || editText?.text.toString().length > 300) {
            editText!!.startAnimation(
                AnimationUtils.loadAnimation(
                    getContext(),
                    R.anim.shake_anim
                )
            )
            toast("请输入300字以内的评论")
            return
        }
        hideKeyboard(getActivity()!!.currentFocus)
        sendComment(editText!!.getText().toString())
    }

    /**
     * The status argument is the pre-tap state: type 1 is sent if the item was praised before the
     * tap, and 0 if it was not.
     */
    private fun togglePraise(index: Int, status: Boolean, id: Int) {
        // Update the praise state locally first; it is reverted if the request fails
        val item = adapter!!.getItem(index)
        item.isCurrentStatus = !item.isCurrentStatus
        // The count follows the new state: with 5 it becomes 6 on praise
        // and 4 on unpraise.
        item.count = if (item.isCurrentStatus) item.count + 1 else item.count - 1
        adapter!!.setItem(index, item, 0)
        HttpClient.post(this)
            .api(
                StudyCommentPraiseApi()
                    .setType(if (status) 1 else 0)
                    .setCommentId(id)
                    .setCardId(getInt(EXTRA_STUDY_COMMENT_ID))
            )
            .request(object : HttpCallback<HttpData<Any?>?>(this@StudyCommentActivity) {
                override fun onSucceed(data: HttpData<Any?>?) {
                    flag = true
                }

                // Flips the state back and recomputes the count by the same rule, returning the
                // item to its earlier values, for example 6 back to 5 after a failed praise.
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    val item = adapter!!.getItem(index)
                    item.isCurrentStatus = !item.isCurrentStatus
                    item.count = if (item.isCurrentStatus) item.count + 1 else item.count - 1
                    adapter!!.setItem(index, item, 0)
                }
            })
    }

    /**
     * Posts the text for the card from the Intent extra. On success the input is cleared and flag
     * is set before the response is checked.
     */
    private fun sendComment(content: String) {
        HttpClient.post(this)
            .api(StudySendCommentApi().setContent(content).setCardId(getInt(EXTRA_STUDY_COMMENT_ID)))
            .request(object : HttpCallback<HttpData<StudyCommentApi.CommentData?>?>(this@StudyCommentActivity) {
                override fun onSucceed(commentDataHttpData: HttpData<StudyCommentApi.CommentData?>?) {
                    editText!!.setText("")
                    flag = true
                    // A missing response, payload or adapter still leaves the input cleared and
                    // flag set, but nothing is inserted.
                    if (commentDataHttpData == null) {
                        return
                    }
                    val result = commentDataHttpData.data
                    if (result == null || adapter == null) {
                        return
                    }
                    // The new comment goes to the top of the list, and the status view is cleared
                    // so a previously shown empty state disappears.
                    adapter!!.addItem(0, result)
                    clearStatus()
                }

            })
    }

    /**
     * A result is set only when something changed, and it is RESULT_OK with the send extra set to
     * true. Otherwise no result is set before finishing.
     */
    override fun onBackPressed() {
        if (flag) {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_STUDY_COMMENT_SEND, flag))
        }
        super.onBackPressed()
    }

    companion object {
        const val EXTRA_STUDY_COMMENT_ID = "studyCommentId"
        const val EXTRA_STUDY_COMMENT_SEND = "studyCommentSend"
        /**
         * Launches the screen with the card id. The callback drops results that carry no data
         * Intent or have no listener, calls onConfirm on RESULT_OK and onCancel for any other
         * code.
         */
        fun start(activity: ActivityContext, studyCommentId: Int, listener: ResultListener?) {
            activity.startActivityForResult(
                Intent(activity, StudyCommentActivity::class.java)
                    .putExtra(EXTRA_STUDY_COMMENT_ID, studyCommentId), object : ActivityContext.ResultCallback {
                    override fun onActivityResult(resultCode: Int, data: Intent?) {
                        if (listener == null || data == null) {
                            return
                        }
                        if (resultCode == RESULT_OK) {
                            listener.onConfirm()
                        } else {
                            listener.onCancel()
                        }
                    }
                })
        }
    }

    /**
     * Provides the layout found by hl_status_hint as this screen's status view.
     */
    override fun getStatusLayout(): StatusLayout? {
        return statusView
    }

    /**
     * onConfirm has an empty default, so implementers must supply only onCancel.
     */
    interface ResultListener {
        fun onConfirm() {}
        fun onCancel()
    }
}
