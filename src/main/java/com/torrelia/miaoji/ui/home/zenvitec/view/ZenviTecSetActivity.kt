/*
 * Edits the learning settings of one book (daily counts, two orders, interval lists and
 * percentages). On start it fetches the settings for the id passed in the launch Intent and fills
 * the form. From there the user can switch book, pick orders, open hint dialogs or reload. Saving
 * checks the fields in a fixed order and stops at the first failure with a toast; otherwise it
 * posts every value together with the current bookId, learningOrder and insertOrder. Those three
 * fields are shared state: loadSettings and the pickers write them, and onRightClick reads them. A
 * successful save posts on the "cpRefresh" channel and then closes the screen.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.hjq.bar.TitleBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.CpSetRuleApi
import com.torrelia.miaoji.http.api.zenvitec.CpSettingApi
import com.torrelia.miaoji.http.model.HttpData
import app.common.ui.AnimStyle
import app.common.base.BaseActivity
import com.torrelia.miaoji.aop.SingleClick
import app.common.dialog.MessageDialog as DialogBuilder
import app.common.dialog.ListDialog
import app.common.dialog.ListDialog.OnListener
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import app.util.DebounceUtil
import app.common.base.BaseDialog

/**
 * The screen's inputs, labels and hint icons are looked up lazily, so each findViewById runs on
 * first use, after the layout from getLayoutId has been set.
 */
class ZenviTecSetActivity : BaseActivity() {
    private val sentenceTitleText by lazy{
        findViewById<AppCompatTextView>(R.id.tv_cp_set_sentence_title)
    }
    private val sentenceSwitch by lazy{
        findViewById<View>(R.id.tv_cp_set_sentence_switch)
    }
    private val neologismCountInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_neologism_count)
    }
    private val neologismHint by lazy{
        findViewById<AppCompatImageView>(R.id.iv_cp_set_neologism_hint)
    }
    private val reviewCountInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_review_count)
    }
    private val learningOrderText by lazy{
        findViewById<AppCompatTextView>(R.id.tv_cp_set_learning_order)
    }
    private val learningOrderSwitch by lazy{
        findViewById<View>(R.id.btn_cp_set_learning_order_switch)
    }
    private val insertOrderText by lazy{
        findViewById<AppCompatTextView>(R.id.tv_cp_set_insert_order)
    }
    private val insertOrderSwitch by lazy{
        findViewById<View>(R.id.btn_cp_set_insert_order_switch)
    }
    private val insertHint by lazy{
        findViewById<AppCompatImageView>(R.id.iv_cp_set_insert_hint)
    }
    private val learningIntervalInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_learning_interval)
    }
    private val endIntervalInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_end_interval)
    }
    private val simpleIntervalInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_simple_interval)
    }
    private val simpleIntervalHint by lazy{
        findViewById<AppCompatImageView>(R.id.iv_cp_set_simple_interval_hint)
    }
    private val initialDifficultyInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_initial_difficulty)
    }
    private val initialDifficultyHint by lazy{
        findViewById<AppCompatImageView>(R.id.iv_cp_set_initial_difficulty_hint)
    }
    private val reviewIntervalInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_review_interval)
    }
    private val reviewSimpleRewardInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_review_simple_reward)
    }
    private val reviewIntervalFactorInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_review_interval_factor)
    }
    private val reviewIntervalFactorHint by lazy{
        findViewById<AppCompatImageView>(R.id.iv_cp_set_review_interval_factor_hint)
    }
    private val redoIntervalInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_redo_interval)
    }
    private val redoNewIntervalInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_redo_new_interval)
    }
    private val redoNewIntervalHint by lazy{
        findViewById<AppCompatImageView>(R.id.iv_cp_set_redo_new_interval_hint)
    }
    private val redoMinIntervalInput by lazy{
        findViewById<AppCompatEditText>(R.id.tv_cp_set_redo_min_interval)
    }
    /**
     * Id of the book whose settings are shown and saved. It is compared as a string, so the book
     * picker's numeric ids are converted with toString() before comparing.
     */
    private var bookId: String? = null
    /**
     * Picker entries from the last successful load, with an all-books entry prepended. It stays
     * null if no load has succeeded or the response has no list, and the book picker then does
     * nothing.
     */
    var userBookList: MutableList<CpSetRuleApi.UserBookListBean>? = null
    /**
     * Order code sent on save: 1, 2 or 3 as mapped in formatLearningOrder. It stays 0 until a load
     * or a pick sets it.
     */
    private var learningOrder = 0
    /**
     * Order code sent on save: 1 or 2 as mapped in formatInsertOrder. It is 0 until set, just like
     * learningOrder.
     */
    private var insertOrder = 0

    override fun getLayoutId(): Int {
        return R.layout.clever_plan_set_activity
    }

    override fun initView() {
        // Keeps the review count at ten times the new-word count while typing: "12" sets the
        // review field to "120", and clearing the field clears it. This matches the save check
        // that the review count is at least ten times the new-word count.
        neologismCountInput!!.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()){
                    reviewCountInput!!.setText(""+s.toString().toInt()*10)
                } else {
                    reviewCountInput!!.setText("")
                }
            }
        })

        // One onClick handles every registered view. The reset button is found by id here rather
        // than through a lazy field.
        setOnClickListener(sentenceTitleText, learningOrderText, insertOrderText, findViewById(R.id.btn_cp_reset), neologismHint,insertHint,simpleIntervalHint,initialDifficultyHint,reviewIntervalFactorHint,redoNewIntervalHint)
    }

    override fun initData() {
        // Reads the name and id under the same keys that start() puts into the Intent.
        val cpSetName = getString(EXTRA_SET_NAME)
        bookId = getString(EXTRA_SET_ID)
        loadSettings(bookId, cpSetName)
    }

    /**
     * Fetches the settings for cpSetId and fills every input from the response. It is used for the
     * first load, for book switches and for reset. Nothing changes on screen when data or
     * data.data is null.
     */
    private fun loadSettings(cpSetId: String?, cpSetName: String?) {
        // bookId takes cpSetId only once its settings are shown, so a failed load keeps the shown id.
        HttpClient.get(this)
            .api(CpSetRuleApi().setBookId(cpSetId))
            .request(object : HttpCallback<HttpData<CpSettingApi?>?>(this) {
                override fun onSucceed(data: HttpData<CpSettingApi?>?) {
                    if (data != null) {
                        val setting = data.data
                        if (setting != null) {
                            // Builds a new list on each load, so the all-books entry is prepended
                            // exactly once per response rather than piling up across reloads.
                            userBookList = setting.getUserBookList()?.toMutableList()
                            userBookList?.add(0, CpSetRuleApi.UserBookListBean("所有句库",0))
                            bookId = cpSetId
                            // "0" is the id of the "all libraries" entry
                            if ("0" == bookId) {
                                findViewById<View>(R.id.tv_cp_set_insert_title)?.visibility = View.GONE
                                findViewById<View>(R.id.fl_cp_set_insert_order_body)?.visibility = View.GONE
                            } else {
                                findViewById<View>(R.id.tv_cp_set_insert_title)?.visibility = View.VISIBLE
                                findViewById<View>(R.id.fl_cp_set_insert_order_body)?.visibility = View.VISIBLE
                            }
                            sentenceTitleText?.text = cpSetName
                            neologismCountInput!!.setText("" + setting.getNewWordCount())
                            reviewCountInput!!.setText("" + setting.getReviewWordCount())
                            // formatLearningOrder and formatInsertOrder also store the received
                            // code in learningOrder and insertOrder. Loading therefore sets the
                            // values a later save will send, even when nothing is picked.
                            learningOrderText!!.text = "" + setting.getLearnSort()?.let { formatLearningOrder(it) }
                            insertOrderText!!.text = "" + setting.getCollectSentenceSort()?.let { formatInsertOrder(it) }
                            learningIntervalInput!!.setText("" + setting.getLearnInterval())
                            endIntervalInput!!.setText("" + setting.getNewWordFinInterval())
                            simpleIntervalInput!!.setText("" + setting.getNewWordSimpleInterval())
                            initialDifficultyInput!!.setText("" + setting.getNewWordDifficult())
                            reviewIntervalInput!!.setText("" + setting.getReviewMaxInterval())
                            reviewSimpleRewardInput!!.setText("" + setting.getReviewReward())
                            reviewIntervalFactorInput!!.setText("" + setting.getReviewInterval())
                            redoIntervalInput!!.setText("" + setting.getRepeatInterval())
                            redoNewIntervalInput!!.setText("" + setting.getRepeatNewInterval())
                            redoMinIntervalInput!!.setText("" + setting.getRepeatMinInterval())
                        }
                    }
                }
            })
    }

    /**
     * Maps an order code to its label and records the code in learningOrder as a side effect. An
     * unknown code gives an empty label but is still stored.
     */
    private fun formatLearningOrder(order: Int): String {
        learningOrder = order
        return when (order) {
            1 -> {
                "先学习新词再复习"
            }
            2 -> {
                "先复习再学习新词"
            }
            3 -> {
                "混合学习"
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Same pattern as formatLearningOrder for the insert order: codes 1 and 2 have labels,
     * anything else gives an empty label and the code is still kept in insertOrder.
     */
    private fun formatInsertOrder(order: Int): String {
        insertOrder = order
        return when (order) {
            1 -> {
                "添加顺序"
            }
            2 -> {
                "随机顺序"
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Save action from the title bar's right button. It reads every input as raw text, validates
     * it, and posts the settings.
     */
    override fun onRightClick(titleBar: TitleBar?) {
        val count = neologismCountInput!!.text.toString()
        val countReview = reviewCountInput!!.text.toString()
        val intervalNew = learningIntervalInput!!.text.toString()
        val intervalNewEnd = endIntervalInput!!.text.toString()
        val intervalNewSimple = simpleIntervalInput!!.text.toString()
        val difficultyNewSimple = initialDifficultyInput!!.text.toString()
        val intervalNewReview = reviewIntervalInput!!.text.toString()
        val weightNewReviewSimple = reviewSimpleRewardInput!!.text.toString()
        val intervalFactorNewReview = reviewIntervalFactorInput!!.text.toString()
        val intervalReset = redoIntervalInput!!.text.toString()
        val intervalResetMax = redoNewIntervalInput!!.text.toString()
        val intervalResetMin = redoMinIntervalInput!!.text.toString()

        // Branches are tried top to bottom and the first match toasts and returns. Later checks
        // can parse fields that earlier branches already required to be non-empty: for example,
        // the check on the last interval runs only after the interval list and the end interval
        // have passed.
        when {
            count.isEmpty() || count.toInt() > 50 -> {
                toast("请输入每日新词数量，最大50")
                return
            }
            // The review count must be at most 500 and at least ten times the new-word count. With
            // 20 new words it must be 200 to 500. With the maximum of 50 new words, only 500
            // passes.
            countReview.isEmpty() || countReview.toInt() > 500 || countReview.toInt() < count.toInt()*10 -> {
                toast("请输入每日复习数量，最大500,最小为新词的10倍")
                return
            }
            // The comma-separated interval list must be non-empty, with no empty items and at most
            // 10 items. "1,10,60" passes with three items; "1,,60", ",1" and "1," fail.
            intervalNew.isEmpty() || intervalNew.contains(",,") || intervalNew.startsWith(",") || intervalNew.endsWith(",") || intervalNew.split(",").toTypedArray().size > 10 -> {
                toast("请正确输入新词学习间隔 最多十个")
                return
            }
            // Each item of the interval list may be at most 999. "5,1000" fails on its second
            // item.
            intervalNew.split(",").toTypedArray().map { it.toInt() }.any { it > 999 } -> {
                toast("新词学习间隔最大不得超过999")
                return
            }
            intervalNewEnd.isEmpty() -> {
                toast("请输入新词毕业间隔")
                return
            }
            // The end interval is multiplied by 24*60 = 1440 before it is compared with the last
            // item of the interval list. With an end interval of 1, "1,10,1440" passes and
            // "1,10,1500" fails.
            intervalNew.split(",").toTypedArray().last().toInt() > intervalNewEnd.toInt() * 24 * 60 -> {
                toast("毕业间隔不得低于新词间隔的最后一个词的时长")
                return
            }
            intervalNewSimple.isEmpty() -> {
                toast("请输入新词简单间隔")
                return
            }
            // The simple interval must be greater than or equal to the end interval: end 3 with
            // simple 2 fails, and end 3 with simple 3 passes.
            intervalNewEnd.toInt() > intervalNewSimple.toInt() -> {
                toast("新词简单间隔不得低于新词毕业间隔")
                return
            }
            // Only the lower bound of 100 is checked here: 99 fails and 250 passes.
            difficultyNewSimple.isEmpty() || difficultyNewSimple.toInt() < 100 -> {
                toast("请输入新词初始难度（100%-999%）")
                return
            }
            // Any value up to 36500 passes this branch; only a larger value or an empty field is
            // rejected.
            intervalNewReview.isEmpty() || intervalNewReview.toInt() > 36500 -> {
                toast("复习最大时间间隔(1-36500天)")
                return
            }
            weightNewReviewSimple.isEmpty() || weightNewReviewSimple.toInt() < 100 -> {
                toast("请输入复习简单奖励（100%-999%）")
                return
            }
            intervalFactorNewReview.isEmpty() || intervalFactorNewReview.toInt() < 100 -> {
                toast("请输入复习时间间隔因子（100%-999%）")
                return
            }
            // Same list-shape rules as the new-word interval list, at most 10 items and no empty
            // items. There is no per-item maximum for this list.
            intervalReset.isEmpty() || intervalReset.contains(",,") || intervalReset.startsWith(",") || intervalReset.endsWith(",") || intervalReset.split(",").toTypedArray().size > 10 -> {
                toast("请输入重来间隔步伐 最多十个")
                return
            }
            // Passes when the value is 100 or less, so 100 passes and 101 fails.
            intervalResetMax.isEmpty() ||intervalResetMax.toInt() > 100 -> {
                toast("请输入重来新的间隔（0%-100%）")
                return
            }
            intervalResetMin.isEmpty() -> {
                toast("请输入重来最小间隔")
                return
            }

        }

        // The interval lists are sent as the typed strings, and the other inputs are sent as
        // parsed integers. The book id and both order codes come from the fields rather than from
        // the inputs.
        HttpClient.post(this)
            .api(CpSettingApi()
                .setBookId(bookId)
                .setNewWordCount(count.toInt())
                .setReviewWordCount(countReview.toInt())
                .setLearnSort(learningOrder)
                .setCollectSentenceSort(insertOrder)
                .setLearnInterval(intervalNew)
                .setNewWordFinInterval(intervalNewEnd.toInt())
                .setNewWordSimpleInterval(intervalNewSimple.toInt())
                .setNewWordDifficult(difficultyNewSimple.toInt())
                .setReviewMaxInterval(intervalNewReview.toInt())
                .setReviewReward(weightNewReviewSimple.toInt())
                .setReviewInterval(intervalFactorNewReview.toInt())
                .setRepeatInterval(intervalReset)
                .setRepeatNewInterval(intervalResetMax.toInt())
                .setRepeatMinInterval(intervalResetMin.toInt())
            )
            .request(
                object : HttpCallback<HttpData<Any?>?>(this) {
                    override fun onSucceed(data: HttpData<Any?>?) {
                        toast(R.string.save_success)
                        // Waits 500 ms after the success toast, then posts 0 on "cpRefresh" before
                        // finishing, so listeners get the refresh signal even though this screen
                        // is closing.
                        postDelayed({
                            LiveEventBus.get<Int>("cpRefresh").post(0)
                            finish()
                        },500)
                    }
                }
            )

    }

    @SingleClick
    override fun onClick(view: View) {
        // Returns early when DebounceUtil reports a fast click, in addition to the @SingleClick
        // annotation on this method.
        if (DebounceUtil.isFastClick()) return
        // Each branch may set a builder, and only that one is shown at the end. Branches that
        // return early, the reset branch and unmatched views leave it null, so nothing is shown.
        var dialog: BaseDialog.BaseDialogBuilder<*>? = null
        when (view.id) {
            R.id.tv_cp_set_sentence_title -> {
                if (userBookList == null || userBookList?.size == 0) {
                    return
                }
                dialog = ListDialog.Builder(this)
                    .setItems(userBookList!!)
                    .setListener(object : OnListener<CpSetRuleApi.UserBookListBean> {
                        override fun onItemSelected(
                            dialog: BaseDialog?,
                            position: Int,
                            data: CpSetRuleApi.UserBookListBean
                        ) {
                            // Picking the book already shown does nothing. Any other pick reloads
                            // settings for that book's id.
                            if (bookId == data.bookId.toString()) {
                                return
                            }
                            // bookId changes only when the picked library's settings have loaded.
                            loadSettings(data.bookId.toString(), data.bookName)
                        }
                    })
                    .setGravity(Gravity.BOTTOM)
                    .setAnimStyle(AnimStyle.BOTTOM)
            }
            R.id.tv_cp_set_learning_order -> {
                dialog = ListDialog.Builder(this)
                    .setItems("先学习新词再复习", "先复习再学习新词", "混合学习")
                    .setListener(object : OnListener<String> {
                        override fun onItemSelected(dialog: BaseDialog?, position: Int, data: String) {
                            // Turns the list index 0 to 2 into codes 1 to 3. Picking the third
                            // item gives position 2, code 3, and the third label.
                            learningOrder = position+1
                            learningOrderText!!.text = formatLearningOrder(learningOrder)
                        }
                    })
                    .setGravity(Gravity.BOTTOM)
                    .setAnimStyle(AnimStyle.BOTTOM)
            }
            R.id.tv_cp_set_insert_order -> {
                dialog =
                    ListDialog.Builder(this)
                        .setItems("添加顺序", "随机顺序")
                        .setListener(object : OnListener<String>{
                            override fun onItemSelected(dialog: BaseDialog?, position: Int, data: String) {
                                // Index 0 or 1 becomes code 1 or 2, which formatInsertOrder both
                                // stores and labels.
                                insertOrder = position+1
                                insertOrderText!!.text = formatInsertOrder(insertOrder)
                            }
                        })
                        .setGravity(Gravity.BOTTOM)
                        .setAnimStyle(AnimStyle.BOTTOM)
            }
            // 新词初始难度(%)
            R.id.iv_cp_set_initial_difficulty_hint -> dialog =
                DialogBuilder.MessageDialogBuilder(context)
                    .setVisibility(R.id.tv_ui_title, View.GONE)
                    .setMessage("需要复习的内容的最长的等待时间，建议不要更改默认值，若将最大时间间隔调整至过小，可能会造成后期的复习量较多，影响学习计划")
                    .setConfirm(R.string.common_got_it)
                    .setListener(null)
            // 插入位置间隔(分钟)
            R.id.iv_cp_set_insert_hint -> dialog =
                DialogBuilder.MessageDialogBuilder(context)
                    .setVisibility(R.id.tv_ui_title, View.GONE)
                    .setMessage("间隔设置以分钟为单位，间隔越多新词出现的频次越高，能够更有效的帮助记忆。设置的间隔用英文逗号隔开")
                    .setConfirm(R.string.common_got_it)
                    .setListener(null)
            // 每日新词数量
            R.id.iv_cp_set_neologism_hint -> dialog =
                DialogBuilder.MessageDialogBuilder(context)
                    .setVisibility(R.id.tv_ui_title, View.GONE)
                    .setMessage("当有需要复习的知识点时，当日可复习的最大数量。建议复习的数量是当日新词的10倍以下")
                    .setConfirm(R.string.common_got_it)
                    .setListener(null)
            // 新词简单间隔
            R.id.iv_cp_set_simple_interval_hint -> dialog =
                DialogBuilder.MessageDialogBuilder(context)
                    .setVisibility(R.id.tv_ui_title, View.GONE)
                    .setMessage("新词初始难度默认设置为250%，能够帮助您更好的学习。若您未掌握算法规则请不要随意改动，可能会影响学习计划")
                    .setConfirm(R.string.common_got_it)
                    .setListener(null)
            // 复习时间间隔因子
            R.id.iv_cp_set_review_interval_factor_hint -> dialog =
                DialogBuilder.MessageDialogBuilder(context)
                    .setVisibility(R.id.tv_ui_title, View.GONE)
                    .setMessage("在复习阶段选择重来后，该知识点出现时间间隔\n最多填写10个间隔步伐")
                    .setConfirm(R.string.common_got_it)
                    .setListener(null)
            // 重来新的间隔
            R.id.iv_cp_set_redo_new_interval_hint -> dialog =
                DialogBuilder.MessageDialogBuilder(context)
                    .setVisibility(R.id.tv_ui_title, View.GONE)
                    .setMessage("当复习词汇的重置后再次进入复习阶段后的最小时间间隔")
                    .setConfirm(R.string.common_got_it)
                    .setListener(null)

            // Reloads the server values for the current bookId, replacing any unsaved edits in the
            // inputs. The current title text is passed as the name to show again.
            R.id.btn_cp_reset -> {
                loadSettings(bookId, sentenceTitleText!!.text.toString());
            }
            else -> {}
        }

        dialog?.show()
    }

    companion object {
        const val EXTRA_SET_NAME = "cpSetName"
        const val EXTRA_SET_ID = "cpSetId"
        /**
         * Puts the book name and id under the keys that initData reads. A non-Activity context
         * needs FLAG_ACTIVITY_NEW_TASK for Android to start an activity from it.
         */
        fun start(context: Context,bookName: String, bookId: String) {
            val intent = Intent(context, ZenviTecSetActivity::class.java)
            intent.putExtra(EXTRA_SET_NAME, bookName)
            intent.putExtra(EXTRA_SET_ID, bookId)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
