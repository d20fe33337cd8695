/*
 * Shows one study card: an H5 page in a WebView, a tabbed pager of analysis sections, a cover
 * image or video thumbnail, optional audio, a three-item comment preview and, in review mode, four
 * grading buttons labelled with the next-review time. The launcher functions pack JSON and flags
 * into the Intent. initData parses the sentence from them and starts loadDetail. A successful load
 * fills detailBean, which the like, video and audio handlers then read. A grading button posts a
 * BODY_ code on the KEY_STATUS bus and finishes. Likes and comment praises update the screen first
 * and are flipped back if the request fails. mediaPlayer and the stopPlayback timer are shared by
 * playAudio, onPause and onDestroy.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.adapter.StudyCommentAdapter
import app.common.base.BaseActivity
import app.common.base.BaseFragment
import app.zenvitec.adapter.StudyPagerAdapter
import app.zenvitec.home.CollectToAlbum
import app.zenvitec.home.StudyFragment
import app.common.base.BaseDialog
import app.common.ui.StatusViewHost
import com.bumptech.glide.Glide
import app.common.util.JsonHelper
import app.util.KeyboardHelper
import com.torrelia.miaoji.store.PrefsStore
import app.common.base.FragmentAdapter as FragmentsAdapter
import app.common.base.RecyclerAdapter
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.Gson
import com.hjq.bar.TitleBar
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.HttpCallback
import com.hjq.shape.view.ShapeTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lib.widget.layout.NestedViewPager
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceIncludeApi
import com.torrelia.miaoji.http.api.zenvitec.StudyCommentApi
import com.torrelia.miaoji.http.api.zenvitec.StudyCommentPraiseApi
import com.torrelia.miaoji.http.api.zenvitec.StudyDetailApi
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi
import com.torrelia.miaoji.http.api.zenvitec.StudyLikeCommentApi
import com.torrelia.miaoji.http.api.zenvitec.StudySendCommentApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.select.view.VideoPlayActivity
import com.torrelia.miaoji.widget.BrowserView
import com.torrelia.miaoji.widget.StatusLayout
import java.io.IOException
import me.jessyan.autosize.AutoSizeConfig
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import okhttp3.Call

/**
 * KeyboardHelper.Listener drives the spacer under the comment box,
 * StudyPagerAdapter.OnItemClickListener and ViewPager.OnPageChangeListener keep the tab strip and
 * the pager in step, and StatusViewHost supplies the loading/hint layout.
 */
class StudyDetailActivity : BaseActivity(), KeyboardHelper.Listener,
    StudyPagerAdapter.OnItemClickListener, ViewPager.OnPageChangeListener ,
    StatusViewHost {

    /**
     * Every key here must match the getString/getInt/getBoolean reads in initData and initView, or
     * the value is silently missing there.
     */
    companion object Launcher {
        const val KEY_SENTENCE_TYPE = "sentenceDetailType"
        const val KEY_SENTENCE_DATA = "sentenceDetailData"
        const val KEY_SENTENCE_SET = "sentenceDetailSet"
        const val KEY_BODY_TYPE = "sentenceDetailBodyType"
        const val KEY_COMMENT_SHOW = "sentenceDetailCommentShow"
        const val KEY_HIDE_INCLUDED = "sentenceDetailHideIncluded"

        const val KEY_STATUS = "sentenceDetailStatus"
        /**
         * The same five values serve two uses. KEY_BODY_TYPE picks the bottom layout, where BODY_2
         * shows only the "know" button and BODY_3 shows the grading buttons. They are also the
         * result codes posted on KEY_STATUS: repeat 0, common 1, simple 2, difficult 3, know 4.
         */
        const val BODY_0 = 0x00
        const val BODY_1 = 0x01
        const val BODY_2 = 0x02
        const val BODY_3 = 0x03
        const val BODY_4 = 0x04
        /**
         * Card-type values read from KEY_SENTENCE_TYPE in the BODY_3 branch of initData; they
         * decide which interval list feeds the time labels.
         */
        const val TYPE_1 = 1
        const val TYPE_2 = 2
        const val TYPE_3 = 3
        const val ACTION_1 = 1
        const val ACTION_2 = 2
        const val ACTION_3 = 3
        const val ACTION_4 = 4


        /**
         * Launches the detail screen with the included button visible, because KEY_HIDE_INCLUDED
         * is absent and getBoolean then reads false. data must be a StudyInfoApi.SentenceInfo
         * JSON. set must be a StudySetBean JSON whenever bodyType is BODY_3.
         */
        fun start(
            context: Context,
            type: Int,
            data: String?,
            set: String?,
            studyBookName: String?,
            showComment: Boolean,
            bodyType: Int
        ) {
            context.startActivity(Intent(context, StudyDetailActivity::class.java).apply {
                putExtra(KEY_SENTENCE_TYPE, type)
                putExtra(KEY_SENTENCE_DATA, data)
                putExtra(KEY_SENTENCE_SET, set)
                // Stored under a literal key rather than a constant; initData reads the same
                // literal back for the screen title.
                putExtra("studyBookName", studyBookName)
                putExtra(KEY_COMMENT_SHOW, showComment)
                putExtra(KEY_BODY_TYPE, bodyType)
                // Android requires FLAG_ACTIVITY_NEW_TASK when an Activity is started from a
                // non-Activity context such as an application context.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            })
        }

        /**
         * Same extras as start, plus KEY_HIDE_INCLUDED; true makes initView set the included
         * button INVISIBLE.
         */
        fun startHideIncluded(
            context: Context,
            type: Int,
            data: String?,
            set: String?,
            studyBookName: String?,
            showComment: Boolean,
            bodyType: Int,
            hideIncluded: Boolean
        ) {
            context.startActivity(Intent(context, StudyDetailActivity::class.java).apply {
                putExtra(KEY_SENTENCE_TYPE, type)
                putExtra(KEY_SENTENCE_DATA, data)
                putExtra(KEY_SENTENCE_SET, set)
                putExtra("studyBookName", studyBookName)

                putExtra(KEY_COMMENT_SHOW, showComment)
                putExtra(KEY_BODY_TYPE, bodyType)
                putExtra(KEY_HIDE_INCLUDED, hideIncluded)
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            })
        }

        /**
         * An item click of the include dialog (from onClick or StudyDetailListener): the last entry
         * creates a bank first, any other includes the sentence into that bank.
         */
        @JvmStatic
        fun forwardDetailClick(activity: StudyDetailActivity, dialog: BaseDialog?, position: Int, bean: GalbeNiaApi.SentenceBankBean) {
            // Requires sentenceInfo to be non-null, which holds only if the launch Intent carried
            // sentence JSON.
            val cardId = activity.sentenceInfo!!.sentenceId.toString()
            // Ordinary bank entries include the sentence at once under that bank's id.
            if (!bean.create) {
                activity.includeSentence(bean.id.toString(), cardId)
                return
            }
            // For the create entry, the new bank's id arrives as onCreated's data string and is
            // used directly as the bank id. includeSentence is private, but a companion object may
            // call its outer class's private members.
            SentenceBankCreateActivity.start(activity, true, "", object : SentenceBankCreateActivity.CreateListener {
                override fun onCreated(isEdit: Boolean, data: String) = activity.includeSentence(data, cardId)
            })
        }
    }

    /**
     * Views are resolved lazily on first access. Most call sites dereference them with !!, so each
     * id must exist in study_detail_activity.
     */
    private val studyIndicator: RecyclerView? by lazy { findViewById(R.id.mi_study_indicator) }
    private val studyPager: NestedViewPager? by lazy { findViewById(R.id.vp_study) }
    private val repeatBody: LinearLayout? by lazy { findViewById(R.id.ll_study_repeat_body) }
    private val repeatTime: TextView? by lazy { findViewById(R.id.tv_study_repeat_time) }
    private val difficultBody: LinearLayout? by lazy { findViewById(R.id.ll_study_difficult_body) }
    private val difficultTime: TextView? by lazy { findViewById(R.id.tv_study_difficult_time) }

    private val commonBody: LinearLayout? by lazy { findViewById(R.id.ll_study_common_body) }
    private val commonTime: TextView? by lazy { findViewById(R.id.tv_study_common_time) }
    private val simpleBody: LinearLayout? by lazy { findViewById(R.id.ll_study_simple_body) }
    private val simpleTime: TextView? by lazy { findViewById(R.id.tv_study_simple_time) }
    private val hideButton: TextView? by lazy { findViewById(R.id.btn_study_detail_hide) }
    private val likeButton: TextView? by lazy { findViewById(R.id.btn_study_detail_like) }
    private val includedButton: TextView? by lazy { findViewById(R.id.btn_study_detail_included) }
    private val webView: BrowserView? by lazy { findViewById(R.id.web_study) }
    private val coverImage: ImageView? by lazy { findViewById(R.id.iv_study_detail_cover) }
    private val playImage: ImageView? by lazy { findViewById(R.id.iv_thumbImage_play) }
    private val commentLayout: RelativeLayout? by lazy { findViewById(R.id.rl_study_comment) }
    private val commentRecycler: RecyclerView? by lazy { findViewById(R.id.rv_study_comment) }
    private val sendButton: ShapeTextView? by lazy { findViewById(R.id.tv_common_send) }
    private val commentEdit: EditText? by lazy { findViewById(R.id.et_common) }
    private val commentMore: TextView? by lazy { findViewById(R.id.tv_sentence_comment_more) }
    private val analysisLayout: LinearLayout? by lazy { findViewById(R.id.ll_study_analysis) }
    private val bottomLayout: LinearLayout? by lazy { findViewById(R.id.ll_study_detail_bottom) }
    private val statusHint: StatusLayout? by lazy { findViewById(R.id.hl_status_hint) }
    private val knowButton: TextView? by lazy { findViewById(R.id.btn_study_know) }
    private val bottomHint: View? by lazy { findViewById(R.id.view_study_bottom_hint) }
    private val scrollView: ScrollView? by lazy { findViewById(R.id.scrollview_study) }
    private val emptyLayout: LinearLayout? by lazy { findViewById(R.id.ll_empty) }

    /**
     * These day and interval counts are set only in the BODY_3 branch of initData, and are used
     * only to build the grading button labels there.
     */
    private var goodDays = 0
    private var easyDays = 0
    private var againEasyDays = 0
    private var hardDays = 0
    private var simpleInterval = 0
    private var finInterval = 0
    /**
     * Parsed from KEY_SENTENCE_DATA. While null, loadDetail, loadComments, sendComment and
     * praiseComment send no request.
     */
    private var sentenceInfo: StudyInfoApi.SentenceInfo? = null
    /**
     * Set only by a successful detail load. The like button does nothing until it is set, and
     * toggleLike dereferences it with !!.
     */
    private var detailBean: StudyDetailApi.Bean? = null

    /**
     * Comma-separated values, each read as a number of minutes. For example, "1,10,30" becomes
     * ["1","10","30"].
     */
    private var learnIntervals: List<String>? = null
    private var repeatIntervals: List<String>? = null

    /**
     * Pager adapter and tab-strip adapter; showCards fills them in step so that page i matches tab
     * i.
     */
    private var fragmentAdapter: FragmentsAdapter<BaseFragment<*>>? = null
    private var studyAdapter: StudyPagerAdapter? = null
    /**
     * At most one player exists at a time; it is replaced on each new playback and released by a
     * second tap or by onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var commentAdapter: StudyCommentAdapter? = null

    override fun getLayoutId(): Int = R.layout.study_detail_activity


    /**
     * Runs the launch Intent through three steps: parse the sentence, start the detail request,
     * then configure the bottom bar from KEY_BODY_TYPE. The request is asynchronous, so the bottom
     * bar is ready before any detail data arrives.
     */
    override fun initData() {
        // A missing extra leaves sentenceInfo null; malformed JSON would throw from Gson here.
        sentenceInfo = getString(KEY_SENTENCE_DATA)?.let {
            JsonHelper.getSingletonGson().fromJson(
                it,
                StudyInfoApi.SentenceInfo::class.java
            )
        }
        // The keyboard listener is attached 500 ms after initData. Keyboard changes before then
        // never reach onKeyboardHeight or onKeyboardHidden.
        postDelayed({
            KeyboardHelper.with(this).setListener(this)
        }, 500)
        title = getString("studyBookName")
        loadDetail()
        val bodyType = getInt(KEY_BODY_TYPE)
        // Only BODY_2 and BODY_3 keep any bottom controls; every other body type hides the whole
        // bottom bar.
        when (bodyType) {
            // BODY_2 swaps the grading bar for a single "know" button, which posts BODY_4.
            BODY_2 -> {
                bottomLayout!!.visibility = View.GONE
                knowButton!!.visibility = View.VISIBLE
            }
            // Review mode. KEY_SENTENCE_SET must hold a StudySetBean JSON with learnInterval and
            // repeatInterval lists and the two new-word day counts.
            BODY_3 -> {
                getString(KEY_SENTENCE_SET).let { set ->
                    Gson().fromJson(set, StudyInfoApi.StudySetBean::class.java).apply {
                        learnIntervals = learnInterval.split(",")
                        repeatIntervals = repeatInterval.split(",")
                        finInterval = newWordFinInterval
                        simpleInterval = newWordSimpleInterval
                    }
                    // Per-card day counts default to 0 when the sentence is missing, so their
                    // labels would read "0" days.
                    goodDays = sentenceInfo?.good ?: 0
                    easyDays = sentenceInfo?.easy ?: 0
                    hardDays = sentenceInfo?.hard ?: 0
                    againEasyDays = sentenceInfo?.againEasy ?: 0
                    // The comment preview loads only when the caller asked for it; otherwise
                    // commentLayout keeps its layout default.
                    if (getBoolean(KEY_COMMENT_SHOW)) {
                        loadComments()
                    }
                    val type = getInt(KEY_SENTENCE_TYPE)
                    // The difficult button exists only for TYPE_3. The other types show three
                    // buttons.
                    difficultBody!!.visibility =
                        if (type == TYPE_3) View.VISIBLE else View.GONE
                    when (type) {
                        TYPE_1 -> {
                            // TYPE_1 assumes learnIntervals has at least one entry. With "1,10",
                            // repeat shows 1 minute and common shows 10 minutes. With only "1",
                            // common falls back to finInterval days.
                            repeatTime!!.text = "${learnIntervals!![0]}分钟后"
                            commonTime!!.text = "${
                                if (learnIntervals!!.size == 1) finInterval.toString() + "天后" else learnIntervals!![1] + "分钟后"
                            }"
                            simpleTime!!.text = "${simpleInterval}天后"
                        }
                        TYPE_2 -> {
                            repeatTime!!.text = "${learnIntervals!![0]}分钟后"
                            // The common label shows the step after the current repeatCount. With
                            // learnInterval "1,10,30" and repeatCount 1, it shows index 2, 30
                            // minutes. With repeatCount 2 or more (2 ≥ size-1), it shows
                            // finInterval days instead.
                            commonTime!!.text =
                                "${if (sentenceInfo!!.repeatCount >= learnIntervals!!.size - 1) "${finInterval}天后" else "${learnIntervals!![sentenceInfo!!.repeatCount + 1]}分钟后"}"
                            simpleTime!!.text = "${simpleInterval}天后"
                        }
                        // TYPE_3 uses the per-card day counts from sentenceInfo for three labels
                        // and the first repeat interval, in minutes, for repeat.
                        TYPE_3 -> {
                            repeatTime!!.text = "${repeatIntervals!![0]}分钟后"
                            difficultTime!!.text = "${hardDays}天后"
                            commonTime!!.text = "${goodDays}天后"
                            simpleTime!!.text = "${easyDays}天后"
                        }
                        // A type value equal to BODY_4 (4) walks repeatIntervals the same way
                        // TYPE_2 walks learnIntervals. With "5,20" and repeatCount 0, common shows
                        // 20 minutes; with repeatCount 1, it shows againEasyDays days.
                        BODY_4 -> {
                            repeatTime!!.text = "${repeatIntervals!![0]}分钟后"
                            val repeatCount = sentenceInfo?.repeatCount ?: 0
                            commonTime!!.text =
                                "${if (repeatCount >= repeatIntervals!!.size - 1) "${againEasyDays}天后" else "${repeatIntervals!![repeatCount + 1]}分钟后"}"
                            simpleTime!!.text = "${againEasyDays}天后"
                        }
                    }
                }
            }
            else -> {
                bottomLayout!!.visibility = View.GONE
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    override fun initView() {
        // Praise taps on a comment row are routed to praiseComment through PraiseClickListener,
        // which reads the row's current state first.
        commentAdapter = StudyCommentAdapter(context)
        commentAdapter!!.setOnChildClickListener(
            R.id.btn_common_praise,
            PraiseClickListener(commentAdapter!!, this)
        )
        commentRecycler!!.adapter = commentAdapter
        webView!!.addJavascriptInterface(
            JsBridge(this, webView!!),
            "android"
        )
        webView!!.setPageClient(PageListener())
        webView!!.setChromeClient(ChromeListener(webView!!))
        // A transparent background lets the activity background show through the H5 page.
        webView!!.setBackgroundColor(0)
        webView!!.background.alpha = 0
        // With nested scrolling off, the outer ScrollView does the scrolling. JsBridge.resize sets
        // the WebView to the page's full height instead.
        webView!!.isNestedScrollingEnabled = false
        setOnClickListener(
            repeatBody,
            commonBody,
            simpleBody,
            difficultBody,
            likeButton,
            includedButton,
            playImage,
            commentMore,
            hideButton,
            knowButton,
            sendButton
        )
        // INVISIBLE rather than GONE keeps the button's space, so neighbouring views do not shift.
        includedButton!!.visibility =
            if (getBoolean(KEY_HIDE_INCLUDED)) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The five grading and know buttons finish the activity after posting, so each grade can be
     * sent only once per screen.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_study_detail_hide -> {
                // Calls the page's own hiddenAll function; its result is ignored.
                webView!!.evaluateJavascript("javascript:hiddenAll()") {}
            }
            R.id.btn_study_detail_included -> {
                // The dialog lists the user's sentence banks; each pick goes through
                // forwardDetailClick.
                CollectToAlbum.CollectToAlbumBuilder(this)
                    .setDialogTitle("收录到我的句库")
                    .setGravity(Gravity.BOTTOM)
                    .setListener { dialog, position, bean ->
                        forwardDetailClick(this, dialog, position, bean)
                    }
                    .show()
            }
            R.id.btn_study_detail_like -> {
                // Needs both the sentence and a loaded detail. Type 1 is sent when the card is not
                // yet collected and 2 when it is; the flag is read before toggleLike flips it.
                sentenceInfo?.let { sentence ->
                    detailBean?.let {
                        toggleLike(if (!it.isCollect) 1 else 2, sentence.sentenceId)
                    }
                }
            }
            R.id.tv_sentence_comment_more -> {
                sentenceInfo?.let {
                    // When the full comment screen confirms, the three-item preview here is
                    // reloaded to show the change.
                    StudyCommentActivity.start(
                        this, it.sentenceId,
                        object : StudyCommentActivity.ResultListener {
                            override fun onConfirm() {
                                loadComments()
                            }

                            override fun onCancel() {}
                        })
                }
            }
            R.id.tv_common_send -> {
                // Valid input is 1 to 300 characters. An empty box gives "" and trips the isEmpty
                // check.
                val refString = commentEdit?.text.toString()
                if (TextUtils.isEmpty(refString) || refString.length > 300) {
                    toast("请输入300字以内的评论")
                    return
                }
                // The keyboard is hidden before sending, which fires onKeyboardHidden and removes
                // the spacer.
                hideKeyboard(activity!!.currentFocus)
                sendComment(commentEdit?.text.toString())
            }
            R.id.iv_thumbImage_play -> {
                if (sentenceInfo == null) return
                // Plays detailBean's video. If the detail has not loaded yet, a null URL is passed
                // through.
                VideoPlayActivity.Builder()
                    .setTitle("")
                    .setVideoUrl(detailBean?.video)
                    .setType(1)
                    .start(context)
            }
            R.id.btn_study_know -> {
                // Each result code goes to whoever observes KEY_STATUS; the mapping is listed at
                // the BODY_ constants.
                LiveEventBus.get<Int>(KEY_STATUS).post(BODY_4)
                finish()
            }
            R.id.ll_study_repeat_body -> {
                LiveEventBus.get<Int>(KEY_STATUS).post(BODY_0)
                finish()
            }
            R.id.ll_study_common_body -> {
                LiveEventBus.get<Int>(KEY_STATUS).post(BODY_1)
                finish()
            }
            R.id.ll_study_simple_body -> {
                LiveEventBus.get<Int>(KEY_STATUS).post(BODY_2)
                finish()
            }
            R.id.ll_study_difficult_body -> {
                LiveEventBus.get<Int>(KEY_STATUS).post(BODY_3)
                finish()
            }
        }
    }

    //////////////////     WebView     //////////////////
    class JsBridge(
        var activity: BaseActivity,
        var browserView: BrowserView
    ) {
        /**
         * Runs on the WebView's JavaScript thread, not the main thread. View changes must
         * therefore be posted with runOnUiThread.
         */
        @JavascriptInterface
        fun resize(height: Int) {
            activity.runOnUiThread {
                // The page reports its height in CSS pixels, which is scaled by AutoSizeConfig's
                // initial density. For example, 500 × 3.0 sets a height of 1500 px.
                browserView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (height * AutoSizeConfig.getInstance().initDensity).toInt()
                )
            }
        }
    }

    /**
     * Page events are received but left without handling.
     */
    inner class PageListener : BrowserView.PageClient() {
        override fun onPageFinished(view: WebView, url: String) {}
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {}
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
        }
    }

    /**
     * Progress, title and icon callbacks are left without handling.
     */
    inner class ChromeListener(view: BrowserView) : BrowserView.ChromeClient(view) {
        override fun onProgressChanged(view: WebView, newProgress: Int) {}
        override fun onReceivedTitle(view: WebView, title: String?) {}
        override fun onReceivedIcon(view: WebView, icon: Bitmap?) {}
    }

    // Inserts a "time" query parameter before the '#' fragment; pages without a fragment yield ""
    private fun buildUrlWithTime(page: String): String {
        val uri = Uri.parse(page)
        val hash = uri.fragment
        val query = uri.query
        return if (hash != null) {
            val op = if (hash.contains("?")) "&" else "?"
            val off: String = if (query == null) {
                "?time="
            } else {
                "&time="
            }
            // Only the text before the first '#' is kept as the base. The timestamp N makes every
            // load a new URL.
            page.substring(
                0,
                page.indexOf("#")
            ) + off + System.currentTimeMillis() + "#" + hash + op
        } else return ""
    }

    /**
     * Builds fresh adapters from the detail's card list and wires the tabs and pager to follow
     * each other both ways.
     */
    private fun showCards(data: StudyDetailApi.Bean) {
        fragmentAdapter = FragmentsAdapter<BaseFragment<*>>(this)
        studyAdapter = StudyPagerAdapter(this, 1, false)
        studyIndicator?.adapter = studyAdapter
        // The fragment and the tab title are added at the same index, so the two lists stay the
        // same length and in the same order.
        for (i in 0 until data.cardDetailList.size) {
            // Each fragment receives its card's content and whether the detail's type is 4.
            fragmentAdapter!!.addFragment(StudyFragment.newInstance(data.cardDetailList[i].content, data.type == 4))
            studyAdapter?.addTitle(data.cardDetailList[i].columnName)
        }
        // The pager adapter is set only after every fragment has been added.
        studyPager?.adapter = fragmentAdapter
        studyPager?.addOnPageChangeListener(this)
        studyAdapter?.setOnItemClickListener(this)
    }

    //////////////////     StudyPagerAdapter.OnItemClickListener     //////////////////
    override fun onItemClick(recyclerView: RecyclerView?, position: Int): Boolean {
        // A tab click moves the pager. onPageSelected then highlights that tab, which completes
        // the round trip.
        studyPager?.setCurrentItem(position)
        return true
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * Keeps the tab highlight on the visible page, for both swipes and tab clicks.
     */
    override fun onPageSelected(position: Int) {
        studyAdapter?.setSelectedIndex(position)
    }
    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * The title-bar icon is set only when the detail has audio. Tapping it starts or stops
     * playback through playAudio.
     */
    override fun onRightClick(bar: TitleBar?) {
        detailBean?.let {
            if (!TextUtils.isEmpty(it.audio)) {
                playAudio(it.audio)
            }
        }
    }

    /**
     * A spacer the height of the keyboard is added below the content so that the comment box can
     * scroll above the keyboard.
     */
    override fun onKeyboardHeight(height: Int) {
        bottomHint!!.visibility = View.VISIBLE
        bottomHint!!.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            this.height = height
        }
        //评论区域滚动到底部
        scrollView!!.post {
            // Posted so that it runs after the layout pass that applies the new spacer height;
            // otherwise fullScroll would stop short of the new bottom.
            scrollView!!.fullScroll(View.FOCUS_DOWN)
            commentEdit!!.isFocusable = true
            commentEdit!!.isFocusableInTouchMode = true
            commentEdit!!.requestFocus()
        }
    }

    /**
     * Removes the spacer, so the content returns to its normal length.
     */
    override fun onKeyboardHidden() {
        bottomHint!!.visibility = View.GONE
    }

    /**
     * Unhooks the pager and tab listeners and releases the player. stopPlayback is cancelled first
     * so it cannot fire against a released player.
     */
    override fun onDestroy() {
        super.onDestroy()
        studyPager?.adapter = null
        studyPager?.removeOnPageChangeListener(this)
        studyAdapter?.setOnItemClickListener(null)
        // Any stop still pending from playAudio is dropped here.
        removeCallbacks(stopPlayback)
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * Posted by playAudio with a delay equal to the clip's duration, it stops the player when the
     * clip should have ended. It checks isPlaying because pause or a second tap may already have
     * stopped it.
     */
    private var stopPlayback = Runnable {
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.stop()
        }
    }

    //////////////////     加载详情     //////////////////
    private fun loadDetail() {
        // showLoading is cleared by clearStatus on both success and failure.
        showLoading()
        sentenceInfo?.let { info ->
            HttpClient.get(this).api(
                StudyDetailApi().setCardId(info.sentenceId)
            ).request(
                object : HttpCallback<HttpData<StudyDetailApi.Bean>?>(this) {
                    override fun onSucceed(data: HttpData<StudyDetailApi.Bean>?) {
                        clearStatus()
                        data?.data?.let {
                            // The H5 URL carries the device id, the stored user token, the source
                            // and the card id, and is then passed through buildUrlWithTime.
                            detailBean = it

                            //加载H5
                            webView!!.loadUrl(
                                buildUrlWithTime("${it.h5Url}?UUID=${
                                    Settings.System.getString(
                                        application.contentResolver,
                                        Settings.Secure.ANDROID_ID
                                    )
                                }&token=${
                                    PrefsStore.getString("userToken")
                                }&source=android&cardId=${sentenceInfo!!.sentenceId}"
                                )
                            )

                            //加载卡片详情
                            if (it.cardDetailList.size == 0) {
                                // With no analysis cards, the whole analysis block is hidden and
                                // the pager is never built.
                                analysisLayout!!.visibility = View.GONE
                            } else {
                                analysisLayout!!.visibility = View.VISIBLE
                                showCards(it)
                            }

                            // isShow decides whether the page's hide-all control is offered.
                            hideButton!!.visibility =
                                if (it.isShow) View.VISIBLE else View.INVISIBLE

                            // The collect icon reflects the server's isCollect; toggleLike flips
                            // it later.
                            val drawable = ContextCompat.getDrawable(context, if (it.isCollect) R.drawable.collection_sel_ic else R.drawable.collection_nor_ic)
                            // setCompoundDrawables draws with the bounds the drawable already has,
                            // so the intrinsic size is set first.
                            drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                            likeButton!!.setCompoundDrawables(drawable, null, null, null)

                            // Neither picture nor video hides the cover and play icon. A picture
                            // alone shows a center-cropped image with no play icon. A video shows
                            // its snapshot with the play icon.
                            if (TextUtils.isEmpty(it.video) && TextUtils.isEmpty(it.picture)) {
                                coverImage!!.visibility = View.GONE
                                playImage!!.visibility = View.GONE
                            } else {
                                // Both requests target coverImage, so with both picture and video
                                // the later video snapshot request replaces the picture.
                                if (!TextUtils.isEmpty(it.picture)) {
                                    Glide.with(context).load(it.picture).transform(
                                        MultiTransformation(
                                            CenterCrop(),
                                            RoundedCorners(
                                                context.resources.getDimension(R.dimen.dp_10).toInt()
                                            )
                                        )
                                    ).into(coverImage!!)
                                    playImage!!.visibility = View.GONE
                                }
                                // The snapshot URL comes from getVideoSnapshotUrl and is fitted
                                // rather than cropped; the play icon opens the video.
                                if (!TextUtils.isEmpty(it.video)) {
                                    Glide.with(context).load(
                                        getVideoSnapshotUrl(
                                            context,
                                            it.video
                                        )
                                    ).transform(
                                        MultiTransformation(
                                            FitCenter(),
                                            RoundedCorners(
                                                context.resources.getDimension(R.dimen.dp_10).toInt()
                                            )
                                        )
                                    ).into(coverImage!!)
                                    playImage!!.visibility = View.VISIBLE
                                }
                                // Reached whenever there is a picture, a video or both, so at
                                // least one image request has been made.
                                coverImage!!.visibility = View.VISIBLE
                            }

                            if (!TextUtils.isEmpty(it.audio)) {
                                // The title-bar icon appears only when there is audio.
                                // onRightClick checks audio again before playing.
                                setRightIconRes(R.mipmap.novice_all)
                            }
                        }
                    }

                    // On failure the loading state is cleared and the views keep their layout
                    // defaults. detailBean stays null, so the like button does nothing.
                    override fun onFail(e: Exception?) {
                        super.onFail(e)
                        clearStatus()
                    }

                    override fun onStart(call: Call?) {}

                    override fun onEnd(call: Call?) {}
                })
        }
    }

    //////////////////     评论     //////////////////
    private fun loadComments() {
        // Asks for page 1 with size 3, but at most two comments are shown. A third result only
        // signals that more exist. The timestamp makes each request distinct.
        sentenceInfo?.let { info ->
            HttpClient.get(this).api(
                StudyCommentApi().setCardId(info.sentenceId).setPageCount(1).setSize(3)
                    .setTime(System.currentTimeMillis().toString())
            ).request(object : HttpCallback<HttpData<StudyCommentApi.Bean>?>(this) {
                // Any success shows the comment section, including an empty result.
                override fun onSucceed(data: HttpData<StudyCommentApi.Bean>?) {
                    commentLayout!!.visibility = View.VISIBLE
                    // Remains false when the response or its data is null, or the adapter is
                    // missing; the check at the end then shows the empty view.
                    var complete = false
                    data?.data?.let {
                        // Cases: 3 results show 2 comments plus "more"; 1 or 2 results show them
                        // without "more"; 0 results show the empty view.
                        if (it.dataList.size != 0) {
                            emptyLayout!!.visibility = View.GONE
                            if (it.dataList.size > 2) {
                                commentMore!!.visibility = View.VISIBLE
                                // Drops the third item so that exactly two rows show; this changes
                                // the response list itself.
                                it.dataList.removeAt(it.dataList.size - 1)
                                commentAdapter?.let { adapter ->
                                    adapter.setData(it.dataList)
                                    complete = true
                                }
                            } else {
                                commentMore!!.visibility = View.GONE
                                commentAdapter?.let { adapter ->
                                    adapter.setData(it.dataList)
                                    complete = true
                                }
                            }
                        } else {
                            commentMore!!.visibility = View.GONE
                            emptyLayout!!.visibility = View.VISIBLE
                            complete = true
                        }
                    }
                    if (!complete) {
                        commentMore!!.visibility = View.GONE
                        emptyLayout!!.visibility = View.VISIBLE
                    }
                }

                // On failure the whole comment section is hidden, not just the list.
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    commentLayout!!.visibility = View.GONE
                }
            })
        }
    }

    //////////////////     发送评论     //////////////////
    fun sendComment(refString: String) {
        // A missing sentence sends nothing, and the text stays in the box.
        val info = sentenceInfo
        if (info != null) {
            HttpClient.post(this).api(
                StudySendCommentApi().setContent(refString).setCardId(info.sentenceId)
            ).request(object : HttpCallback<HttpData<Any>?>(this) {
                // On success the box is cleared and the preview reloaded, so the new comment
                // appears if it is among the first results.
                override fun onSucceed(data: HttpData<Any>?) {
                    commentEdit!!.setText("")
                    loadComments()
                }
            })
        }
    }

    //////////////////     点赞     //////////////////
    fun toggleLike(type: Int, cardId: Int) {
        // Optimistic update: the flag and the icon change before the request. Requires detailBean
        // to be non-null, which onClick checks before calling.
        detailBean!!.isCollect = !detailBean!!.isCollect

        val drawable = ContextCompat.getDrawable(context, if (detailBean!!.isCollect) R.drawable.collection_sel_ic else R.drawable.collection_nor_ic)
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        likeButton!!.setCompoundDrawables(drawable, null, null, null)

        // The type argument comes from the caller and reflects the state before the flip above, so
        // it does not re-read isCollect.
        HttpClient.post(this).api(
            StudyLikeCommentApi().setCardId(cardId).setType(type)
        ).request(object : HttpCallback<HttpData<StudyCommentApi.CommentData>?>(this) {
            override fun onSucceed(data: HttpData<StudyCommentApi.CommentData>?) {

            }

            // On failure the flag is flipped back and the icon redrawn. Two quick taps with one
            // failure could therefore leave the icon out of step with the server.
            override fun onFail(e: Exception?) {
                super.onFail(e)
                detailBean!!.isCollect = !detailBean!!.isCollect

                val restored = ContextCompat.getDrawable(context, if (detailBean!!.isCollect) R.drawable.collection_sel_ic else R.drawable.collection_nor_ic)
                restored?.setBounds(0, 0, restored.minimumWidth, restored.minimumHeight)
                likeButton!!.setCompoundDrawables(restored, null, null, null)
            }
        })
    }

    //////////////////     收录到句库     //////////////////
    private fun includeSentence(bankId: String, cardId: String) {
        // On success only a toast is shown; on failure the base callback handles it.
        HttpClient.post(this).api(
            SentenceIncludeApi().setBookId(bankId).setCardId(cardId)
        ).request(object : HttpCallback<HttpData<Any>?>(this) {
            override fun onSucceed(data: HttpData<Any>?) {
                toast(R.string.operation_success)
            }
        })
    }

    //////////////////     评论点赞回调     //////////////////
    class PraiseClickListener(
        private val adapter: StudyCommentAdapter,
        private val activity: StudyDetailActivity
    ) : RecyclerAdapter.OnItemChildClickListener {
        /**
         * Reads the row's praise flag before praiseComment flips it, so isUndo is true when the
         * user had already praised that comment.
         */
        override fun onItemChildClick(
            recyclerView: RecyclerView?,
            childView: View?,
            position: Int
        ) {
            val item: StudyCommentApi.CommentData =
                adapter.getItem(position)
            // position is also used later to find the same row again when a failure must be
            // reverted.
            activity.praiseComment(position, item.isCurrentStatus, item.commentId)
        }
    }

    /**
     * Praises or un-praises a comment optimistically. The flag and the count change at once, the
     * server gets type 1 to undo or 0 to praise, and a failure applies the same flip again to
     * restore both.
     */
    private fun praiseComment(position: Int, isUndo: Boolean, id: Int) {
        sentenceInfo?.let { info ->
            val item: StudyCommentApi.CommentData = commentAdapter!!.getItem(position)
            // Example: count 5, not praised, becomes praised with count 6. On failure the second
            // flip brings it back to not praised with count 5.
            item.isCurrentStatus = !item.isCurrentStatus
            item.count = if (item.isCurrentStatus) {
                item.count + 1
            } else {
                item.count - 1
            }
            // Pushes the changed item back so the row redraws with the new flag and count.
            commentAdapter!!.setItem(position, item, 0)
            HttpClient.post(this).api(
                StudyCommentPraiseApi().setType(
                    if (isUndo) 1 else 0
                ).setCommentId(id).setCardId(info.sentenceId)
            ).request(object : HttpCallback<HttpData<Any>?>(this) {
                override fun onSucceed(data: HttpData<Any>?) {
                }

                // Re-reads the item at the original position, so a preview reloaded in between
                // would have the revert applied to whatever row is now there.
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    val item: StudyCommentApi.CommentData = commentAdapter!!.getItem(position)
                    item.isCurrentStatus = !item.isCurrentStatus
                    item.count = if (item.isCurrentStatus) {
                        item.count + 1
                    } else {
                        item.count - 1
                    }
                    commentAdapter!!.setItem(position, item, 0)
                }
            })
        }
    }

    /**
     * Acts as a toggle. A tap while playing stops playback and releases the player. Any other tap
     * starts the clip from the beginning in a new player.
     */
    private fun playAudio(url: String?) {
        removeCallbacks(stopPlayback)
        // The early return means this tap only stops playback; a further tap is needed to play
        // again.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
            return
        }
        try {
            // Releases a stopped or finished player left from an earlier run, such as one stopped
            // in onPause, before creating a new one.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(url)
            // prepareAsync() returns at once, so duration is known only once the listener runs.
            mediaPlayer!!.setOnPreparedListener {

                // Duration is in milliseconds. A 4200 ms clip schedules stopPlayback 4.2 s after
                // start.
                val prepareDuration = mediaPlayer!!.duration.toLong()

                // If duration is unknown, MediaPlayer reports -1 and the stop runs at once.
                postDelayed(stopPlayback, prepareDuration)
                mediaPlayer!!.start()
            }
            mediaPlayer!!.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Stops playback and cancels the pending stop, but keeps the player. The next playAudio sees
     * it is not playing and releases it before starting again.
     */
    override fun onPause() {
        super.onPause()
        mediaPlayer?.apply {
            if (this.isPlaying) {
                this.stop()
                removeCallbacks(stopPlayback)
            }
        }
    }

    /**
     * Gives StatusViewHost the hint layout from this screen.
     */
    override fun getStatusLayout(): StatusLayout? {
        return statusHint
    }
}
