/*
 * Shows a list of sentence banks handed in as a JSON string extra, and lets the user act on a
 * tapped bank. start packs the current book id, the JSON and a title into the Intent, and initView
 * parses that JSON with Gson into the adapter. A tap on an owned bank either posts 2 on the
 * "cpRefresh" LiveEventBus channel or asks to switch banks. A switch needs a confirmation dialog
 * and then a server request, and only when that request succeeds is 1 posted on the same channel.
 * A tap on a bank that is not owned opens the buy screen.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankSwitchApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.home.resource.view.SentenceBankBuyActivity
import app.common.dialog.MessageDialog as DialogBuilder
import com.torrelia.miaoji.http.HttpClient
import sentence.SentenceBankAdapter
import app.common.base.BaseDialog
import app.common.base.RecyclerAdapter

class SentenceBankSelTwoActivity : BaseActivity() {
    companion object {
        const val BANK_DATA_LIST_KEY = "sentence_bank_data_list"
        const val BANK_DATA_TITLE_KEY = "sentence_bank_data_title"
        
        /**
         * bankDataStr must be a JSON array of SentenceBankBean, because initView parses it with
         * that exact type. bookId is the currently selected bank that tapped items are compared
         * against.
         */
        fun start(context: Context, bookId: Int, bankDataStr:String, title:String) {
            context.startActivity(Intent(context, SentenceBankSelTwoActivity::class.java).apply{
                putExtra("studyBookId",bookId) //如果当前选择题库id和listDataStr中的不一致，则切换题库
                putExtra(BANK_DATA_LIST_KEY, bankDataStr)
                putExtra(BANK_DATA_TITLE_KEY, title)
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity, for example an application context.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            })
        }
    }
    private var adapter:SentenceBankAdapter.SentenceAdapter? = null
    private val recyclerViewLazy by lazy { findViewById<RecyclerView>(R.id.rv_sentence_bank_more) }
    private val titleViewLazy by lazy { findViewById<TextView>(R.id.tv_sentence_bank_title) }
    override fun getLayoutId(): Int = R.layout.sentence_bank_sel_two_activity
    override fun initData() {
        setTitle(getString(BANK_DATA_TITLE_KEY))
        // The same title is set both as the window title and in the layout's own title TextView.
        getTitleView()?.setText(getString(BANK_DATA_TITLE_KEY))
    }
    override fun initView() {
        val curBookId = getInt("studyBookId")
        val sentenceAdapter = SentenceBankAdapter.SentenceAdapter(context, 3)
        sentenceAdapter.setOnItemClickListener(object : RecyclerAdapter.ItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                // An isBuy of 1 or 2 counts as owned, and any other value opens the buy screen.
                // For example, isBuy=2 with bookIdValue equal to curBookId posts 2, while isBuy=2
                // with a different id shows the switch dialog.
                if (sentenceAdapter.getItem(position).isBuy==1||sentenceAdapter.getItem(position).isBuy==2){
                    if (sentenceAdapter.getItem(position).bookIdValue==curBookId){
                        // Posting here needs no server call. A successful switch posts 1 instead,
                        // so receivers can tell the two cases apart.
                        LiveEventBus.get<Int>("cpRefresh").post(2)
                    }else{
                        showSwitchDialog(sentenceAdapter.getItem(position).bookIdValue)
                    }
                }else{
                    SentenceBankBuyActivity.start(sentenceAdapter.context, sentenceAdapter.getItem(position).bookIdValue)
                }
            }
        })
        adapter = sentenceAdapter

        getRecyclerView()?.adapter = adapter
        val listDataStr = getString(BANK_DATA_LIST_KEY)
        // Elements are typed as nullable, so the adapter may receive null entries if the JSON
        // contains them.
        val list = Gson().fromJson<ArrayList<GalbeNiaApi.SentenceBankBean?>>(listDataStr, object : TypeToken<ArrayList<GalbeNiaApi.SentenceBankBean?>?>() {}.getType())
        adapter?.setData(list)
    }

    private fun showSwitchDialog(bookId: Int) {
        // The dialog title is hidden, so only the switch hint message is shown.
        DialogBuilder.MessageDialogBuilder(this).setVisibility(R.id.tv_ui_title, View.GONE)
                .setMessage(R.string.sentence_bank_switch_hint)
                .setListener(object : DialogBuilder.MessageDialogListener{
                    override fun onConfirm(dialog: BaseDialog?) {
                        switchSentenceBank(bookId)
                    }
                    // Cancelling only runs the default listener behaviour, and no switch happens.
                    override fun onCancel(dialog: BaseDialog?) {
                        super.onCancel(dialog)
                    }
                }).show()
    }

    private fun switchSentenceBank(bookId: Int) {
        // No onFail is overridden, so a failed switch shows no toast and posts nothing.
        HttpClient.post(this)
                .api(SentenceBankSwitchApi().setBookId(bookId.toString()))
                .request(object : HttpCallback<HttpData<Any?>>(this) {
                    override fun onSucceed(data: HttpData<Any?>?) {
                        showToastRes(R.string.operation_success)
                        LiveEventBus.get<Int>("cpRefresh").post(1)
                    }
                })
    }

    /**
     * These accessors are backed by lazy delegates, so findViewById runs on first access and the
     * result is cached afterwards.
     */
    fun getRecyclerView(): RecyclerView? = recyclerViewLazy
    fun getTitleView(): TextView? = titleViewLazy
}
