/*
 * Shows the user's sentence banks in a paged, pull-to-refresh list whose header row opens bank
 * creation, and lets the user switch, reset, edit, delete, remove or view a bank. loadData fetches
 * the page held in mPage: page 1 replaces the adapter contents and sets the status view, while
 * later pages are appended or mark the end of data. Item taps, long presses and the reset button
 * go to small nested listener classes that hold the adapter and activity, show a dialog, then call
 * back into switchBank, resetBank or deleteBank. These actions post Int codes on the "cpRefresh"
 * LiveEventBus channel, which this activity also observes: 2 closes it and any other value reloads
 * from page 1.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import app.common.ui.StatusViewHost
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpCallback
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lib.widget.layout.WrapRecyclerView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankDeleteApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankMineApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankResetApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankSwitchApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi.SentenceBankBean
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import app.common.base.BaseDialog
import app.common.base.RecyclerAdapter
import app.common.dialog.ListDialog
import app.common.dialog.MessageDialog
import com.torrelia.miaoji.http.HttpClient
import app.common.util.JsonHelper
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import okhttp3.Call
import com.scwang.smart.refresh.layout.api.RefreshLayout
import sentence.SentenceHotAdapter

/**
 * 首页-我的句库
 * */
class SentenceMineActivity : BaseActivity(), StatusViewHost {

    companion object {
        /**
         * Adds FLAG_ACTIVITY_NEW_TASK only when the caller is not an Activity, since Android
         * requires that flag to start an activity from a non-activity context such as an
         * application context.
         */
        fun start(context: Context, sentenceBookId: Int) {
            val intent = Intent(context, SentenceMineActivity::class.java)
            intent.putExtra("sentenceBookId", sentenceBookId)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Handed to the StatusViewHost interface through getStatusLayout, so the loading, empty and
     * error states appear in this layout.
     */
    private val hlSentenceHotHint: StatusLayout? by lazy { findViewById(R.id.hl_sentence_hot_hint) }

    override fun getStatusLayout(): StatusLayout? = hlSentenceHotHint

    private val srlSentenceHot : SmartRefreshLayout? by lazy { findViewById(R.id.srl_sentence_hot) }
    private val rvSentenceHot : WrapRecyclerView? by lazy { findViewById(R.id.rv_sentence_hot) }
    private var adapter : SentenceHotAdapter? = null
    /**
     * One-based page number sent with SentenceBankMineApi. A refresh resets it to 1, load-more
     * increments it, and a failed later page steps it back, so it always names the last page
     * requested.
     */
    private var mPage : Int = 1

    override fun getLayoutId(): Int {
        return R.layout.sentence_hot_activity
    }

    override fun initView() {
        setTitle("我的句库")
        showLoading()
        loadData()

        // The observer is bound to this activity's lifecycle. A value of 2, posted by
        // BankClickListener when the tapped bank is already the current one, closes the screen.
        // Any other value, including null, 0 from deleteBank and 1 from switchBank or resetBank,
        // restarts at page 1 and reloads.
        LiveEventBus
            .get<Int>("cpRefresh")
            .observe(this) { whatRefresh ->
                if (whatRefresh != null && whatRefresh == 2) {
                    finish()
                } else {
                    mPage = 1
                    loadData()
                }
            }
    }

    override fun initData() {
        // The current bank id from the start extra. BankClickListener and BankLongClickListener
        // receive it so they can tell the current bank apart from the others.
        val id = getInt("sentenceBookId")
        adapter = SentenceHotAdapter( context)
        adapter!!.setOnItemClickListener(BankClickListener(adapter!!, id, this))
        adapter!!.setOnChildClickListener(
            R.id.btn_sentence_reset,
            ResetClickListener(adapter!!, this)
        )
        adapter!!.setOnItemLongClickListener(BankLongClickListener(adapter!!, this, id))

        rvSentenceHot?.setAdapter(adapter)

        //创建新句库
        val header: View = rvSentenceHot!!.addHeaderView(R.layout.sentence_hot_item)
        header.findViewById<View>(R.id.tv_sentence_current_count).setVisibility(View.GONE)
        header.findViewById<View>(R.id.tv_sentence_total).setVisibility(View.GONE)
        header.findViewById<View>(R.id.btn_sentence_reset).setVisibility(View.GONE)
        (header.findViewById<View>(R.id.tv_sentence_name) as AppCompatTextView).setText("创建新的句库")
        (header.findViewById<View>(R.id.iv_sentence_cover) as AppCompatImageView)
            .setImageResource(R.drawable.btn_upload_image)
        header.setOnClickListener {
            onCreateBankClick()
        }

        srlSentenceHot?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                mPage = 1
                loadData()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                mPage++
                loadData()
            }
        })
    }

    private fun onCreateBankClick() {
        SentenceBankCreateActivity.start(
            this,
            true,
            "",
            object : SentenceBankCreateActivity.CreateListener {
                // The created bank data is not read here. The whole list is reloaded from page 1
                // instead.
                override fun onCreated(isEdit: Boolean, data: String) {
                    showLoading()
                    mPage = 1
                    loadData()
                }
            })
    }

    fun loadData() {
        HttpClient.get(this).api(
            SentenceBankMineApi()
                .setPageCount(mPage)
        ).request(
            object : HttpCallback<HttpData<ArrayList<SentenceBankBean>>>(this) {
                override fun onStart(call : Call?) {

                }

                override fun onEnd(call : Call?) {

                }

                override fun onSucceed(data: HttpData<ArrayList<SentenceBankBean>>?) {
                    val list: ArrayList<SentenceBankBean>? = data?.getData()

                    // On page 1 the list is replaced. resetNoMoreData runs only when data came
                    // back, which re-enables load-more after an earlier end of data. The empty
                    // view is chosen from the adapter count after the update, so an empty first
                    // page clears the list and shows the empty state.
                    if (mPage == 1) {
                        if (list == null || list.size == 0) {
                            adapter?.clearData()
                        } else {
                            srlSentenceHot?.resetNoMoreData()
                            adapter?.setData(list)
                        }

                        if (adapter?.getCount() == 0) showEmpty() else clearStatus()
                        srlSentenceHot?.finishRefresh()
                    } else {
                        // Load-more is finished before the result is checked. An empty later page
                        // sets no-more-data and leaves mPage pointing at that empty page; for
                        // example, if page 3 is empty, mPage stays 3 until the next refresh resets
                        // it to 1.
                        srlSentenceHot?.finishLoadMore()
                        if (list == null || list.size == 0) {
                            srlSentenceHot?.setNoMoreData(true)
                        } else {
                            adapter?.addData(list)
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    // A failed first page replaces the list with the error state and a retry
                    // action. A failed later page steps mPage back, so a failure on page 3 returns
                    // mPage to 2 and the next load-more asks for page 3 again.
                    if (mPage == 1) {
                        srlSentenceHot?.finishRefresh()
                        showErrorState(RetryListener(this@SentenceMineActivity))
                    } else {
                        srlSentenceHot?.finishLoadMore()
                        mPage--
                    }
                }
            }
        )
    }

    /**
     * position is the adapter index captured when the long-press menu opened. On success the row
     * is removed locally. The posted 0 also reaches this activity's own observer, which then
     * reloads from page 1.
     */
    fun deleteBank(bookId: Int, position: Int) {
        HttpClient.post(this).api(
            SentenceBankDeleteApi()
                .setBookId(bookId)
        ).request(
            object : HttpCallback<HttpData<Any?>>(this) {
                override fun onSucceed(data: HttpData<Any?>?) {
                    toast(R.string.operation_success)
                    adapter?.removeItem(position)
                    LiveEventBus
                        .get<Int>("cpRefresh")
                        .post(0) //0删除成功
                }
            }
        )
    }

    /**
     * Switching changes nothing in the list. The screen just posts 1 and closes, leaving other
     * observers of "cpRefresh" to react.
     */
    fun switchBank(bookId: Int) {
        HttpClient.post(this).api(
            SentenceBankSwitchApi()
                .setBookId(bookId.toString())
        ).request(
            object : HttpCallback<HttpData<Any?>>(this) {
                override fun onSucceed(data: HttpData<Any?>?) {
                    toast(R.string.operation_success)
                    LiveEventBus
                        .get<Int>("cpRefresh")
                        .post(1)
                    finish()
                }
            }
        )
    }

    /**
     * After a successful reset it posts 1 and starts again at page 1 so the list shows the
     * server's updated state.
     */
    fun resetBank(bookId: Int) {
        HttpClient.post(this).api(
            SentenceBankResetApi()
                .setBookId(bookId.toString())
        ).request(
            object : HttpCallback<HttpData<Any?>>(this) {
                override fun onSucceed(data: HttpData<Any?>?) {
                    toast(R.string.operation_success)
                    LiveEventBus
                        .get<Int>("cpRefresh")
                        .post(1) //1重置成功
                    mPage = 1
                    loadData()
                }
            }
        )
    }

    /**
     * A tap on the bank whose bookIdValue equals the current id posts 2, which closes this screen
     * through the observer in initView. A tap on any other bank opens an untitled confirmation
     * dialog, and confirming it calls switchBank for that bank.
     */
    class BankClickListener(
        private val adapter: SentenceHotAdapter,
        private val bookId: Int,
        private val activity: SentenceMineActivity
    ) : RecyclerAdapter.ItemClickListener {

        override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
            val bean = adapter.getItem(position)
            if (bean.bookIdValue == bookId) {
                LiveEventBus
                    .get<Int>("cpRefresh")
                    .post(2)
            } else {
                MessageDialog.MessageDialogBuilder(adapter.getContext())
                    .setVisibility(R.id.tv_ui_title, View.GONE)
                    .setMessage(R.string.sentence_bank_switch_hint)
                    .setListener(SwitchConfirmListener(activity, bean))
                    .show()
            }
        }
    }

    class BankLongClickListener(
        private val adapter: SentenceHotAdapter,
        private val activity: SentenceMineActivity,
        private val currentBookId: Int
    ) : RecyclerAdapter.OnItemLongClickListener {

        override fun onItemLongClick(
            recyclerView: RecyclerView?,
            itemView: View?,
            position: Int
        ): Boolean {
            val bean = adapter.getItem(position)
            val optionList: MutableList<String> = ArrayList<String>()
            // Builds the menu from isSystem. A bank with isSystem 0 gets three entries: edit,
            // delete and view content. Any other value gets two: remove and view content.
            // BankMenuListener dispatches on these exact strings, so the text in both places must
            // match.
            if (bean.isSystem == 0) optionList.add("编辑句库")
            optionList.add(if (bean.isSystem == 0) "删除句库" else "移出句库")
            optionList.add("查看内容")
            ListDialog.Builder(activity)
                .setGravity(Gravity.CENTER)
                .setWidth(activity.dpToPx(adapter.getContext(), 200f))
                .setItems(optionList)
                .setListener(BankMenuListener(activity, bean, adapter, currentBookId, position))
                .show()
            return true
        }
    }

    /**
     * Bound to the btn_sentence_reset child view of each row. Confirming the dialog calls
     * resetBank with that row's bookIdValue.
     */
    class ResetClickListener(
        private val adapter: SentenceHotAdapter,
        private val activity: SentenceMineActivity
    ) : RecyclerAdapter.OnItemChildClickListener {

        override fun onItemChildClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
            val bean = adapter.getItem(position)
            MessageDialog.MessageDialogBuilder(adapter.getContext())
                .setTitle(R.string.sentence_bank_reset_title_hint)
                .setMessage(R.string.sentence_bank_reset_hint)
                .setListener(ResetConfirmListener(activity, bean))
                .show()
        }
    }

    /**
     * Keeps the bean chosen when the dialog was built and passes its bookIdValue to switchBank on
     * confirm.
     */
    class SwitchConfirmListener(
        private val activity: SentenceMineActivity,
        private val bean: SentenceBankBean
    ) : MessageDialog.MessageDialogListener {

        override fun onConfirm(dialog : BaseDialog?) {
            activity.switchBank(bean.bookIdValue)
        }
    }

    class ResetConfirmListener(
        private val activity: SentenceMineActivity,
        private val bean: SentenceBankBean
    ) : MessageDialog.MessageDialogListener {

        override fun onConfirm(dialog : BaseDialog?) {
            activity.resetBank(bean.bookIdValue)
        }
    }

    /**
     * Set up only in loadData's first-page failure path. It shows the loading state and requests
     * the page held in mPage again.
     */
    class RetryListener(private val activity: SentenceMineActivity) : StatusLayout.OnRetryListener {

        override fun onRetry(layout: StatusLayout) {
            activity.showLoading()
            activity.loadData()
        }
    }

    class BankMenuListener(
        private val activity: SentenceMineActivity,
        private val bean: SentenceBankBean,
        private val adapter: SentenceHotAdapter,
        private val currentBookId: Int,
        private val itemPosition: Int
    ) : ListDialog.OnListener<String> {

        override fun onItemSelected(dialog : BaseDialog?, position: Int, data: String) {
            // "移出句库" calls deleteBank straight away, while "删除句库" first asks for confirmation in a
            // warning-style dialog. Both end in the same delete request. Any other string is
            // ignored.
            when (data) {
                "移出句库" -> activity.deleteBank(bean.bookIdValue, itemPosition)
                "编辑句库" -> SentenceBankCreateActivity.start(
                    activity,
                    false,
                    JsonHelper.getSingletonGson().toJson(bean),
                    EditBankListener(bean, activity, itemPosition)
                )

                "删除句库" -> MessageDialog.MessageDialogBuilder(adapter.getContext())
                    .setWarningStyle()
                    .setMessage("您确定要删除该句库？删除后将无法恢复，请谨慎操作！")
                    .setListener(
                        DeleteConfirmListener(
                            activity,
                            bean,
                            itemPosition
                        )
                    )
                    .show()

                "查看内容" -> SentenceItemActivity.start(
                    adapter.getContext(),
                    bean.bookIdValue,
                    bean.name,
                    bean.isSystem == 0,
                    currentBookId
                )
                else -> {}
            }
        }
    }

    class EditBankListener(
        private val bean: SentenceBankBean,
        private val activity: SentenceMineActivity,
        private val position: Int
    ) : SentenceBankCreateActivity.CreateListener {

        /**
         * Parses the returned JSON back into a bean. Only when its bookIdValue matches the edited
         * bank are name, img and introduce copied onto the original bean, which is then written
         * back at the stored position. All other fields are kept as they were.
         */
        override fun onCreated(isEdit: Boolean, data: String) {
            val updatedBean = JsonHelper.getSingletonGson().fromJson(data,
                SentenceBankBean::class.java
            )
            if (updatedBean.bookIdValue == bean.bookIdValue) {
                bean.name = updatedBean.name
                bean.img = updatedBean.img
                bean.introduce = updatedBean.introduce
                activity.adapter!!.setItem(position, bean)
            }
        }
    }

    class DeleteConfirmListener(
        private val activity: SentenceMineActivity,
        private val bean: SentenceBankBean,
        private val position: Int
    ) : MessageDialog.MessageDialogListener {

        override fun onConfirm(dialog : BaseDialog?) {
            activity.deleteBank(bean.bookIdValue, position)
        }
    }
}
