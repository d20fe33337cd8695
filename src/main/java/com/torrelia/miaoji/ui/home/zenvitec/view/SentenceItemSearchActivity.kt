/*
 * Screen that searches the records of one book by keyword, shows the results in pages and keeps a
 * local list of past searches. A search can start from the keyboard's search action, the cancel
 * view or a tapped history entry. Each of these stores the query in keyword, sets page to 1 and
 * calls loadRecords. The response either replaces the list or appends to it. The pull-to-refresh
 * and load-more listeners reuse the same keyword and page fields, so those two fields are the
 * shared state every request depends on.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import app.adapter.RecordAdapter
import app.adapter.SearchHistoryAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SentenceItemApi
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi
import com.torrelia.miaoji.http.api.zenvitec.StudyRecordApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import app.common.base.BaseDialog
import app.common.base.RecyclerAdapter
import app.common.dialog.MessageDialog
import com.torrelia.miaoji.http.HttpClient
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import okhttp3.Call
import com.scwang.smart.refresh.layout.api.RefreshLayout
import app.search.SearchHistory
import app.common.ui.StatusViewHost
import app.common.util.JsonHelper

class SentenceItemSearchActivity : BaseActivity(), StatusViewHost {

    companion object{
        /**
         * The id and book name travel as intent extras under these keys. FLAG_ACTIVITY_NEW_TASK is
         * added for non-Activity contexts because Android requires it to start an activity from
         * outside an activity task.
         */
        fun start(context: Context,id:Int, bookName: String?){
            val intent= Intent(context, SentenceItemSearchActivity::class.java)
            intent.putExtra("sentenceItemId",id)
            intent.putExtra("studyBookName", bookName)
            if (context !is Activity){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Views are resolved lazily on first use, so none of them may be touched before the layout
     * from getLayoutId has been set.
     */
    private val editText: EditText by lazy { findViewById(R.id.et_dynamic_search) }
    private val cancelView: TextView by lazy { findViewById(R.id.tv_search_cancel) }
    private val searchHistory by lazy { SearchHistory(this) }
    private val historyBody: LinearLayout by lazy { findViewById(R.id.ll_searchhistory_body) }
    private val smartRefreshLayout: SmartRefreshLayout by lazy { findViewById(R.id.srl_search) }
    private val searchList: RecyclerView by lazy { findViewById(R.id.rv_search) }
    private val historyLayout: LinearLayout by lazy { findViewById(R.id.ll_searchhistory_history) }
    private val cleanHistoryView: TextView by lazy { findViewById(R.id.tv_searchhistory_clean) }
    private val historyList: RecyclerView by lazy { findViewById(R.id.recy_history) }
    /**
     * One-based page index. Every new search and refresh sets it to 1, load-more increments it,
     * and a failed load-more decrements it again.
     */
    private var page: Int=1
    /**
     * Last submitted query, not the live text of editText. It stays null until the first search,
     * and while it is empty refresh and load-more only end the gesture.
     */
    private var keyword:String ?=null
    override fun getLayoutId(): Int {
       return R.layout.sentence_search_activity
    }

    /**
     * Must run before refreshHistory, because it assigns the lateinit adapters that refreshHistory
     * uses.
     */
    private fun initAdapter() {

       recordAdapter= RecordAdapter(context, 1)
        recordAdapter.setOnItemClickListener { recyclerView, itemView, position ->
            val item = recordAdapter.getItem(position)
            // Only the clicked record's card id and type are carried over; the other fields are
            // filled with zero, false or empty values before the object is serialized to JSON for
            // StudyDetailActivity.
            val  sentenceItem= StudyInfoApi.SentenceInfo(
                item.cardId, 0, false, false, "", "", 0, item.type, 0, 0, 0, 0
            )
            val sentenceInfo = JsonHelper.getSingletonGson().toJson(sentenceItem)
            StudyDetailActivity.start(recordAdapter.context,0, sentenceInfo, "",getString("studyBookName"),false,1)
        }
        searchList.adapter =recordAdapter


        historyAdapter = SearchHistoryAdapter(context).apply {
            setOnChildClickListener(R.id.tx_history_delete,
                RecyclerAdapter.OnItemChildClickListener { recyclerView, itemView, position ->
                    val id = historyAdapter.getItem(position).id!!
                    searchHistory.deleteById(id)
                    historyAdapter.removeItem(position)
                    if (historyAdapter.itemCount == 0) {
                        cleanHistoryView.visibility = View.GONE
                    }


                })

            // A tapped entry fills the field, moves the cursor to its end and searches from page
            // 1. The keyword is then stored with 1 as the second argument, and the history list is
            // reloaded only when addKeyword returns 1.
            setOnItemClickListener { recyclerView, itemView, position ->
                editText.setText(historyAdapter.getItem(position).content)
                editText.setSelection(historyAdapter.getItem(position).content!!.length)
                hideKeyboard(activity!!.currentFocus)
                keyword=historyAdapter.getItem(position).content
                page = 1
                loadRecords()
                if (searchHistory.addKeyword("" + getItem(position).content, 1) == 1) {
                    refreshHistory()
                }
            }
        }

        historyList.adapter = historyAdapter
        // The cancel view doubles as a search button with the same checks as the keyboard action.
        // Trimming characters up to ' ' drops spaces and control characters at both ends, so "
        // tea " becomes "tea" and an all-blank input is rejected.
        cancelView.setOnClickListener { v: View? ->
            val keyword: String = editText.text.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(keyword)) {
                this.toast("请输入内容")
                return@setOnClickListener
            }
            if (searchHistory.addKeyword("" + keyword, 0) == 1) {
                refreshHistory()
            }
            hideKeyboard(activity!!.currentFocus)
            this.keyword = keyword
            page = 1
            loadRecords()
        }
        cleanHistoryView.setOnClickListener(View.OnClickListener { v: View? ->
            MessageDialog.MessageDialogBuilder(context)
                .setVisibility(R.id.tv_ui_title, View.GONE)
                .setMessage("确认删除全部历史记录？")

                .setListener(object : MessageDialog.MessageDialogListener {

                    // History is cleared only after confirmation, in both storage and the adapter.
                    override fun onConfirm(dialog: BaseDialog?) {
                        cleanHistoryView.visibility = View.GONE
                        searchHistory.clearAll()
                        historyAdapter.clearData()
                    }
                })
                .show()
        })
        smartRefreshLayout.setOnRefreshLoadMoreListener(object :OnRefreshLoadMoreListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Without a submitted keyword there is nothing to reload, so the gesture is just
                // finished to stop the indicator.
                if (TextUtils.isEmpty(keyword)) {
                    refreshLayout.finishRefresh()
                    return
                }
                page = 1
                loadRecords()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                if (TextUtils.isEmpty(keyword)) {
                    refreshLayout.finishLoadMore()
                    return
                }
                // The page is advanced before the request; onFail undoes this if the request
                // fails.
                page++
                loadRecords()
            }

        })
    }
    override fun initView() {
        initAdapter()
        refreshHistory()
        // Returning true consumes the search action. Any other action returns false so the default
        // editor handling still runs.
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keyword: String = editText.text.toString().trim { it <= ' ' }
                if (TextUtils.isEmpty(keyword)) {
                    this.toast("请输入内容")
                    return@setOnEditorActionListener true
                }
                if (searchHistory.addKeyword("" + keyword, 0) == 1) {
                    refreshHistory()
                }
                this.keyword=keyword
                page = 1
                loadRecords()
                return@setOnEditorActionListener true
            }
            false
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Any text shows the results area and hides the history panel; clearing the field
            // swaps them back. The status overlay is cleared either way.
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    historyLayout.visibility = View.GONE
                    historyBody.visibility = View.VISIBLE
                } else {
                    historyLayout.visibility = View.VISIBLE
                    historyBody.visibility = View.GONE
                }
                clearStatus()
            }
        })
    }
    private lateinit var historyAdapter: SearchHistoryAdapter
    private lateinit var recordAdapter: RecordAdapter

    override fun getStatusLayout(): StatusLayout? = findViewById(R.id.hl_status_hint)

    /**
     * Reloads every stored entry so the adapter matches storage, and hides the clean link when
     * nothing is stored.
     */
    private fun refreshHistory(){
        historyAdapter.clearData()
        val list = searchHistory.getHistory()
        historyAdapter.setData(list)
        cleanHistoryView.visibility = if (list.isEmpty())  View.GONE else View.VISIBLE

    }
    /**
     * Reads keyword and page at call time, so callers must set both first. The book id is looked
     * up by the same key that start uses for it.
     */
    private fun loadRecords(){
        HttpClient.get(this)
            .api(SentenceItemApi()
                .setBookId(getInt("sentenceItemId"))
                .setAppTitle(keyword) .setPageCount(page))
            .request(object : HttpCallback<HttpData<List<StudyRecordApi.RecordInfo?>?>?>(this) {
                override fun onSucceed(data: HttpData<List<StudyRecordApi.RecordInfo?>?>?) {
                   val recordAdapterData=data?.getData()
                    // A first page replaces the list and resets the no-more-data flag, so
                    // load-more works again after an earlier search reached its end. An empty or
                    // null first page clears the list and shows the empty state.
                    if (page == 1) {
                        if (recordAdapterData != null && recordAdapterData.isNotEmpty()) {
                            smartRefreshLayout.resetNoMoreData()
                            recordAdapter.setData(recordAdapterData)
                            clearStatus()
                        } else {
                            recordAdapter.clearData()
                            showEmpty()
                        }
                        smartRefreshLayout.finishRefresh()
                    } else {
                        // For later pages, an empty or null result marks that there is no more
                        // data, which stops further load-more until the next successful first
                        // page.
                        smartRefreshLayout.finishLoadMore()
                        if (recordAdapterData != null && recordAdapterData.isNotEmpty()) {
                            recordAdapter.addData(recordAdapterData)
                        } else {
                            smartRefreshLayout.setNoMoreData(true)
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    // If the first page fails, the error state's retry reloads with the same page.
                    // If a later page fails, page is rolled back so the next load-more asks for it
                    // again: a failure on page 3 sets page back to 2, and the next load-more
                    // requests 3.
                    if (page == 1) {
                        smartRefreshLayout!!.finishRefresh()
                        showErrorState { layout ->
                            showLoading()
                            loadRecords()
                        }
                    } else {
                        smartRefreshLayout!!.finishLoadMore()
                        page--
                    }
                }

                override fun onStart(call: Call?) {

                }

                override fun onEnd(call: Call?) {


                }
            });
    }
}
