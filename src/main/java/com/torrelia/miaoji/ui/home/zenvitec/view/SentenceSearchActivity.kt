/*
 * Runs a sentence search inside one study book, whose id and name arrive as intent extras from
 * start. A keyword entered through the keyboard search action, the view bound to tv_search_cancel,
 * or a tapped history row is saved to SearchHistory, stored in keyword with pageIndex reset to 1,
 * and sent by requestSearchResults, which fills or appends to recordAdapter. Refresh and load-more
 * reuse keyword and move pageIndex; a failed request steps it back. A text watcher switches
 * between the history panel and the result body as the input empties or fills. initView must run
 * before initData, because refreshHistory dereferences historyAdapter, which initView creates.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RecordAdapter
import app.adapter.SearchHistoryAdapter
import app.adapter.SearchHistoryAdapter.SearchHistoryItem
import app.common.base.BaseActivity
import app.common.base.BaseDialog
import app.common.base.RecyclerAdapter
import app.common.ui.StatusViewHost
import app.common.dialog.MessageDialog
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import app.search.SearchHistory
import app.common.util.JsonHelper
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SentenceSearchApi
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi.SentenceInfo
import com.torrelia.miaoji.http.api.zenvitec.StudyRecordApi.Bean
import com.torrelia.miaoji.http.api.zenvitec.StudyRecordApi.RecordInfo
import com.torrelia.miaoji.http.api.zenvitec.StudyRelearnApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import okhttp3.Call

/**
 *
 *    desc   : 句子搜索页面
 *
 */
class SentenceSearchActivity : BaseActivity() , StatusViewHost {

    /**
     * Each view is resolved on first access, so none of them may be read before the layout is set.
     */
    private val searchInput: EditText? by lazy { findViewById(R.id.et_dynamic_search) }
    private val cancelView: TextView? by lazy { findViewById(R.id.tv_search_cancel) }
    private val searchHistoryBody: LinearLayout? by lazy { findViewById(R.id.ll_searchhistory_body) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.srl_search) }
    private val resultRecycler: RecyclerView? by lazy { findViewById(R.id.rv_search) }
    private val searchHistoryList: LinearLayout? by lazy { findViewById(R.id.ll_searchhistory_history) }
    private val clearHistoryView: TextView? by lazy { findViewById(R.id.tv_searchhistory_clean) }
    private val historyRecycler: RecyclerView? by lazy { findViewById(R.id.recy_history) }

    companion object {
        /**
         * The book id and name are put as extras under the keys that this activity later reads
         * back through getString.
         */
        fun start(context: Context, bookId: String, bookName: String) {
            val intent = Intent(context, SentenceSearchActivity::class.java)
            intent.putExtra("studyBookId", bookId)
            intent.putExtra("studyBookName", bookName)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; an
            // Activity context keeps the new screen in the caller's task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private var recordAdapter: RecordAdapter? = null
    private var historyAdapter: SearchHistoryAdapter? = null
    private var historyStore: SearchHistory? = null
    /**
     * Null until the first search; refresh and load-more do nothing while it is empty, and every
     * request, including an error retry, sends its current value.
     */
    private var keyword: String? = null
    /**
     * One-based page number sent with every search; a new keyword and refresh reset it to 1 and
     * load-more increments it before the request.
     */
    private var pageIndex = 1

    override fun getLayoutId(): Int = R.layout.sentence_search_activity

    override fun initData() {
        historyStore = SearchHistory(this)
        refreshHistory()
        // The editor action handler decides whether the keyboard action is consumed.
        searchInput!!.setOnEditorActionListener { v, actionId, event ->
            onSearchEditorAction(v, actionId, event)
        }
        searchInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Any non-empty text hides the history list and shows the results body, and empty text
            // does the reverse; clearStatus also drops any empty or error overlay left by an
            // earlier search.
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    searchHistoryList!!.visibility = View.GONE
                    searchHistoryBody!!.visibility = View.VISIBLE
                } else {
                    searchHistoryList!!.visibility = View.VISIBLE
                    searchHistoryBody!!.visibility = View.GONE
                }
                clearStatus()
            }
        })
    }

    override fun initView() {
        // The argument 4 is passed to RecordAdapter as is.
        recordAdapter = RecordAdapter(context, 4).apply {
            setOnItemClickListener(object : RecyclerAdapter.ItemClickListener {
                override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                    val info: RecordInfo = getItem(position)
                    // Only the record's cardId and type are carried into the SentenceInfo; every
                    // other field is a fixed default. The object is sent to the detail screen as
                    // JSON from the shared Gson instance, along with the book name from this
                    // activity's extras.
                    val sentence = SentenceInfo(info.cardId, 0, false, false, "", "", 0, info.type, 0, 0, 0, 0)
                    StudyDetailActivity.start(context, 0, JsonHelper.getSingletonGson().toJson(sentence), "",
                        getString("studyBookName"), false, 1)
                }
            })
            setOnChildClickListener(R.id.btn_sr_relearn, object : RecyclerAdapter.OnItemChildClickListener {
                override fun onItemChildClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                    val info: RecordInfo = getItem(position)
                    MessageDialog.MessageDialogBuilder(context)
                        .setMessage(R.string.study_relearn_hint)
                        .setCancel(R.string.common_cancel)
                        .setListener(object : MessageDialog.MessageDialogListener {
                            override fun onConfirm(dialog: BaseDialog?) {
                                // The row holding this record when the relearn call succeeds is the
                                // one removed, wherever it then sits.
                                requestRelearn(info.recordId, position)
                            }
                        })
                        .show()
                }
            })
        }
        resultRecycler?.adapter = recordAdapter

        historyAdapter = SearchHistoryAdapter(context).apply {
            setOnChildClickListener(R.id.tx_history_delete, object : RecyclerAdapter.OnItemChildClickListener {
                override fun onItemChildClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                    val item: SearchHistoryItem = historyAdapter!!.getItem(position)
                    // The entry is deleted from storage by id first and then from the adapter, and
                    // the clear-all view is hidden once the last row is gone.
                    historyStore!!.deleteById(item.id!!)
                    historyAdapter!!.removeItem(position)
                    if (historyAdapter!!.itemCount == 0) {
                        clearHistoryView!!.visibility = View.GONE
                    }
                }
            })
            setOnItemClickListener(object : RecyclerAdapter.ItemClickListener {
                override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                    val item: SearchHistoryItem = historyAdapter!!.getItem(position)
                    // The cursor is moved to the end of the filled-in text before the search runs
                    // with page 1.
                    searchInput!!.setText(item.content)
                    searchInput!!.setSelection(item.content!!.length)
                    hideKeyboard(getActivity()!!.currentFocus)
                    keyword = item.content
                    pageIndex = 1
                    requestSearchResults()
                    // The history list is reloaded only when addKeyword returns 1; any other
                    // result leaves the shown list unchanged.
                    if (historyStore!!.addKeyword("" + item.content, 1) == 1) {
                        refreshHistory()
                    }
                }
            })
        }
        historyRecycler!!.adapter = historyAdapter

        cancelView!!.setOnClickListener { onSearchClick(it) }
        clearHistoryView!!.setOnClickListener { onClearHistoryClick(it) }
        refreshLayout!!.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // With no keyword, the spinner is stopped at once so the pull gesture doesn't hang
                // without a request.
                if (TextUtils.isEmpty(keyword)) {
                    refreshLayout.finishRefresh()
                    return
                }
                pageIndex = 1
                requestSearchResults()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                if (TextUtils.isEmpty(keyword)) {
                    refreshLayout.finishLoadMore()
                    return
                }
                // The page is advanced before the request; if that page fails, onFail decrements
                // it so the next load-more asks for the same page again.
                pageIndex++
                requestSearchResults()
            }
        })
    }

    /**
     * The status layout is looked up on every call rather than cached.
     */
    override fun getStatusLayout(): StatusLayout? = findViewById(R.id.hl_status_hint)

    private fun onSearchEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Trimming drops every leading and trailing character up to and including the space,
            // so input that is only blanks or control characters counts as empty.
            val text = searchInput!!.text.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(text)) {
                toast("请输入内容")
                return true
            }
            // The keyword is saved to history before the search is sent, so it stays in history
            // even if the request fails.
            if (historyStore!!.addKeyword("" + text, 0) == 1) {
                refreshHistory()
            }
            keyword = text
            pageIndex = 1
            requestSearchResults()
            // Returning true consumes the search action even when the input is empty; returning
            // false lets other editor actions keep their default handling.
            return true
        }
        return false
    }

    /**
     * This runs the same steps as the keyboard search action, and also hides the keyboard.
     */
    private fun onSearchClick(view: View) {
        val text = searchInput!!.text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(text)) {
            toast("请输入内容")
            return
        }
        if (historyStore!!.addKeyword("" + text, 0) == 1) {
            refreshHistory()
        }
        hideKeyboard(getActivity()!!.currentFocus)
        keyword = text
        pageIndex = 1
        requestSearchResults()
    }

    private fun onClearHistoryClick(view: View) {
        MessageDialog.MessageDialogBuilder(context)
            .setCancel(R.string.common_cancel)
            .setMessage("确认删除全部历史记录？")
            .setListener(object : MessageDialog.MessageDialogListener {
                // Stored history and the adapter rows are both cleared, so the list stays empty
                // until refreshHistory runs after the next saved keyword.
                override fun onConfirm(dialog: BaseDialog?) {
                    clearHistoryView!!.visibility = View.GONE
                    historyStore!!.clearAll()
                    historyAdapter!!.clearData()
                }
            })
            .show()
    }

    /**
     * The adapter is emptied and refilled from storage in full, and the clear-all view shows only
     * when at least one entry exists.
     */
    private fun refreshHistory() {
        historyAdapter!!.clearData()
        val historyList = historyStore!!.getHistory()
        historyAdapter!!.setData(historyList)
        clearHistoryView!!.visibility = if (historyList.size == 0) View.GONE else View.VISIBLE
    }

    private fun requestRelearn(recordId: Int, position: Int) {
        HttpClient.post(this)
            .api(StudyRelearnApi().setRecordId(recordId))
            .request(object : HttpCallback<HttpData<Any?>>(this@SentenceSearchActivity) {
                override fun onSucceed(result: HttpData<Any?>?) {
                    // The row is found by recordId at the time of success rather than by the
                    // tapped index, and nothing is removed when no row matches (index -1).
                    recordAdapter?.data?.indexOfFirst { it.recordId == recordId }?.takeIf { it >= 0 }?.let { recordAdapter?.removeItem(it) }
                }
            })
    }

    private fun requestSearchResults() {
        HttpClient.get(this)
            .api(SentenceSearchApi()
                .setBookId(getString("studyBookId"))
                .setSearchName(keyword)
                .setPageCount(pageIndex))
            .request(object : HttpCallback<HttpData<Bean?>>(this@SentenceSearchActivity) {
                override fun onSucceed(result: HttpData<Bean?>?) {
                    val data = result?.data
                    val records = data?.recordList
                    // Page 1 replaces the list: with records it resets the no-more-data flag and
                    // sets the data, and with none it clears the list and shows the empty state.
                    // For a later page, records are appended; an empty page sets no-more-data. For
                    // example, if page 3 returns nothing, the footer stops loading more and
                    // pageIndex stays 3 until a refresh or new search resets it to 1.
                    if (pageIndex == 1) {
                        if (records != null && records.size != 0) {
                            refreshLayout?.resetNoMoreData()
                            recordAdapter?.setData(records)
                            clearStatus()
                        } else {
                            recordAdapter?.clearData()
                            showEmpty()
                        }
                        refreshLayout?.finishRefresh()
                    } else {
                        refreshLayout?.finishLoadMore()
                        if (records != null && records.size != 0) {
                            recordAdapter?.addData(records)
                        } else {
                            refreshLayout?.setNoMoreData(true)
                        }
                    }
                }

                override fun onFail(exception: Exception?) {
                    super.onFail(exception)
                    // Only a first-page failure shows the error layout, whose retry repeats the
                    // request with the current keyword and page; a failed later page ends the
                    // load-more spinner and steps pageIndex back.
                    if (pageIndex == 1) {
                        refreshLayout?.finishRefresh()
                        // The retry handler calls requestSearchResults directly, so it uses
                        // whatever keyword and pageIndex hold when retry is tapped.
                        showErrorState(object : StatusLayout.OnRetryListener {
                            override fun onRetry(layout: StatusLayout) {
                                showLoading()
                                requestSearchResults()
                            }
                        })
                    } else {
                        refreshLayout?.finishLoadMore()
                        pageIndex--
                    }
                }

                // These overrides are empty and don't call super, so the base callback's start and
                // end handling doesn't run for this request.
                override fun onStart(call: Call?) {}

                override fun onEnd(call: Call?) {}
            })
    }
}
