/*
 * Shows a paged list of study records for one book and record type inside a StudyRecordActivity.
 * newInstance stores the type, book id and book name in the arguments. initView builds the
 * RecordAdapter, sends item taps to StudyDetailActivity and the relearn button to a confirm
 * dialog, and hooks pull-to-refresh and load-more to requestRecords. pageIndex is the shared
 * state: refresh resets it to FIRST_PAGE, load-more increments it, and the response handlers read
 * it to choose between replacing and appending data.
 */
package app.zenvitec.home

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RecordAdapter
import app.common.base.BaseDialog
import app.common.base.BaseFragment
import app.common.base.RecyclerAdapter
import app.common.dialog.MessageDialog.MessageDialogBuilder
import app.common.dialog.MessageDialog.MessageDialogListener
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import app.common.ui.StatusViewHost
import app.common.util.JsonHelper
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi
import com.torrelia.miaoji.http.api.zenvitec.StudyRecordApi
import com.torrelia.miaoji.http.api.zenvitec.StudyRelearnApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyDetailActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyRecordActivity
import com.torrelia.miaoji.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import okhttp3.Call

class StudyRecordFragment : BaseFragment<StudyRecordActivity>(), StatusViewHost {

    companion object {
        const val STUDY_RECORD_TYPE_KEY = "studyRecordType"

        /**
         * Pages count from 1; FIRST_PAGE is the page refresh returns to and the value the
         * callbacks compare pageIndex against to tell a first load from a load-more.
         */
        const val FIRST_PAGE: Int = 1
        const val SECOND_PAGE: Int = 2
        const val THIRD_PAGE: Int = 3
        const val FOURTH_PAGE: Int = 4

        /**
         * Puts the three inputs in the arguments bundle; the book id and name go under the literal
         * keys studyBookId and studyBookName, which the getStringArg calls below must match.
         */
        fun newInstance(
            type: Int,
            bookId: String,
            bookName: String
        ): StudyRecordFragment {
            val fragment = StudyRecordFragment()
            val bundle = Bundle()
            bundle.putInt(STUDY_RECORD_TYPE_KEY, type)
            bundle.putString("studyBookId", bookId)
            bundle.putString("studyBookName", bookName)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * Views are looked up lazily on first use, so they resolve only after the layout exists, and
     * every use goes through a safe call.
     */
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout>(R.id.srl_view) }
    override fun getStatusLayout(): StatusLayout? = findViewById(R.id.hl_status_hint)

    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.rv_view) }

    //数据适配器
    private var adapter: RecordAdapter? = null

    /**
     * Page last requested: initData and refresh use FIRST_PAGE, load-more raises it before
     * requesting, and a failed load-more lowers it again.
     */
    private var pageIndex = FIRST_PAGE

    override fun getLayoutId(): Int {
        return R.layout.base_list_layout
    }

    /**
     * pageIndex is still FIRST_PAGE here, so the success path replaces the list and shows either
     * the empty state or the content.
     */
    override fun initData() {
        showLoading()
        requestRecords()
    }

    /**
     * The response callbacks write through adapter with safe calls, so a result that arrives
     * before adapter is assigned below would be dropped.
     */
    override fun initView() {
        // The activity is asserted non-null, and the adapter gets the same record type passed in
        // the arguments.
        val recordAdapter = RecordAdapter(getAttachActivity()!!, getIntArg(STUDY_RECORD_TYPE_KEY))
        recordAdapter.setOnItemClickListener(object : RecyclerAdapter.ItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, v: View?, position: Int) {
                val recordInfo: StudyRecordApi.RecordInfo = recordAdapter.getItem(position)
                // Only the card id and record type come from the record; every other field is
                // zero, false or an empty string, and the object is sent to StudyDetailActivity as
                // JSON.
                val senInfo = StudyInfoApi.SentenceInfo(
                    recordInfo.cardId,
                    0,
                    false,
                    false,
                    "",
                    "",
                    0,
                    recordInfo.type,
                    0,
                    0,
                    0,
                    0
                )
                StudyDetailActivity.start(
                    recordAdapter.getContext(), 0, JsonHelper.getSingletonGson().toJson(
                        senInfo
                    ), "", getStringArg("studyBookName"), false, 1
                )
            }

        })
        recordAdapter.setOnChildClickListener(
            R.id.btn_sr_relearn,
            object : RecyclerAdapter.OnItemChildClickListener {
                override fun onItemChildClick(
                    recyclerView: RecyclerView?,
                    childView: View?,
                    position: Int
                ) {
                    // The record and its position are captured at tap time; the position is passed
                    // on so the row can be removed once the server confirms.
                    val recordInfo: StudyRecordApi.RecordInfo = recordAdapter.getItem(position)
                    MessageDialogBuilder(recordAdapter.getContext())
                        .setMessage(R.string.study_relearn_hint)
                        .setCancel(R.string.common_cancel)
                        .setListener(object : MessageDialogListener {
                            override fun onConfirm(dialog: BaseDialog?) {
                                // Relearn is requested only from the confirm callback; no listener
                                // here handles cancel.
                                requestRelearn(recordInfo.recordId, position)
                            }
                        }).show()
                }
            })
        adapter = recordAdapter
        recyclerView?.setAdapter(adapter)

        refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Refresh restarts at the first page; the success handler then replaces the
                // adapter data and resets the no-more-data flag.
                pageIndex = FIRST_PAGE
                requestRecords()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Incremented before requesting so the call asks for the next page; for example,
                // with pages 1 and 2 shown, pageIndex becomes 3.
                pageIndex++
                requestRecords()
            }

        })
    }

    /**
     * 请求数据
     */
    private fun requestRecords() {
        // Fetches one page for the current pageIndex, type and book id; the callback reads
        // pageIndex again when it runs, so it sees any change made while the request was in
        // flight.
        HttpClient.get(this).api(
            StudyRecordApi()
                .setPageCount(pageIndex)
                .setType(getIntArg(STUDY_RECORD_TYPE_KEY))
                .setBookId(getStringArg("studyBookId"))
        ).request(object : HttpCallback<HttpData<StudyRecordApi.Bean>>(this) {
            override fun onSucceed(data: HttpData<StudyRecordApi.Bean>?) {
                val bean: StudyRecordApi.Bean? = data?.getData()
                val recordList: List<StudyRecordApi.RecordInfo>? = bean?.recordList
                // On the first page a null or empty list clears the adapter and shows the empty
                // state, otherwise the list replaces the data and the status overlay is cleared;
                // either way the refresh is finished.
                if (pageIndex == FIRST_PAGE) {
                    if (recordList == null || recordList.size == 0) {
                        adapter?.clearData()
                        showEmpty()
                    } else {
                        refreshLayout?.resetNoMoreData()
                        //设置数据
                        adapter?.setData(recordList)
                        clearStatus()
                    }
                    refreshLayout?.finishRefresh()
                } else {
                    // On a later page an empty result sets no-more-data so the layout stops
                    // offering load-more, and a non-empty one is appended; for example, page 3
                    // returning nothing sets the flag and leaves pageIndex at 3.
                    refreshLayout?.finishLoadMore()
                    if (recordList == null || recordList.size == 0) {
                        refreshLayout?.setNoMoreData(true)
                    } else {
                        adapter?.addData(recordList)
                    }
                }
            }

            override fun onFail(e: Exception?) {
                super.onFail(e)
                // A first-page failure finishes the refresh and shows an error state whose retry
                // shows loading and requests the same page again.
                if (pageIndex == FIRST_PAGE) {
                    refreshLayout?.finishRefresh()
                    showErrorState(StatusLayout.OnRetryListener { layout ->
                        showLoading()
                        requestRecords()
                    })
                } else {
                    // The failed page is asked for again on the next load-more.
                    pageIndex--
                    refreshLayout?.finishLoadMore()
                }
            }

            // These empty overrides replace whatever HttpCallback does at request start and end.
            override fun onStart(call: Call?) {
            }

            override fun onEnd(call: Call?) {
            }

        })
    }

    /**
     * Asks the server to relearn one record; on success the row at the position captured at tap
     * time is removed from the adapter.
     */
    private fun requestRelearn(recordId: Int, position: Int) {
        HttpClient.post(this).api(StudyRelearnApi().setRecordId(recordId))
            .request(object : HttpCallback<HttpData<Any?>>(this) {
                override fun onSucceed(data: HttpData<Any?>?) {
                    adapter?.removeItem(position)
                }

            })
    }
}
