/*
 * Runs a spaced-repetition study session for one book. requestInfo fetches cards and settings,
 * splits them into unseen and repeat queues for new and review cards, and starts a timer that
 * ticks once per second. showNextCard picks the next card by study mode and due time, loads that
 * card's page in the web view and updates the counters. Status results observed in initData move
 * or drop the current card, report it to the server, then call showNextCard again. When no card is
 * left the session ends, and onDestroy publishes the elapsed seconds for upload, plus the pending
 * repeat queues in online mode.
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
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.StudyButtonClickApi
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi.SentenceInfo
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi.StudyCusBean
import com.torrelia.miaoji.http.api.zenvitec.StudyKnowUploadApi
import com.torrelia.miaoji.http.api.zenvitec.StudyUploadApi
import com.torrelia.miaoji.http.api.zenvitec.UploadKnowApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.widget.BrowserView
import com.torrelia.miaoji.http.HttpClient
import okhttp3.Call
import com.torrelia.miaoji.http.HttpCallback
import app.common.base.BaseActivity
import com.bumptech.glide.Glide
import com.torrelia.miaoji.store.PrefsStore
import timber.log.Timber
import java.io.IOException
import java.util.Random

/**
 * The activity is also the timer Runnable. requestInfo posts run() after a successful load, and
 * run() reschedules itself through studyTimerTask.
 */
class StudyActivity : BaseActivity(), Runnable {
    companion object launcher {

        const val BOOK_ID_KEY = "studyBookId"

        const val CATALOGUE_ID_KEY = "studyCatalogueId"

        const val BOOK_NAME_KEY = "studyBookName"

        /**
         * Packs the two ids and the book name as string extras, which this class reads back with
         * getString(KEY). FLAG_ACTIVITY_NEW_TASK is added for a non-Activity context because
         * Android will not start an activity from such a context without it.
         */
        fun start(context: Context, bookId: String, bookName: String, catalogueId: String) {
            val intent = Intent(context, StudyActivity::class.java)
            intent.putExtra(BOOK_ID_KEY, bookId)
            intent.putExtra(BOOK_NAME_KEY, bookName)
            intent.putExtra(CATALOGUE_ID_KEY, catalogueId)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

    }

    /** 学习模式 */
    private var studyMode = 0

    /** 学习进度偏移量 */
    private var progressOffset = 0

    /** 显示模式 */
    private var displayMode = 0

    /** 新词总数量 */
    private var totalNewWords = 0

    /** 从服务器获取的学习时长 */
    private var previousStudyTime = 0

    /** 复习总数量 */
    private var totalReviewWords = 0

    /** 是否有练习题列表 */
    private var hasExercises = false

    /** 是否在线的模式 */
    private var isOnlineMode = false

    /** 单词进度（新词 + 复习） */
    private val studyCountView: AppCompatTextView by lazy { findViewById(R.id.tv_study_count) }

    /** 复习进度 */
    private val reviewCountView: AppCompatTextView by lazy { findViewById(R.id.tv_study_review_count) }

    /** 时长 */
    private val totalTimeView: AppCompatTextView by lazy { findViewById(R.id.tv_study_totle_time) }

    /** 网页控件 */
    private val webView: BrowserView by lazy { findViewById(R.id.web_study) }

    /** 进度控件父布局 */
    private val infoBodyLayout by lazy { findViewById<RelativeLayout>(R.id.rl_study_info_body) }

    /** 查看答案控件 */
    private val answerShowView: AppCompatTextView by lazy { findViewById(R.id.btn_study_answer_show) }

    /** 撤销按钮 */
    private val revokeView: ImageView by lazy { findViewById(R.id.view_study_revoke) }

    /** 显示全部按钮 */
    private val displayFullView: ImageView by lazy { findViewById(R.id.view_study_display_full) }

    /** 音频播放控件 */
    private val audioPlayView: ImageView by lazy { findViewById(R.id.view_study_audio_play) }

    /**
     * Records where the shown card came from: 1 is the head of newWordList, 2 the head of
     * newWordRepeatList, 3 the head of reviewWordList and 4 the head of reviewWordRepeatList. It
     * is 0 after a status result has been handled and before the next card is picked.
     */
    private var currentType = 0

    /**
     * The card on screen. reportStudyButtonClick reads its id, so every report in the status
     * observer runs before this is set to null.
     */
    private var currentSentence: StudyInfoApi.SentenceInfo? = null

    /**
     * Settings from the server. When they are absent, the interval arrays stay null and onDestroy
     * uploads nothing.
     */
    private var studySet: StudyInfoApi.StudySetBean? = null

    /**
     * Unseen new cards in server order. The head is the next candidate of type 1.
     */
    var newWordList: MutableList<StudyInfoApi.SentenceInfo> = mutableListOf()

    /**
     * New cards already seen once. They are kept sorted by showTime (epoch milliseconds as text),
     * so the head is the earliest due.
     */
    var newWordRepeatList: MutableList<StudyInfoApi.SentenceInfo> = mutableListOf()

    var reviewWordList: MutableList<StudyInfoApi.SentenceInfo> = mutableListOf()

    /**
     * Review cards waiting for another pass, sorted by showTime in the same way as
     * newWordRepeatList.
     */
    var reviewWordRepeatList: MutableList<StudyInfoApi.SentenceInfo> = mutableListOf()

    /**
     * Minutes to wait before each repeat of a new card, parsed from learnInterval and indexed by
     * repeatCount. With "1,5,10", a card answered 1 each time waits 5 minutes, then 10, then
     * leaves the queues. Index 0 is only used after a status 0 reset.
     */
    private var newIntervals: IntArray? = null

    /**
     * Same role for review repeats, parsed from repeatInterval.
     */
    private var reviewIntervals: IntArray? = null

    /**
     * Raw isSystem value. StudyDetailActivity only receives whether it equals 0.
     */
    private var sentenceStatus = 0

    /**
     * The h5Url value. Each card's page URL is this string plus query parameters.
     */
    private var baseUrl: String? = null

    /**
     * Id of the last new card marked known (status 4). It is kept because that card has already
     * been removed from newWordList when uploadKnowSession reads a card id.
     */
    private var lastCardId = 0

    /**
     * Repeat-log entries of new cards that match no card in this load's new card list. At upload
     * time the pending newWordRepeatList is added, and the whole list is serialized as the new
     * card log.
     */
    var allNewWordHistory: MutableList<StudyInfoApi.SentenceInfo> = mutableListOf()

    /**
     * Same role as allNewWordHistory for review cards; it is serialized as the review card log.
     */
    var allReviewWordRepeatList: MutableList<StudyInfoApi.SentenceInfo> = mutableListOf()

    /**
     * Holds a player only while audio may play. It is released on a second tap, a new playAudio
     * call or onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null

    override fun getLayoutId(): Int {
        return R.layout.study_activity
    }

    @SuppressLint("JavascriptInterface")
    override fun initView() {
        // Exposes a JsBridge instance to page scripts under the name android.
        webView.addJavascriptInterface(JsBridge(), "android")
        webView.setPageClient(BrowserPageCallback())
        webView.setChromeClient(BrowserChromeCallback(webView))
        // Colour 0 together with alpha 0 makes the web view transparent, so the layout behind it
        // shows through.
        webView.setBackgroundColor(0)
        webView.background.alpha = 0
        setOnClickListener(answerShowView, revokeView, displayFullView, audioPlayView)

    }

    override fun initData() {
        title = getString(BOOK_NAME_KEY)
        requestInfo()


        //观察普通模式学习情况，
        LiveEventBus.get(StudyDetailActivity.KEY_STATUS, Int::class.java).observe(this) {
            // Result codes from the detail screen, applied according to currentType: 0 restarts
            // the repeat cycle at interval 0, 1 advances the cycle or graduates the card, 2 drops
            // the card, 3 drops a fresh review card, and 4 marks the head new card as known. Each
            // branch checks that its queue is non-empty, reports a button type, then removes or
            // reorders the head before showNextCard runs.
            when (it) {
                    0 -> {
                        if (currentType == 2 && newWordRepeatList.size > 0) {
                            // 处理第一个新词的重复学习
                            newWordRepeatList[0].repeatCount = 0
                            // Due time is now plus the first interval in milliseconds, stored as
                            // decimal text. For example, interval 1 gives now + 60000.
                            newWordRepeatList[0].showTime =
                                "${System.currentTimeMillis() + newIntervals!![0].toLong() * 60 * 1000}"
                            // Re-sorting moves the card behind cards that are due sooner.
                            newWordRepeatList.sortWith(Comparator(::compareRepeatByTime))
                        } else if (currentType == 1 && newWordList.isNotEmpty()) {
                            // 将第一个新词移入重复学习列表
                            currentSentence!!.repeatCount = 0
                            // currentSentence is the head of newWordList here, because pickNewCard
                            // returned newWordList[0] for type 1. The removeAt(0) below therefore
                            // drops this same card.
                            currentSentence!!.showTime =
                                "${System.currentTimeMillis() + newIntervals!![0].toLong() * 60 * 1000}"
                            newWordRepeatList.add(currentSentence!!)
                            newWordList.removeAt(0)
                            newWordRepeatList.sortWith(Comparator(::compareNewByDue))
                        } else if (currentType == 4 && reviewWordRepeatList.size > 0) {
                            // 处理第一个复习词的重复学习
                            reportStatusZero()
                            // The reset is reported as type 0 for review cards only; the new-card
                            // branches above report nothing.
                            reviewWordRepeatList[0].repeatCount = 0
                            reviewWordRepeatList[0].showTime =
                                "${System.currentTimeMillis() + reviewIntervals!![0].toLong() * 60 * 1000}"
                            reviewWordRepeatList.sortWith(Comparator(::compareReviewRepeatByTime))
                        } else if (currentType == 3 && reviewWordList.isNotEmpty()) {
                            // 将第一个复习词移入重复学习列表
                            reportStatusZero()
                            currentSentence!!.repeatCount = 0
                            currentSentence!!.showTime =
                                "${System.currentTimeMillis() + reviewIntervals!![0].toLong() * 60 * 1000}"
                            reviewWordRepeatList.add(currentSentence!!)
                            reviewWordList.removeAt(0)
                            reviewWordRepeatList.sortWith(Comparator(::compareReviewByDue))
                        }
                    }

                    1 -> {
                        // Example with newIntervals [1,5,10]: a repeat card at count 1 goes to 2
                        // and becomes due in 10 minutes. At count 2 it goes to 3, passes the last
                        // index 2, is reported as 4 and leaves the queues.
                        if (currentType == 2 && newWordRepeatList.size > 0) {
                            // 处理第一个重复词的学习
                            newWordRepeatList[0].repeatCount++
                            if (newWordRepeatList[0].repeatCount > newIntervals!!.size - 1) {
                                // 超出重复次数，移出重复列表
                                reportStatusFour()
                                newWordRepeatList.removeAt(0)
                            } else {
                                newWordRepeatList[0].showTime =
                                    "${System.currentTimeMillis() + newIntervals!![newWordRepeatList[0].repeatCount].toLong() * 60 * 1000}"
                                newWordRepeatList.sortWith(Comparator(::compareNewRepeatByTime))
                            }
                        } else if (currentType == 1 && newWordList.isNotEmpty()) {
                            // 处理第一个新词的学习
                            if (newIntervals!!.size == 1) {
                                // 只有一个间隔，直接移出新词列表
                                reportStatusFour()
                                newWordList.removeAt(0)
                            } else {
                                // 将新词移动到重复学习列表中
                                currentSentence!!.repeatCount++
                                currentSentence!!.showTime =
                                    "${System.currentTimeMillis() + newIntervals!![currentSentence!!.repeatCount].toLong() * 60 * 1000}"
                                // repeatCount is raised before it is used as an index. A card
                                // arriving with count 0 therefore waits newIntervals[1] (5 minutes
                                // for "1,5,10") and moves from newWordList to the repeat queue.
                                newWordRepeatList.add(currentSentence!!)
                                newWordList.removeAt(0)
                                newWordRepeatList.sortWith(Comparator(::compareNewRepeatByDue))
                            }
                        } else if (currentType == 4 && reviewWordRepeatList.size > 0) {
                            // 处理第一个重复词的学习
                            reviewWordRepeatList[0].repeatCount++
                            if (reviewWordRepeatList[0].repeatCount > reviewIntervals!!.size - 1) {
                                // 超出重复次数，移出重复列表
                                reportStatus(6)
                                // A graduating review repeat reports 6, whereas a graduating new
                                // card reports 4.
                                reviewWordRepeatList.removeAt(0)
                            } else {
                                reviewWordRepeatList[0].showTime =
                                    "${System.currentTimeMillis() + reviewIntervals!![reviewWordRepeatList[0].repeatCount].toLong() * 60 * 1000}"
                                reviewWordRepeatList.sortWith(Comparator(::compareReviewRepeatByDue))
                            }
                        } else if (currentType == 3 && reviewWordList.isNotEmpty()) {
                            // 处理第一个复习词的学习
                            reportStatus(4)
                            // A fresh review card answered 1 is reported as 4 and removed without
                            // entering the repeat queue.
                            reviewWordList.removeAt(0)
                        }
                    }

                    2 -> {
                        // Dropping reports 5 for new cards from either queue, 5 for review repeats
                        // and 7 for fresh review cards.
                        if (currentType == 2 && newWordRepeatList.size > 0) {
                            // 处理第一个新词的重复学习
                            reportStatusFive()
                            newWordRepeatList.removeAt(0)
                        } else if (currentType == 1 && newWordList.isNotEmpty()) {
                            reportStatusFive()
                            newWordList.removeAt(0)
                        } else if (currentType == 4 && reviewWordRepeatList.size > 0) {
                            reportStatusValue(5)
                            reviewWordRepeatList.removeAt(0)
                        } else if (currentType == 3 && reviewWordList.isNotEmpty()) {
                            reportStatusValue(7)
                            reviewWordList.removeAt(0)
                        }
                    }

                    3 -> {
                        if (currentType == 3 && reviewWordList.isNotEmpty()) {
                            // 处理第一个复习词的学习
                            reportStatusThree()
                            // Status 3 only acts on fresh review cards, reported as 3. For any
                            // other type nothing is removed, yet the card is still cleared and the
                            // same head may be picked again.
                            reviewWordList.removeAt(0)
                        }
                    }

                    4 -> {
                        // 学会
                        val id = currentSentence!!.sentenceId
                        //移除数据
                        if (newWordList.size == 1) {
                            // Status 4 removes the head of newWordList regardless of currentType.
                            // When that head is the last new card, its id is kept first.
                            lastCardId = currentSentence!!.sentenceId
                        }
                        // The known mark is sent immediately, and its success callback does
                        // nothing.
                        uploadKnownWord(id)
                        newWordList.removeAt(0)
                    }
                }

                // Both are reset before showNextCard, which sets them again or ends the session.
                currentType = 0
                currentSentence = null
                // 更新界面，显示下一个单词
                showNextCard()

            }


    }

    /**
     * Loads the session from StudyInfoApi for the book and the optional catalogue. Everything that
     * follows depends on onSucceed; a response without data leaves the queues empty and the timer
     * not started.
     */
    private fun requestInfo() {
        // 目录ID为空或为"0"时不传
        var catalogueId: String? = null
        if (!TextUtils.isEmpty(getString(CATALOGUE_ID_KEY)) && getString(CATALOGUE_ID_KEY) != "0") {
            catalogueId = getString(CATALOGUE_ID_KEY)
        }
        HttpClient.get(this)
            .api(StudyInfoApi().setBookId(getString(BOOK_ID_KEY)).setCatalogId(catalogueId))
            .request(object : HttpCallback<HttpData<StudyInfoApi.Bean>>(this) {

                override fun onStart(call: Call?) {

                }

                override fun onEnd(call: Call?) {

                }

                override fun onSucceed(data: HttpData<StudyInfoApi.Bean>?) {
                    // The study timer only starts when the response carries data.
                    if (data != null && data.data != null) {
                        // 开始学习计时
                        post(this@StudyActivity)
                        // All six lists are cleared, so a repeated load rebuilds them instead of
                        // appending to them.
                        newWordList.clear()
                        newWordRepeatList.clear()
                        reviewWordList.clear()
                        reviewWordRepeatList.clear()
                        allNewWordHistory.clear()
                        allReviewWordRepeatList.clear()
                        // isUse selects online mode. In that mode repeat queues are restored from
                        // the logs, and onDestroy uploads them again.
                        isOnlineMode = data.data!!.isUse
                        if (isOnlineMode) {
                            //有学习记录时按记录重新组合学习列表
                            if (!(TextUtils.isEmpty(data.data!!.newCardLog) && TextUtils.isEmpty(
                                    data.data!!.oldCardLog
                                ))
                            ) {
                                // Restoring requires at least one log, and each log is handled
                                // independently.
                                if (!TextUtils.isEmpty(data.data!!.newCardLog)) {
                                    // Log entries are decoded as SentenceInfo objects, so their
                                    // showTime and repeatCount values come from the log rather
                                    // than from the card list.
                                    val allReturnBean = Gson().fromJson<List<SentenceInfo>>(
                                        data.data!!.newCardLog,
                                        SentenceListTypeToken().type
                                    )
                                    var returnList = mutableListOf<Int>()
                                    var sendList = mutableListOf<Int>()
                                    // Each card in newCardList that has a log entry with the same
                                    // sentenceId resumes from that entry in newWordRepeatList.
                                    // returnList records the card index i and sendList records the
                                    // log index j.
                                    for (i in data.data!!.newCardList.indices) {
                                        for (j in allReturnBean.indices) {
                                            if (allReturnBean[j].sentenceId == data.data!!.newCardList[i].sentenceId) {
                                                newWordRepeatList.add(allReturnBean[j])
                                                returnList.add(i)
                                                sendList.add(j)
                                            }
                                        }
                                    }

                                    val interceptList = data.data!!.newCardList.toMutableList()
                                    if (returnList.size > 0) {
                                        for (i in returnList.indices) {
                                            // returnList is ascending because the outer loop walks
                                            // i upward, so subtracting the number of items already
                                            // removed keeps the indices valid. For example,
                                            // matches at 1 and 3 remove index 1, then index 3 - 1
                                            // = 2.
                                            interceptList.removeAt(returnList[i] - i)
                                        }
                                    }
                                    // Cards without a log entry remain unseen new cards.
                                    newWordList.addAll(interceptList)

                                    //去掉已匹配的记录
                                    val interceptReturnBeanList = allReturnBean.toMutableList()
                                    if (sendList.size > 0) {
                                        // Log indices follow card order rather than log order, so
                                        // they are sorted before the same shift-by-removed-count
                                        // removal.
                                        sendList.sort()
                                        for (i in sendList.indices) {
                                            interceptReturnBeanList.removeAt(sendList[i] - i)
                                        }
                                    }
                                    // Log entries that match no current card are carried in
                                    // allNewWordHistory, so the next upload writes them back.
                                    allNewWordHistory.addAll(interceptReturnBeanList)
                                }
                                if (!TextUtils.isEmpty(data.data!!.oldCardLog)) {
                                    // Review cards go through the same matching against
                                    // oldCardLog, which is decoded as an ArrayList.
                                    val allReturnBean = Gson().fromJson<ArrayList<SentenceInfo>>(
                                        data.data!!.oldCardLog,
                                        SentenceArrayListTypeToken().type
                                    )
                                    var returnList = mutableListOf<Int>()
                                    var sendList = mutableListOf<Int>()
                                    for (i in data.data!!.oldCardList.indices) {
                                        for (j in allReturnBean.indices) {
                                            if (allReturnBean[j].sentenceId == data.data!!.oldCardList[i].sentenceId) {
                                                reviewWordRepeatList.add(allReturnBean[j])
                                                returnList.add(i)
                                                sendList.add(j)
                                            }
                                        }
                                    }
                                    val interceptList = data.data!!.oldCardList.toMutableList()
                                    if (returnList.size > 0) {
                                        for (i in returnList.indices) {
                                            interceptList.removeAt(returnList[i] - i)
                                        }
                                    }
                                    reviewWordList.addAll(interceptList)

                                    //去掉已匹配的记录
                                    val interceptReturnBeanList = allReturnBean.toMutableList()
                                    if (sendList.size > 0) {
                                        sendList.sort()
                                        for (i in sendList.indices) {
                                            interceptReturnBeanList.removeAt(sendList[i] - i)
                                        }
                                    }
                                    allReviewWordRepeatList.addAll(interceptReturnBeanList)
                                }
                            } else {
                                // Without logs, cards are taken in server order as unseen cards.
                                if (data.data!!.newCardList.size != 0)
                                    newWordList.addAll(data.data!!.newCardList)
                                if (data.data!!.oldCardList.size != 0)
                                    reviewWordList.addAll(data.data!!.oldCardList)
                            }
                        } else {
                            // Offline mode hides the progress counters and ignores any logs.
                            infoBodyLayout.visibility = View.GONE
                            newWordList.addAll(data.data!!.newCardList)

                            reviewWordList.addAll(data.data!!.oldCardList)
                        }
                        // graduated offsets the done count. The totals include cards that were
                        // restored into repeat queues.
                        progressOffset = data.data!!.graduated
                        totalNewWords = data.data!!.newCardList.size
                        totalReviewWords = data.data!!.oldCardList.size

                        studySet = data.data!!.setting

                        if (studySet != null) {
                            studyMode = studySet!!.learnSort
                            //转换新词间隔
                            var temp = studySet!!.learnInterval.split(",")
                            // learnInterval holds comma-separated whole minutes; for example,
                            // "1,5,10" gives [1,5,10]. Each piece must parse with toInt, otherwise
                            // NumberFormatException is thrown.
                            newIntervals = IntArray(temp.size)
                            for (i in temp.indices) {
                                newIntervals!![i] = temp[i].toInt()
                            }
                            //转换复习间隔
                            temp = studySet!!.repeatInterval.split(",")
                            // repeatInterval is parsed the same way into reviewIntervals.
                            reviewIntervals = IntArray(temp.size)
                            for (i in temp.indices) {
                                reviewIntervals!![i] = temp[i].toInt()
                            }
                        }

                        //显示模式
                        sentenceStatus = data.data!!.isSystem
                        // isSystem 3 takes commentControl as the display mode, 1 forces mode 1,
                        // and any other value gives 0. onClick only passes on whether displayMode
                        // equals 1.
                        displayMode = if (data.data!!.isSystem == 3) {
                            data.data!!.commentControl
                        } else if (data.data!!.isSystem == 1) {
                            1
                        } else {
                            0
                        }
                        //习题开关
                        hasExercises = data.data!!.isAnswer
                        baseUrl = data.data!!.h5Url

                        // The first card is shown only after the intervals, mode and base URL are
                        // set, because showNextCard and the observer read them.
                        showNextCard()

                        previousStudyTime = data.data!!.learnTime
                        // learnTime is shown in whole minutes at 60 seconds each; for example, 150
                        // shows 2. run() later adds the session's seconds to it.
                        totalTimeView.text = "${if (data.data!!.learnTime == 0) "0" else "${data.data!!.learnTime / 60}"}"
                        // The hint is shown once; afterwards the flag stays true in PrefsStore.
                        if (PrefsStore.getBoolean("firstStudy") != true) {
                            toast(R.string.study_first_hint)
                            PrefsStore.putBoolean("firstStudy", true)
                        }
                    }

                }


            })
    }

    // 选择要学习的下一个新词
    private fun pickNewCard(): StudyCusBean? {
        // The head of the repeat queue wins when its showTime text sorts before now, meaning it is
        // due. It also wins when no unseen new card remains, so repeats are shown before their
        // time once unseen cards run out. Otherwise the next unseen card is used, and null is
        // returned only when both queues are empty.
        return if (newWordRepeatList.isNotEmpty() &&
            (newWordRepeatList[0].showTime.compareTo("${System.currentTimeMillis()}") < 0 || newWordList.isEmpty())
        ) {
            StudyCusBean(2, newWordRepeatList[0])
        } else if (newWordList.isNotEmpty()) {
            StudyCusBean(1, newWordList[0])
        } else {
            null
        }
    }

    // 选择要复习的下一个单词
    private fun pickReviewCard(): StudyCusBean? {
        // Same rule for review cards: type 4 comes from the repeat queue and type 3 from unseen
        // reviews.
        return if (reviewWordRepeatList.isNotEmpty() &&
            (reviewWordRepeatList[0].showTime.compareTo("${System.currentTimeMillis()}") < 0 || reviewWordList.isEmpty())
        ) {
            StudyCusBean(4, reviewWordRepeatList[0])
        } else if (reviewWordList.isNotEmpty()) {
            StudyCusBean(3, reviewWordList[0])
        } else {
            null
        }
    }

    // 根据学习模式选择下一个学习的单词
    private fun selectNextStudyCard(studyModelLocal: Int): StudyCusBean? {
        // Mode 0 tries new cards first and falls back to reviews. Any other value tries reviews
        // first. In both cases the other kind is used only when the preferred kind has nothing to
        // offer.
        return when (studyModelLocal) {
            //先新词后复习模式
            0 -> pickNewCard() ?: pickReviewCard()

            else -> pickReviewCard() ?: pickNewCard()
        }
    }

    //显示下一个学习词汇
    private fun showNextCard() {
        // studyMode 3 chooses 0 or 1 at random for each card. Otherwise, studyMode 1 gives 0 (new
        // cards first), studyMode 2 gives 1 (reviews first), and studyMode 0 gives -1, which also
        // means reviews first.
        val currentModel = if (studyMode == 3) Random().nextInt(2) else studyMode - 1
        // A null pick ends the session through the outer finishStudy.
        selectNextStudyCard(currentModel)?.let { nextWord ->
            currentSentence = nextWord.info
            currentType = nextWord.type
            currentSentence?.apply {
                // The audio button is shown only when the card has audio; the revoke and
                // display-full buttons follow isShow.
                audioPlayView.visibility = if (audio.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
                revokeView.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
                displayFullView.visibility =
                    if (isShow) View.VISIBLE else View.INVISIBLE

                // 获取唯一设备id
                val uniqueDeviceId =
                    Settings.System.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
                val token = PrefsStore.getString("userToken")
                // The page receives the device id, the stored user token, a source marker and the
                // card id. buildUrlWithTime then inserts a time parameter before the fragment.
                webView.loadUrl(
                    buildUrlWithTime(
                        "$baseUrl?UUID=${uniqueDeviceId}&token=${token}&source=android&cardId=$sentenceId"
                    )
                )

                //进度 单词总数-新词列表长度-复习词列表长度+已学总数=当前学习的进度
                val allShowSize =
                    totalNewWords - newWordList.size - newWordRepeatList.size + progressOffset + (totalReviewWords - reviewWordList.size - reviewWordRepeatList.size)+allNewWordHistory.size+newWordRepeatList.size+allReviewWordRepeatList.size+reviewWordRepeatList.size
                // Done count = processed new cards (total minus both new queues) + graduated
                // offset + processed reviews. This total adds both repeat queues and the
                // carried-over log entries back on top. Example: 10 new cards with 6 unseen and 2
                // repeating, offset 5, and 4 reviews with 3 unseen and 1 repeating, no history.
                // Done is 2 + 5 + 0 = 7, and this shows 7 + 2 + 1 = 10.
                studyCountView.text = allShowSize.toString()
                // Shows only the done count, which is 7 in the example above.
                reviewCountView.text =
                    (totalNewWords - newWordList.size - newWordRepeatList.size + progressOffset + (totalReviewWords - reviewWordList.size - reviewWordRepeatList.size)).toString()
            } ?: finishStudy()  // 完成所有选定模式的学习任务
        } ?: finishStudy()  // 选择下一个学习的单词失败，表示完成了所有同法的学习任务
        Timber.d("CurrentData   newWordList  %s", newWordList)
        Timber.d("CurrentData   newWordRepeatList  %s", newWordRepeatList)
        Timber.d("CurrentData   reviewWordList  %s", reviewWordList)
        Timber.d("CurrentData   reviewWordRepeatList  %s", reviewWordRepeatList)
    }

    // 完成学习任务并导航到相应的页面
    private fun finishStudy() {
        // Only online mode moves on to exercises or a completion screen, chosen by the isAnswer
        // flag. Offline mode just closes.
        if (isOnlineMode) {
            if (hasExercises) {
                //有练习页面
                StudyExercisesActivity.start(context, getString(BOOK_ID_KEY), getString(BOOK_NAME_KEY))
            } else {
                //无练习页面
                StudyCompleteActivity.start(context, getString(BOOK_ID_KEY), getString(BOOK_NAME_KEY))
            }
        }
        // finish() leads to onDestroy, which uploads the session time.
        finish()
    }

    // 上报当前卡片的按钮点击类型
    private fun reportStudyButtonClick(type: Int) {
        // Sends the button type for the current card. Nothing is sent when no card is shown, and
        // the success callback does nothing.
        currentSentence?.let { currentWord ->
            HttpClient.post(this)
                .api(StudyButtonClickApi().setCardId(currentWord.sentenceId).setType(type))
                .request(object : HttpCallback<HttpData<Any>>(this) {
                    override fun onSucceed(data: HttpData<Any>?) {

                    }
                })
        }
    }

    /**
     * This and the wrappers below only forward a fixed or given type to reportStudyButtonClick.
     */
    private fun reportStatusFour() {
        reportStudyButtonClick(4)
    }

    private fun reportStatusFive() {
        reportStudyButtonClick(5)
    }

    private fun reportStatusThree() {
        reportStudyButtonClick(3)
    }

    private fun reportStatus(type: Int) {
        reportStudyButtonClick(type)
    }

    private fun reportStatusZero() {
        reportStudyButtonClick(0)
    }

    private fun reportStatusValue(type: Int) {
        reportStudyButtonClick(type)
    }

    /**
     * 上报已学词汇
     */
    private fun uploadKnownWord(cardId: Int) {
        // Sends a PUT with the known card id and the book id; the success callback does nothing.
        HttpClient.put(this)
            .api(UploadKnowApi().setCardId(cardId).setBookId(getString(BOOK_ID_KEY)))
            .request(object : HttpCallback<HttpData<Any>>(this) {
                override fun onSucceed(data: HttpData<Any>?) {

                }


            })
    }

    /**
     * 上传知道了模式学习时长
     */
    private fun uploadKnowSession(studyTime: Long) {

        // The card id is lastCardId when set, otherwise the head of newWordList, otherwise 0; a
        // result of 0 is sent as null. Example: lastCardId 0 with head id 42 gives "42", while an
        // empty list gives null.
        val apiBean = StudyKnowUploadApi()
            .setLearnTime("$studyTime").setBookId(getString(BOOK_ID_KEY)).setCardId(
                if ((if (lastCardId == 0)
                        if (newWordList.size == 0) 0 else newWordList[0].sentenceId
                    else lastCardId) !=0
            ){
                (if (lastCardId == 0)
                    if (newWordList.size == 0) 0 else newWordList[0].sentenceId
                else lastCardId).toString()
            }else null
            )

        // The request is not sent here; it is published on the cpKnowUpload key for an observer of
        // that key to send.
        LiveEventBus.get<StudyKnowUploadApi>("cpKnowUpload").post(apiBean)
    }

    /**
     * 上传学习时长
     */
    private fun uploadStudySession(studyTime: Long) {
        // Adds the still-pending repeat queues to the carried-over entries, so the logs hold every
        // card still in a repeat stage. The lists are changed in place, and this method runs only
        // from onDestroy.
        allNewWordHistory.addAll(newWordRepeatList)
        allReviewWordRepeatList.addAll(reviewWordRepeatList)
        // Both logs are JSON arrays of SentenceInfo, the same form requestInfo decodes from
        // newCardLog and oldCardLog.
        val apiBean = StudyUploadApi()
            .setTime("$studyTime").setBookId(getString(BOOK_ID_KEY))
            .setNewCardLog(Gson().toJson(allNewWordHistory))
            .setReviewCardLog(Gson().toJson(allReviewWordRepeatList))
        // Published for whichever observer listens on cpStudyUpload.
        LiveEventBus.get<StudyUploadApi>("cpStudyUpload").post(apiBean)

    }

    /**
     * Seconds counted by run() in this session. onDestroy uploads only when the value is above 0.
     */
    private var studyTimeDelayer = 0L

    /**
     * 每秒更新学习时间的任务，每调用一次后延时1秒再次执行
     */
    override fun run() {
        // Each tick adds one second and displays (server seconds + session seconds) / 60 in whole
        // minutes; for example, 170 + 10 shows 3. studyTimerTask then schedules the next tick 1000
        // ms later.
        studyTimeDelayer++
        totalTimeView.text = ((previousStudyTime + studyTimeDelayer) / 60).toString()
        post(studyTimerTask)
        Timber.d("学习时长 %s", studyTimeDelayer)
    }

    /**
     * 普通页面监听回调
     */
    inner class BrowserPageCallback : BrowserView.PageClient() {

        /**
         * 网页开始加载
         */
        override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
        }

        /**
         * 网页加载结束
         */
        override fun onPageFinished(view: WebView, url: String) {

        }

        /**
         * 网页加载错误
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        }
    }

    /**
     * 网页加载上下文回调
     */
    inner class BrowserChromeCallback(webView: BrowserView) : BrowserView.ChromeClient(webView) {

        /**
         * 网页标题发生变化
         */
        override fun onReceivedTitle(view: WebView, title: String?) {
        }

        /**
         * 网页图标发生改变
         */
        override fun onReceivedIcon(view: WebView, icon: Bitmap?) {
        }

        /**
         * 网页加载进度变化
         */
        override fun onProgressChanged(view: WebView, progress: Int) {
        }
    }

    /**
     * 学习js交互
     */
    class JsBridge {}


    /**
     * 拼接url添加时间撮
     */

    private fun buildUrlWithTime(url: String): String {
        // Inserts time=<now millis> into the query just before the # fragment, then appends ? or &
        // to the fragment depending on whether the fragment already contains a ?. Example:
        // "base#/p?cardId=7" has no query before the #, so it becomes "base?time=T#/p?cardId=7&".
        // A URL without a fragment yields an empty string.
        var editorUrl = ""

        val hashValue = Uri.parse(url).fragment
        val queryValue = Uri.parse(url).query
        val split: String
        if (hashValue != null) {
            split = if (hashValue.contains("?")) {
                "&"
            } else {
                "?"
            }
            editorUrl = if (queryValue != null) {
                url.substring(0, url.indexOf("#")) + "&time=${System.currentTimeMillis()}" + "#" + hashValue + split
            } else {
                url.substring(0, url.indexOf("#")) + "?time=${System.currentTimeMillis()}" + "#" + hashValue + split
            }
        }
        return editorUrl
    }

    /**
     * These two receive evaluateJavascript results, which are not used.
     */
    private fun onShowAllResult(result: String) {
    }

    private fun onHiddenAllResult(result: String) {
    }

    // 开始播放音频
    private fun playAudio(audioUrl: String) {
        // 先取消之前的延时任务（如果有的话）
        removeCallbacks(stopAudioTask)

        // A tap while audio is playing stops and releases the player and returns, so the button
        // toggles playback.
        mediaPlayer?.let {
            if (it.isPlaying) {
                // 停止当前播放
                updateAudioIcon(false)
                it.stop()
                it.release()
                mediaPlayer = null
                return
            }
        }

        // 创建并开始播放新音频
        try {
            // Any stopped or finished player is released before a new one is created.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.apply {
                setDataSource(audioUrl)
                // prepareAsync() returns at once; the listener runs when the source is ready and
                // duration can be read.
                setOnPreparedListener {

                    // stopAudioTask resets the icon after the clip's duration in milliseconds. It
                    // is removed at the top of playAudio, in onPause and in onDestroy.
                    postDelayed(stopAudioTask, duration.toLong())

                    start()
                    updateAudioIcon(true)
                }
                prepareAsync()
            }
        } catch (e: IllegalArgumentException) {
            // Errors from setDataSource or prepareAsync are only printed, and the icon is not
            // switched to playing.
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // 停止播放的Runnable任务
    private val stopAudioTask = Runnable {
        // Stops the player without releasing it; release happens on the next playAudio call or in
        // onDestroy.
        updateAudioIcon(false)
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
        }
    }

    // 延时1秒后再次执行计时任务
    private val studyTimerTask = Runnable {
        // Inside this lambda, this refers to the activity, so the activity's run() is scheduled
        // again after 1000 ms.
        postDelayed(this, 1000L)
    }


    /**
     * Shows an animated GIF while audio plays and a static image otherwise.
     */
    private fun updateAudioIcon(isPlaying: Boolean) {
        (if (isPlaying) {
            Glide
                .with(context)
                .asGif()
                .load(R.drawable.xiaolaba)
        } else {
            Glide
                .with(context)
                .load(R.mipmap.laba)
        }).into(audioPlayView)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // With no current card, this button ends the session. Otherwise the card and the
            // settings go to StudyDetailActivity as JSON, together with whether displayMode is 1,
            // mode 3 for online or 2 for offline, and whether sentenceStatus is 0. The observer in
            // initData listens on StudyDetailActivity.KEY_STATUS.
            R.id.btn_study_answer_show -> {
                if (currentSentence == null) {
                    finishStudy()
                } else {
                    StudyDetailActivity.startHideIncluded(
                        context,
                        currentType,
                        Gson().toJson(currentSentence),
                        Gson().toJson(studySet),
                        getString(BOOK_NAME_KEY),
                        displayMode == 1,
                        when {
                            isOnlineMode -> {
                                3
                            }

                            else -> {
                                2
                            }
                        },
                        sentenceStatus == 0
                    )
                }
            }

            R.id.view_study_audio_play -> {
                // Plays only when the card has an audio URL.
                if (currentSentence != null && !TextUtils.isEmpty(currentSentence?.audio)) {
                    // 音频播放逻辑
                    playAudio(currentSentence!!.audio)
                }
            }

            R.id.view_study_revoke -> {
                // These two call the page functions hiddenAll and showAll in the loaded card page;
                // their results go to empty callbacks.
                webView.evaluateJavascript("javascript:hiddenAll()", ::onHiddenAllResult)
            }

            R.id.view_study_display_full -> {
                webView.evaluateJavascript("javascript:showAll()", ::onShowAllResult)
            }

            else -> {}
        }
    }

    /**
     * 对象销毁时调用
     */
    override fun onDestroy() {
        //提交当前学习的时间
        if (studyTimeDelayer > 0) {
            // Uploads need at least one timer tick and loaded settings. Online sessions send the
            // time plus the repeat logs, while offline sessions send the time plus a card id.
            if (studySet != null) {
                if (isOnlineMode) {
                    uploadStudySession(studyTimeDelayer)
                } else {
                    uploadKnowSession(studyTimeDelayer)
                }
            }
        }
        super.onDestroy()

        // After super.onDestroy, pending audio and timer callbacks are removed and the player is
        // released.
        removeCallbacks(stopAudioTask)
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        removeCallbacks(studyTimerTask)
        //释放时间
        studyTimeDelayer = 0L
    }

    override fun onPause() {
        super.onPause()

        // Stops playback when the screen is left; the player object is kept until the next play or
        // onDestroy.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer?.stop()
            // 停止图标动画
            updateAudioIcon(false)
            // 移除停止播放任务
            removeCallbacks(stopAudioTask)
        }
    }

}

/**
 * Orders cards by showTime text. showTime is epoch milliseconds written as digits, so text order
 * equals time order while both values have the same number of digits, and a sorted queue's head is
 * then the earliest due. The functions below are identical and differ only in which observer
 * branch uses them.
 */
private fun compareNewRepeatByDue(a: StudyInfoApi.SentenceInfo, b: StudyInfoApi.SentenceInfo): Int =
    a.showTime.compareTo(b.showTime)

private fun compareNewByDue(a: StudyInfoApi.SentenceInfo, b: StudyInfoApi.SentenceInfo): Int =
    a.showTime.compareTo(b.showTime)

private fun compareReviewByDue(a: StudyInfoApi.SentenceInfo, b: StudyInfoApi.SentenceInfo): Int =
    a.showTime.compareTo(b.showTime)

private fun compareReviewRepeatByDue(a: StudyInfoApi.SentenceInfo, b: StudyInfoApi.SentenceInfo): Int =
    a.showTime.compareTo(b.showTime)

private fun compareNewRepeatByTime(a: StudyInfoApi.SentenceInfo, b: StudyInfoApi.SentenceInfo): Int =
    a.showTime.compareTo(b.showTime)

private fun compareRepeatByTime(a: StudyInfoApi.SentenceInfo, b: StudyInfoApi.SentenceInfo): Int =
    a.showTime.compareTo(b.showTime)

private fun compareReviewRepeatByTime(a: StudyInfoApi.SentenceInfo, b: StudyInfoApi.SentenceInfo): Int =
    a.showTime.compareTo(b.showTime)
