/*
 * Shows a paged list of hot sentence banks for one type and lets the user switch to a bank or
 * reset one. start() puts the book id, type id and title into the intent. initView builds the
 * adapter with its row handlers and wires pull-to-refresh and load-more, and initData shows
 * loading and fetches the first page. loadSentenceList reads the shared page counter, replacing
 * the rows for page 1 and appending them for later pages. The "cpRefresh" bus carries an Int: 2
 * finishes this activity, and 1 is posted after a successful switch or reset.
 */
package com.torrelia.miaoji.ui.home.resource.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankHotApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankResetApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankSwitchApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import app.common.base.BaseDialog
import app.common.base.RecyclerAdapter

import sentence.SentenceHotAdapter

import app.common.ui.StatusViewHost
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import okhttp3.Call

import app.common.base.BaseActivity

import app.common.dialog.MessageDialog as DialogBuilder

import java.util.ArrayList

/**
 * 热门句库
 */
class SentenceHotActivity : BaseActivity(), StatusViewHost {

    companion object {

        const val EXTRA_BOOK_ID = "sentenceBookId"
        const val EXTRA_TYPE_ID = "sentenceTypeId"
        const val EXTRA_TYPE_TITLE = "sentenceTypeTitle"

        /**
         * A context that is not an Activity has no task to launch into, so FLAG_ACTIVITY_NEW_TASK
         * is added only in that case.
         */
        fun start(context: Context, bookId: Int, typeId: Int, typeTitle: String) {
            val intent = Intent(context, SentenceHotActivity::class.java)
            intent.putExtra(EXTRA_BOOK_ID, bookId)
            intent.putExtra(EXTRA_TYPE_ID, typeId)
            intent.putExtra(EXTRA_TYPE_TITLE, typeTitle)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val smartRefreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.srl_sentence_hot) }
    private val statusView: StatusLayout? by lazy { findViewById(R.id.hl_sentence_hot_hint) }
    private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_sentence_hot) }

    /**
     * Set once in initView; loader callbacks reach it through ?., so a result that arrives while
     * it is null changes no rows.
     */
    private var adapter: SentenceHotAdapter? = null
    /**
     * One-based page number sent with each list request; refresh sets it to 1, load-more raises
     * it, a failed load-more lowers it again, and a successful reset sets it back to 1.
     */
    private var page = 1

    override fun getStatusLayout(): StatusLayout? { return statusView }

    override fun getLayoutId(): Int { return R.layout.sentence_hot_activity }

    override fun initData() {
        setTitle(getString(EXTRA_TYPE_TITLE))
        showLoading()
        loadSentenceList()
        // Observing with this activity as lifecycle owner ties the subscription to it; a posted 2
        // closes the screen.
        LiveEventBus.get<Int>("cpRefresh").observe(this) { integer: Int? -> onCpRefreshEvent(integer) }
    }

    /**
     * Only the value 2 has an effect here; null, 1 and any other value are ignored.
     */
    private fun onCpRefreshEvent(integer: Int?) {
        integer?.let {
            if (it == 2) {
                finish()
            }
        }
    }

    override fun initView() {
        // The book id passed in by the caller; row clicks compare each bank against it.
        val bookId = getInt(EXTRA_BOOK_ID)
        // 创建适配器
        val adapter = SentenceHotAdapter(getContext())
        adapter.setOnItemClickListener(object : RecyclerAdapter.ItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                val bean = adapter.getItem(position)
                // Tapping the bank whose id matches only posts 2, which finishes this activity
                // through onCpRefreshEvent. Any other bank needs confirmation in a dialog before
                // it is switched.
                if (bean.bookIdValue == bookId) {
                    LiveEventBus.get<Int>("cpRefresh").post(2)
                } else {
                    DialogBuilder.MessageDialogBuilder(adapter.getContext())
                        .setVisibility(R.id.tv_ui_title, View.GONE)
                        .setMessage(R.string.sentence_bank_switch_hint)
                        .setListener(object : DialogBuilder.MessageDialogListener {
                            override fun onConfirm(dialog: BaseDialog?) {
                                switchSentenceBank(bean.bookIdValue)
                            }
                        }).show()
                }
            }
        })

        // The reset button on each row asks for confirmation and then resets that row's bank,
        // whether or not it matches bookId.
        adapter.setOnChildClickListener(R.id.btn_sentence_reset, object : RecyclerAdapter.OnItemChildClickListener {
            override fun onItemChildClick(recyclerView: RecyclerView?, childView: View?, position: Int) {
                val bean = adapter.getItem(position)
                DialogBuilder.MessageDialogBuilder(adapter.getContext())
                    .setTitle(R.string.sentence_bank_reset_title_hint)
                    .setMessage(R.string.sentence_bank_reset_hint)
                    .setListener(object : DialogBuilder.MessageDialogListener {
                        override fun onConfirm(dialog: BaseDialog?) {
                            resetSentenceBank(bean.bookIdValue)
                        }
                    }).show()
            }
        })
        this.adapter = adapter
        recyclerView?.adapter = this.adapter

        smartRefreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // A pull-to-refresh restarts from the first page, so the success path replaces the
                // rows rather than appending.
                page = 1
                loadSentenceList()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Advances before the request so the callbacks see the page being loaded.
                page++
                loadSentenceList()
            }
        })
    }

    /**
     * Requests page `page` for the type id from the intent. For example, after two load-mores page
     * is 3, so a success appends page 3's items and an empty page 3 marks the list as having no
     * more data.
     */
    private fun loadSentenceList() {
        HttpClient.get(this)
            .api(SentenceBankHotApi().setPageCount(page).setTypeId(getInt(EXTRA_TYPE_ID).toString()))
            .request(object : HttpCallback<HttpData<ArrayList<GalbeNiaApi.SentenceBankBean>>>(this) {
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    // A failure on the first page shows the error state. Its retry shows loading
                    // again and repeats the request while page is still 1.
                    if (page == 1) {
                        smartRefreshLayout?.finishRefresh()
                        showErrorState(object : StatusLayout.OnRetryListener {
                            override fun onRetry(layout: StatusLayout) {
                                showLoading()
                                loadSentenceList()
                            }
                        })
                    } else {
                        // Undoes the increment so the next load-more asks for the same page: a
                        // failed page 3 leaves page at 2, and the next load-more requests 3 again.
                        page--
                        smartRefreshLayout?.finishLoadMore()
                    }
                }

                override fun onSucceed(result: HttpData<ArrayList<GalbeNiaApi.SentenceBankBean>>?) {
                    val beans = result?.data
                    if (page == 1) {
                        if (beans != null && beans.size != 0) {
                            // A non-empty first page clears any earlier no-more-data flag, so
                            // load-more works again after a refresh.
                            smartRefreshLayout?.resetNoMoreData()
                            adapter?.setData(beans)
                            clearStatus()
                        } else {
                            // An empty first page drops stale rows before showing the empty state.
                            adapter?.clearData()
                            showEmpty()
                        }
                        smartRefreshLayout?.finishRefresh()
                    } else {
                        smartRefreshLayout?.finishLoadMore()
                        // On later pages, a null or empty result adds nothing and calls setNoMoreData(true)
                        // instead.
                        if (beans != null && beans.size != 0) {
                            adapter?.addData(beans)
                        } else {
                            smartRefreshLayout?.setNoMoreData(true)
                        }
                    }
                }

                // These overrides have empty bodies and do not call super, so no superclass
                // onStart or onEnd code runs for list requests.
                override fun onStart(call: Call?) {}

                override fun onEnd(call: Call?) {}
            })
    }

    /**
     * On success this posts 1 and reloads from page 1 so the rows reflect the reset. The activity
     * stays open because it only finishes on 2.
     */
    private fun resetSentenceBank(bookId: Int) {
        HttpClient.post(this)
            .api(SentenceBankResetApi().setBookId(bookId.toString()))
            .request(object : HttpCallback<HttpData<Any>>(this) {
                override fun onSucceed(result: HttpData<Any>?) {
                    toast(R.string.operation_success)
                    LiveEventBus.get<Int>("cpRefresh").post(1)
                    page = 1
                    loadSentenceList()
                }
            })
    }

    /**
     * On success this posts 1 and closes the activity without reloading the list.
     */
    private fun switchSentenceBank(bookId: Int) {
        HttpClient.post(this)
            .api(SentenceBankSwitchApi().setBookId(bookId.toString()))
            .request(object : HttpCallback<HttpData<Any>>(this) {
                override fun onSucceed(result: HttpData<Any>?) {
                    toast(R.string.operation_success)
                    LiveEventBus.get<Int>("cpRefresh").post(1)
                    finish()
                }
            })
    }

}
