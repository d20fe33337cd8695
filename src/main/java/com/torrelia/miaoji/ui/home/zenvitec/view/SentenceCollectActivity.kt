/*
 * Shows the user's collected sentence cards as a paged list loaded from StudyCollectApi, with
 * pull-to-refresh and load-more. A single page counter is shared by the refresh and load-more
 * listeners and by the request callback. The callback reads that counter to decide whether to
 * replace the list or append to it. A failure on page 1 shows an error state with a retry, while a
 * failure on a later page rolls the counter back. Tapping a card opens StudyDetailActivity with a
 * minimal SentenceInfo built from the card id.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import app.adapter.StudyCollectAdapter
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.StudyCollectApi
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi
import com.torrelia.miaoji.http.api.zenvitec.StudyRecordTodayApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.torrelia.miaoji.http.HttpClient
import app.common.util.JsonHelper
import okhttp3.Call
import app.common.ui.StatusViewHost
import app.common.base.RecyclerAdapter

class SentenceCollectActivity : BaseActivity(), StatusViewHost{
    private var adapter:StudyCollectAdapter? = null
    private val refreshLayoutLazy by lazy { findViewById<SmartRefreshLayout>(R.id.srl_sentence_collect) }
    private val statusLayoutLazy by lazy { findViewById<StatusLayout>(R.id.hl_status_hint) }
    private val recyclerViewLazy by lazy { findViewById<RecyclerView>(R.id.rv_sentence_collect) }
    /**
     * Holds the 1-based page of the latest request. It starts at 1, is reset by refresh,
     * incremented by load-more, and decremented when a later page fails.
     */
    private var page:Int = 1

    val statusView: StatusLayout? get() = statusLayoutLazy

    val recyclerView: RecyclerView? get() = recyclerViewLazy

    val refreshLayout: SmartRefreshLayout? get() = refreshLayoutLazy

    override fun getLayoutId(): Int = R.layout.sentence_collect_activity
    override fun initData() {
        showLoading()
        loadData()
    }
    override fun initView() {
        val collectAdapter = StudyCollectAdapter(this,false)
        collectAdapter.setOnItemClickListener(object : RecyclerAdapter.ItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                // Only cardId and bookName come from the tapped card. Every other SentenceInfo
                // field is passed as zero, false or an empty string.
                val collectBean:StudyRecordTodayApi.Bean = collectAdapter.getItem(position)
                StudyDetailActivity.start(
                    collectAdapter.context,
                    0,
                    JsonHelper.getSingletonGson().toJson(StudyInfoApi.SentenceInfo(collectBean.cardId, 0, false, false, "", "", 0, 0, 0, 0, 0, 0)),
                    "",
                    collectBean.bookName, false, 1)
            }
        })
        adapter = collectAdapter
        recyclerView?.adapter = adapter
        refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Resetting to 1 makes the callback take the branch that replaces the list.
                page = 1
                loadData()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The counter is raised before the request. For example, with pages 1 and 2
                // loaded, page becomes 3; if that request fails, page drops back to 2, so the next
                // load-more asks for 3 again.
                page++
                loadData()
            }
        })
    }

    /**
     * Supplies the StatusLayout that the StatusViewHost interface works with.
     */
    override fun getStatusLayout(): StatusLayout? = statusView

    private fun loadData() {
        HttpClient.get(this).api(StudyCollectApi().setPageCount(page)).request(object :
            HttpCallback<HttpData<StudyCollectApi.Bean?>?>(this) {
            override fun onSucceed(data: HttpData<StudyCollectApi.Bean?>?) {
                val list = data?.data?.collectCardList
                // The branch depends on page when the response arrives, not on the value it had
                // when the request was sent.
                if (page == 1) {
                    if (list == null || list.size == 0) {
                        adapter?.clearData()
                        showEmpty()
                    } else {
                        // This clears any earlier no-more-data mark, so load-more works again
                        // after a successful refresh.
                        refreshLayout?.resetNoMoreData()
                        adapter?.setData(list)
                        clearStatus()
                    }
                    refreshLayout?.finishRefresh()
                } else {
                    refreshLayout?.finishLoadMore()
                    if (list == null || list.size == 0) {
                        // An empty later page marks the end of the list. page keeps the number of
                        // that empty page.
                        refreshLayout?.setNoMoreData(true)
                    } else {
                        adapter?.addData(list)
                    }
                }
            }

            // onStart and onEnd are overridden with empty bodies and without calling super, so the
            // HttpCallback versions of these hooks do not run for this request.
            override fun onStart(call: Call?) {}

            override fun onEnd(call: Call?) {}

            override fun onFail(e: java.lang.Exception?) {
                super.onFail(e)
                if (page == 1) {
                    refreshLayout?.finishRefresh()
                    // The retry runs with page still at 1, so it reloads the first page.
                    showErrorState{
                        showLoading()
                        loadData()
                    }
                } else {
                    refreshLayout?.finishLoadMore()
                    page--
                }
            }
        })
    }
}
