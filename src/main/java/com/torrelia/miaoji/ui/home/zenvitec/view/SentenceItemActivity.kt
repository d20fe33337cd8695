/*
 * Shows one book's sentence records as a paged list and lets the user open or delete them. The
 * book id, name, a create flag and a current id travel as Intent extras under the keys that start
 * writes. Pull-to-refresh and load-more both change the shared page counter and then call
 * loadRecords. Its callback reads page again to decide between replacing rows, appending rows or
 * marking the end. Deleting a row goes through deleteRecord, which updates the adapter and may
 * post a cpRefresh event.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import app.common.ui.StatusViewHost
import app.adapter.RecordAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.common.base.BaseActivity
import app.common.base.BaseDialog
import app.common.base.RecyclerAdapter
import com.torrelia.miaoji.http.HttpCallback
import com.hjq.bar.TitleBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SentenceDeleteApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceItemApi
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi
import com.torrelia.miaoji.http.api.zenvitec.StudyRecordApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import app.common.dialog.MessageDialog
import com.torrelia.miaoji.http.HttpClient
import app.common.util.JsonHelper
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import okhttp3.Call
import com.scwang.smart.refresh.layout.api.RefreshLayout

class SentenceItemActivity : BaseActivity(), StatusViewHost {
    companion object {

        const val ITEM_ID_KEY = "sentenceItemId"
        const val ITEM_NAME_KEY = "sentenceItemName"
        const val ITEM_CREATE_KEY = "sentenceItemCreate"
        const val ITEM_CURRENT_ID_KEY = "sentenceItemCurrentId"
        /**
         * Writes all four extras. FLAG_ACTIVITY_NEW_TASK is added only for a non-Activity context,
         * because Android requires that flag when an activity is started from outside an Activity.
         */
        fun start(context: Context, itemId: Int, bookName: String, create: Boolean, current: Int) {
            val intent = Intent(context, SentenceItemActivity::class.java)
            intent.putExtra(ITEM_ID_KEY, itemId)
            intent.putExtra(ITEM_NAME_KEY, bookName)
            intent.putExtra(ITEM_CREATE_KEY, create)
            intent.putExtra(ITEM_CURRENT_ID_KEY, current)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.srl_sentence_item) }
    private val hintLayout: StatusLayout? by lazy { findViewById(R.id.hl_sentence_item_hint) }
    private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_sentence_item) }

    private var adapter: RecordAdapter? = null

    /**
     * The page number is 1-based and shared by the refresh listener, the load-more listener and
     * the loadRecords callbacks. Page 1 means replace the list; any higher page means append to
     * it.
     */
    private var page = 1
    override fun getLayoutId(): Int {
        return R.layout.sentence_item_activity
    }

    override fun initView() {

        val adapter = RecordAdapter(this, 1)
        adapter.setOnItemClickListener(RecyclerAdapter.ItemClickListener { recyclerView, itemView, position ->
            val item = adapter.getItem(position)

            // Only cardId and type come from the tapped row. Every other field is zero, false or
            // empty, and the object is passed on as JSON from the singleton Gson.
            val sentenceInfo = StudyInfoApi.SentenceInfo(item.cardId, 0, false, false, "", "", 0, item.type, 0, 0, 0, 0)
            StudyDetailActivity.start(
                adapter.context,
                0,
                JsonHelper.getSingletonGson().toJson(sentenceInfo),
                "",
                getString(ITEM_NAME_KEY),
                showComment = false,
                bodyType = 1
            )

        })
        adapter.setOnItemLongClickListener(
            RecyclerAdapter.OnItemLongClickListener { recyclerView, itemView, position ->
                val info = adapter.getItem(position)
                // Deletion is offered only when the create extra is true. The listener returns
                // true in both cases, so the long press is always consumed.
                if (getBoolean(ITEM_CREATE_KEY)) {
                    MessageDialog.MessageDialogBuilder(adapter.context)
                        .prepare()
                        .setMessage("您确定要删除该句子？")
                        .setListener(object : MessageDialog.MessageDialogListener {
                            override fun onCancel(dialog: BaseDialog?) {
                                super.onCancel(dialog)
                            }

                            override fun onConfirm(dialog: BaseDialog?) {
                                // The row position is the one captured when the long press
                                // happened, not when the dialog is confirmed.
                                deleteRecord(info.cardId, position)
                            }
                        }).show()
                }
                true
            })
        this.adapter = adapter
        recyclerView?.adapter = adapter
        refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Resetting page to 1 makes onSucceed replace the adapter data instead of
                // appending to it.
                page = 1
                loadRecords()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is incremented before the request. If the request fails, onFail steps
                // it back, so the next load-more asks for the same page again.
                page++
                loadRecords()
            }
        })
    }

    override fun initData() {

        val title = getString(ITEM_NAME_KEY)
        setTitle(title)
        // This first load runs with page still at its initial value of 1.
        loadRecords()
    }

    override fun onRightClick(titleBar: TitleBar?) {
        SentenceItemSearchActivity.start(getContext(), getInt(ITEM_ID_KEY), getString(ITEM_NAME_KEY))
    }

    override fun getStatusLayout(): StatusLayout? {
        return hintLayout
    }

    private fun loadRecords() {
        val callback: HttpCallback<HttpData<List<StudyRecordApi.RecordInfo>>> =
            object : HttpCallback<HttpData<List<StudyRecordApi.RecordInfo>>>(this) {
                override fun onStart(call: Call?) {
                }

                override fun onEnd(call: Call?) {
                }

                override fun onSucceed(data: HttpData<List<StudyRecordApi.RecordInfo>>?) {
                    val records = data?.data
                    // For the first page, an empty or null result clears the rows and shows the
                    // empty state. Otherwise resetNoMoreData re-enables load-more in case an
                    // earlier load marked the end.
                    if (page == 1) {
                        if (records == null || records.isEmpty()) {
                            adapter?.clearData()
                            showEmpty()
                        } else {
                            refreshLayout?.resetNoMoreData()
                            adapter?.setData(records)
                            clearStatus()
                        }
                        refreshLayout?.finishRefresh()
                    } else {
                        refreshLayout?.finishLoadMore()
                        // A later page that comes back empty sets no-more-data and leaves page
                        // where it is. For example, if page 3 is empty, page stays 3 and load-more
                        // is disabled until a refresh resets page to 1.
                        if (records == null || records.isEmpty()) {
                            refreshLayout?.setNoMoreData(true)
                        } else {
                            adapter?.addData(records)
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    if (page == 1) {
                        refreshLayout?.finishRefresh()
                        // Retry is only offered for the first page. A failed later page just
                        // closes the load-more footer and steps page back; the rows shown stay.
                        showErrorState(StatusLayout.OnRetryListener {
                            showLoading()
                            loadRecords()
                        })
                    } else {
                        refreshLayout?.finishLoadMore()
                        page--
                    }
                }
            }
        // Each request sends the current page and the book id stored under ITEM_ID_KEY.
        HttpClient.get(this).api(SentenceItemApi().setPageCount(page).setBookId(getInt(ITEM_ID_KEY)))
            .request(callback)
    }

    fun deleteRecord(cardId: Int, position: Int) {
        HttpClient.delete(this).api(SentenceDeleteApi().setCardId(cardId))
            .request(object : HttpCallback<HttpData<Any?>>(this) {
                override fun onSucceed(data: HttpData<Any?>?) {// 提示成功
                    showToastRes(R.string.delete_success)
                    // The row is removed locally without reloading. If that leaves the list with
                    // no rows, the empty state is shown.
                    adapter?.removeItem(position)
                    if (adapter?.itemCount == 0) {
                        showEmpty()
                    }

                    val currentId = getInt(ITEM_CURRENT_ID_KEY)
                    // The event with value 0 is posted only when the current-id extra equals this
                    // book's id.
                    if (currentId == getInt(ITEM_ID_KEY)) {
                        LiveEventBus.get<Int>("cpRefresh").post(0)
                    }
                }
            })
    }
}
