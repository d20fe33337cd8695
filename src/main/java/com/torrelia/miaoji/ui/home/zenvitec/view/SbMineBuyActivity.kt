/*
 * Lists the sentence banks the user has bought and lets them switch their study book. The list is
 * fetched when the screen starts and handed to the adapter. Tapping an item compares its id with
 * the studyBookId extra. Tapping the current book posts 2 on "cpRefresh" and closes the screen.
 * Tapping another book asks for confirmation, sends the switch request and, on success, posts 1
 * and closes. An empty or failed load is shown in the status layout, and its retry loads again.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.common.ui.StatusViewHost

import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SbMineBuyApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankSwitchApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.widget.StatusLayout

import app.common.base.BaseDialog
import app.common.base.RecyclerAdapter

import com.torrelia.miaoji.http.HttpClient

import okhttp3.Call

import com.torrelia.miaoji.http.HttpCallback
import app.common.base.BaseActivity

import sentence.SentenceBankAdapter

import app.common.dialog.MessageDialog as DialogBuilder

class SbMineBuyActivity : BaseActivity(), StatusViewHost {
    private val statusView by lazy {
        findViewById<StatusLayout>(R.id.hl_sb_buy)
    }
    private val recyclerView by lazy {
        findViewById<RecyclerView>(R.id.rv_sb_buy)
    }
    private var adapter: SentenceBankAdapter.SentenceAdapter? = null
    companion object {
        /**
         * bookId is stored as a string but parsed with toInt on every tap, so it must hold a
         * numeric id. The new-task flag is added only when the caller is not an Activity, because
         * Android needs it to start an activity from such a context.
         */
        fun start(context: Context, bookId: String, bookName: String) {
            val intent = Intent(context, SbMineBuyActivity::class.java)
            intent.putExtra("studyBookId", bookId)
            intent.putExtra("studyBookName", bookName)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.sb_mine_buy_activity
    }

    override fun initData() {
        loadBooks()
    }

    override fun initView() {
        val sentenceAdapter = SentenceBankAdapter.SentenceAdapter(this, 3)
        sentenceAdapter.setOnItemClickListener(object : RecyclerAdapter.ItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                val id =
                    sentenceAdapter.getItem(position).id
                val studyBookId = getString("studyBookId")
                // Reads the extra back from the intent. The !! throws if the extra is missing, and
                // toInt throws if the value is not numeric.
                if (id == studyBookId!!.toInt()) {
                    LiveEventBus.get<Int>("cpRefresh").post(2)
                    finish()
                } else {
                    showSwitchDialog(
                        sentenceAdapter.getItem(position).id
                    )
                }

            }
        })
        adapter = sentenceAdapter
        recyclerView?.adapter = adapter

    }

    override fun getStatusLayout(): StatusLayout? {
        return statusView
    }

    private fun showSwitchDialog(id: Int) {
        // The dialog's title view is hidden, so only the message shows. Only confirm leads to the
        // switch request; dismissing does nothing.
        DialogBuilder.MessageDialogBuilder(getContext())
            .setVisibility(R.id.tv_ui_title, View.GONE)
            .setMessage(R.string.sentence_bank_switch_hint)
            .setListener(object : DialogBuilder.MessageDialogListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    switchSentenceBank(id)
                }
            })
            .show()
    }
    private fun switchSentenceBank(id: Int) {
        HttpClient.post(this)
            .api(
                SentenceBankSwitchApi().setBookId(id.toString())
            )
            .request(object : HttpCallback<HttpData<Any>>(this) {
                // The screen closes only after the server accepts the switch. On failure it stays
                // open with the list unchanged.
                override fun onSucceed(data: HttpData<Any>?) {
                    toast(R.string.operation_success)
                    LiveEventBus.get<Int>("cpRefresh").post(1)
                    finish()
                }
            })
    }
    private fun loadBooks() {
        HttpClient.get(this).api(SbMineBuyApi()).request(object : HttpCallback<HttpData<List<GalbeNiaApi.SentenceBankBean>>>(this) {
            override fun onStart(call: Call?) {
            }

            override fun onEnd(call: Call?) {

            }

            override fun onSucceed(data: HttpData<List<GalbeNiaApi.SentenceBankBean>>?) {
                // The status is cleared before the body is checked, so a null body or null list
                // leaves a blank list with no empty view.
                clearStatus()
                if (data == null) return;
                val items = data.getData() ?: return
                if (items.size > 0) {
                    // Every returned item gets price 1.0 and isBuy 1, replacing whatever the
                    // server sent, before the list reaches the adapter.
                    for (i in 0 until items.size) {
                        items[i].price = 1.0
                        items[i].isBuy = 1
                    }
                    // Relies on initView having created the adapter before the response arrives.
                    adapter!!.setData(items)
                } else {
                    showEmpty()
                }

            }

            override fun onFail(e: Exception?) {
                super.onFail(e)
                // Retry shows the loading view and calls loadBooks again, so each failure offers
                // another retry.
                showErrorState(object : StatusLayout.OnRetryListener {
                    override fun onRetry(layout: StatusLayout) {
                        showLoading()
                        loadBooks()
                    }
                })
            }

        })
    }
}
