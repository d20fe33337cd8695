/*
 * Shows the user's sentence banks and a keyword search over them, swapping two RecyclerViews
 * inside one pull-to-refresh layout by visibility. loadRes fetches the bank list, records the
 * current bank id and the response, and fills the bank adapter. searchRes fetches results for
 * searchKeyword and searchPage into the search adapter. Tapping a search result opens a purchase
 * screen, or switches banks after a confirm dialog, and the outcome is posted on the "cpRefresh"
 * bus, which this fragment also listens to for reloading.
 */
package app.galbenia

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankSwitchApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaSearchApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.home.HomeActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.SentenceBankSelTwoActivity
import com.torrelia.miaoji.ui.home.resource.view.SentenceBankBuyActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import app.common.util.JsonHelper
import app.common.base.BaseDialog
import app.common.base.RecyclerAdapter
import com.torrelia.miaoji.http.HttpClient
import okhttp3.Call
import com.torrelia.miaoji.aop.SingleClick
import com.torrelia.miaoji.http.HttpCallback
import app.util.DebounceUtil
import app.common.base.BaseFragment
import sentence.SentenceBankAdapter
import app.common.dialog.MessageDialog

class GalbeNiaFragment : BaseFragment<HomeActivity>() {

    companion object {
        fun newInstance(): GalbeNiaFragment = GalbeNiaFragment()
    }

    /**
     * Each view is looked up once, on first access, so these must not be read before the layout
     * from getLayoutId is in place; a missing id gives null and the safe calls below then do
     * nothing.
     */
    private val et_cp_search: EditText? by lazy { findViewById(R.id.et_cp_search) }
    private val tv_search_cancel: TextView? by lazy { findViewById(R.id.tv_search_cancel) }
    private val srl_res: SmartRefreshLayout? by lazy { findViewById(R.id.srl_res) }
    private val rv_sentence_res: RecyclerView? by lazy { findViewById(R.id.rv_sentence_res) }
    private val rv_sentence_search: RecyclerView? by lazy { findViewById(R.id.rv_sentence_search) }

    private var resAdapter: SentenceBankAdapter? = null
    private var searchAdapter: SentenceBankAdapter.SearchAdapter? = null
    private var searchKeyword: String? = null

    /**
     * Stays 0 until a load returns a non-empty currentBookId; it is compared with tapped search
     * results to tell a re-select from a real switch.
     */
    private var currentBankId = 0
    /**
     * Kept so the "more" click can read the books of a row by adapter position, which only works
     * while its bookList is indexed like the list given to resAdapter.
     */
    private var resBean: GalbeNiaApi.Bean? = null

    override fun getLayoutId() = R.layout.sentence_res_fragment

    override fun initData() {
        // The bus observer is tied to the host activity's lifecycle, and any value other than 2
        // triggers a full reload.
        loadRes()
        // A switch of bank, here or elsewhere, changes the current one: reload as the plan tab does.
        getAttachActivity()?.let { LiveEventBus.get<Int>("cpRefresh").observe(it) { i: Int? -> if (i != 2) loadRes() } }
    }

    override fun initView() {
        resAdapter = SentenceBankAdapter(getAttachActivity()!!).apply {
            setOnChildClickListener(
                R.id.tv_sentence_bank_more,
                RecyclerAdapter.OnItemChildClickListener { recyclerView, view, position ->

                    if (getItem(position).sortType == 3) {
                        // Before the first successful load resBean is null, so the tap does
                        // nothing; afterwards the row's books travel to the next screen as a JSON
                        // string together with the current bank id and the row's type name.
                        resBean?.let {
                            SentenceBankSelTwoActivity.start(
                                getAttachActivity()!!,
                                currentBankId,
                                JsonHelper.getSingletonGson().toJson(it.bookList[position].books),
                                getItem(position).typeName
                            )
                        }
                    }
                }
            )
        }
        rv_sentence_res?.adapter = resAdapter
        searchAdapter =
            SentenceBankAdapter.SearchAdapter(getAttachActivity()!!, 1).apply {
                setOnItemClickListener(RecyclerAdapter.ItemClickListener { recyclerView: RecyclerView?, itemView: View?, position: Int ->
                    val item = getItem(position)
                    // An unbought book opens its purchase page. For an owned book, tapping the
                    // current bank posts 2, which this fragment's observer ignores, so no reload
                    // is made; any other owned bank goes through the confirm dialog.
                    if (item.state == 1) {//未购买
                        SentenceBankBuyActivity.start(context, item.bookIdValue)
                    } else {
                        if (item.bookIdValue == currentBankId) {
                            LiveEventBus.get<Int>("cpRefresh").post(2)
                        } else {
                            showSwitchBankDialog(item.bookIdValue)
                        }
                    }
                })
            }
        rv_sentence_search?.adapter = searchAdapter
        // The visible list decides what the gesture refreshes; a search refresh restarts from page
        // 1 with the last keyword.
        srl_res?.setOnRefreshListener {
            if (rv_sentence_res?.visibility == View.VISIBLE) {
                loadRes()
            } else {
                searchPage = 1
                searchRes()
            }
        }

        et_cp_search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Every non-empty edit sends a new search, so typing "abc" sends three requests.
                // Clearing the text empties the results but leaves the search list showing until
                // cancel is pressed.
                if (editable!!.length > 0) {
                    rv_sentence_search?.visibility = View.VISIBLE
                    rv_sentence_res?.visibility = View.INVISIBLE
                    tv_search_cancel?.text = getString(R.string.common_cancel)
                    srl_res?.setEnableLoadMore(true)
                    searchKeyword = editable.toString()
                    searchRes()
                } else {
                    srl_res?.setEnableLoadMore(false)
                    searchAdapter?.clearData()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        setOnClickListener(tv_search_cancel)
    }

    @SingleClick
    override fun onClick(view: View) {
        // The early return drops a second tap that comes too soon after the first, on top of the
        // @SingleClick handling.
        if (DebounceUtil.isFastClick()) return
        // One button toggles the mode: from the bank list it opens search and shows the keyboard;
        // from search it returns to the list, clears the text (which clears the results through
        // the watcher) and hides the keyboard.
        if (view.id == R.id.tv_search_cancel) {
            if (rv_sentence_res?.visibility == View.VISIBLE) {//搜索
                rv_sentence_res?.visibility = View.INVISIBLE
                rv_sentence_search?.visibility = View.VISIBLE
                tv_search_cancel?.setText(R.string.common_cancel)
                showKeyboard(et_cp_search)
            } else {
                rv_sentence_res?.visibility = View.VISIBLE
                rv_sentence_search?.visibility = View.INVISIBLE
                et_cp_search?.setText("")
                tv_search_cancel?.setText(R.string.search)
                hideKeyboard(getAttachActivity()?.currentFocus)
            }
        }
    }

    /**
     * bookId is the bank to switch to. The request is sent only after the dialog is
     * confirmed.
     */
    private fun showSwitchBankDialog(bookId: Int) {//切换词句库
        MessageDialog.MessageDialogBuilder(getAttachActivity()!!)
            .setVisibility(R.id.tv_ui_title, View.GONE)
            .setMessage(R.string.sentence_bank_switch_hint)
            .setListener(object : MessageDialog.MessageDialogListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    requestSwitchBank(bookId)
                }
            })
            .show()
    }

    private fun requestSwitchBank(bookId: Int) {
        HttpClient.post(this)
            .api(SentenceBankSwitchApi().setBookId(bookId.toString()))
            .request(object : HttpCallback<HttpData<Any?>>(this) {
                override fun onSucceed(result: HttpData<Any?>?) {
                    toast(R.string.operation_success)
                    // Posting 1 makes this fragment's observer reload, so the list shows the new
                    // current bank.
                    LiveEventBus.get<Int>("cpRefresh").post(1)
                }
            })
    }

    private var searchPage = 1

    private fun searchRes() {
        HttpClient.get(this)
            .api(
                GalbeNiaSearchApi().setPageCount(searchPage).setKeyWord(searchKeyword)
            )
            .request(object : HttpCallback<HttpData<GalbeNiaSearchApi.Bean>>(this) {
                override fun onStart(call: Call?) {

                }

                // Results replace whatever the search adapter held; a response without data leaves
                // the old results but still ends the refresh animation.
                override fun onSucceed(result: HttpData<GalbeNiaSearchApi.Bean>?) {
                    srl_res?.finishRefresh()
                    result?.let {
                        it.getData()?.let { bean ->
                            searchAdapter?.setData(bean.results)
                        }
                    }
                }

                // The refresh animation is stopped on failure as well, otherwise the header would
                // keep spinning.
                override fun onFail(e1: Exception?) {
                    super.onFail(e1)
                    srl_res?.finishRefresh()
                }

                override fun onEnd(call: Call?) {

                }
            })
    }

    private fun loadRes() {
        HttpClient.get(this)
            .api(GalbeNiaApi())
            .request(object : HttpCallback<HttpData<GalbeNiaApi.Bean>>(this) {
                override fun onStart(call: Call?) {

                }

                override fun onSucceed(result: HttpData<GalbeNiaApi.Bean>?) {
                    srl_res?.finishRefresh()
                    result?.let {
                        it.getData()?.let { bean ->
                            resBean = it.getData()
                            // Drops a leading entry whose sortType is 1: a list [A(sortType 1), B,
                            // C] is shown as [B, C]; only index 0 is checked, so such an entry
                            // elsewhere stays.
                            if (bean.bookList.size > 0 && bean.bookList[0].sortType == 1) {//去掉我们词句库
                                bean.bookList.removeAt(0)
                            }
                            // TextUtils.isEmpty is true for null as well as "", so both give 0;
                            // "15" gives 15.
                            currentBankId =
                                if (TextUtils.isEmpty(bean.currentBookId)) 0 else bean.currentBookId.toInt()
                            // The adapter gets the same id so it can mark the current bank among
                            // the rows.
                            resAdapter?.selectedId = if (TextUtils.isEmpty(bean.currentBookId)) 0 else bean.currentBookId.toInt()
                            resAdapter?.setData(bean.bookList)
                        }
                    }

                }

                // Failure leaves the previous list, current id and resBean unchanged.
                override fun onFail(e1: Exception?) {
                    super.onFail(e1)
                    srl_res?.finishRefresh()
                }


                override fun onEnd(call: Call?) {

                }
            })
    }
}
