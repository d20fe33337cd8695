/*
 * Runs a timed exercise session over one book's questions, fetched by book id and held in a
 * mutable queue that questionIndex walks through. Questions whose testType is MODE_ONE are shown
 * as a choice list in one frame. All others are fill-in sentences in the other frame, answered
 * either by tapping word-bank entries into blanks or by typing into blank cells. Each checked
 * answer shows a full-screen result popup, then sends 111 or 222 to CountDownHandler one second
 * later; 111 removes the question and advances, 222 opens the sentence detail and moves the
 * question to the end of the queue. The fill grids' adapters hold the same slot lists the activity
 * edits, so after setupQuestion those lists are cleared and refilled in place rather than
 * replaced.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi
import com.torrelia.miaoji.http.api.zenvitec.StudyTestApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.http.HttpClient
import app.common.util.JsonHelper
import app.picker.DictionAdapter
import app.picker.MatchingAdapter
import app.picker.TianjuAdapter
import app.picker.TzAdapter
import app.util.DebounceUtil

class StudyExercisesActivity : BaseActivity() {

    /**
     * Used only while a MODE_ONE question is shown; loadQuestions and showNextQuestion fill them
     * from the current question.
     */
    val matchingsText by lazy { findViewById<TextView>(R.id.tx_matchings) }
    val matchingsRecycler by lazy { findViewById<RecyclerView>(R.id.recy_matching) }
    val skipLayout by lazy { findViewById<LinearLayout>(R.id.lin_skip) }
    val matchingImage by lazy { findViewById<ImageView>(R.id.ima_matching) }

    /**
     * Used only while a fill question is shown, which means any testType other than MODE_ONE.
     */
    val tzTitleText by lazy { findViewById<TextView>(R.id.tx_TZmodle) }
    val tzRecycler by lazy { findViewById<RecyclerView>(R.id.recy_TZ) }
    val juziRecycler by lazy { findViewById<RecyclerView>(R.id.recy_juzi) }
    val tianziText by lazy { findViewById<TextView>(R.id.tx_tianzis) }
    val tzNameText by lazy { findViewById<TextView>(R.id.tx_TZname) }

    val tianziRecycler by lazy { findViewById<RecyclerView>(R.id.recy_tianzi) }
    val tzDeleteLayout by lazy { findViewById<LinearLayout>(R.id.lin_TZ_delete) }
    val tzSkipLayout by lazy { findViewById<LinearLayout>(R.id.lin_TZ_skip) }
    val tzNextLayout by lazy { findViewById<LinearLayout>(R.id.lin_TZ_next) }
    val tianziLayout by lazy { findViewById<LinearLayout>(R.id.lin_tianzi) }

    val testOneFrame by lazy { findViewById<FrameLayout>(R.id.fl_exercies_testone) }
    val testTwoFrame by lazy { findViewById<FrameLayout>(R.id.fl_exercies_testtwo) }

    /**
     * Questions still in play, in order. Removing the current entry and then decrementing
     * questionIndex before showNextQuestion makes the same index point at the question that took
     * its place.
     */
    val questions = mutableListOf<StudyTestApi.QuestionBean>()
    val choices = mutableListOf<String>()
    var correctAnswer: String? = null
    var resultPopup: PopupWindow? = null
    /**
     * Index of the current question. It briefly drops to -1 when the first question is removed or
     * moved, and showNextQuestion raises it back to 0.
     */
    var questionIndex = 0
    var countDownHandler: CountDownHandler? = null
    /**
     * Gets one entry per correct answer and is only ever tested for being non-empty. Once
     * showNextQuestion wraps to index 0 with any entry present, the session ends.
     */
    var completedIndexes: ArrayList<Int> = ArrayList()
    var finished = false
    var currentType: Int? = null
    var questionText: String? = null
    /**
     * Options of the current fill question, shared by reference with DictionAdapter, so it is
     * refilled in place.
     */
    var wordBank: ArrayList<String> = ArrayList()
    /**
     * Word-bank positions already placed into a blank, also handed to DictionAdapter. Taps and
     * reveals only add to it while its size differs from blankCount.
     */
    val usedWordIndexes: MutableList<Int> = mutableListOf()
    val answerChars = ArrayList<String>()
    /**
     * One entry per sentenceFill character, with "" for each blank. It is the typed grid's model
     * and what onCheckClick compares while that grid is shown.
     */
    var answerSlots: ArrayList<String> = ArrayList()
    var answerAdapter: TzAdapter? = null
    var wordAdapter: DictionAdapter? = null
    var tianziAdapter: TianjuAdapter? = null
    /**
     * One entry per title character, with \t for each blank still open. It is the word-bank answer
     * row's model.
     */
    var questionSlots: ArrayList<String> = ArrayList()
    /**
     * Word-bank positions already tapped or filled by a reveal; onChoiceSelected ignores further
     * taps on these.
     */
    val selectedIndexes: MutableList<Int> = mutableListOf()
    var blankCount = 0
    val questionBlankFlags: MutableList<Boolean> = mutableListOf()
    val answerBlankFlags: MutableList<Boolean> = mutableListOf()
    var choiceAdapter: MatchingAdapter? = null
    /**
     * True while the word-bank grids are shown; onToggleViewClick flips it.
     */
    var answerVisible = true
    /**
     * Cell the typed grid should focus next, kept by onAnswerBlankChanged.
     */
    var selectedIndex = -1
    var answerText: String? = null
    /**
     * Set by any reveal. While true, onCheckClick treats the answer as wrong even when the text
     * matches. Only showNextQuestion clears it, on moving to a fill question; resetQuestionState
     * does not.
     */
    var hasSwapped = false
    /**
     * One-shot flag so a reveal marks at most one matching word-bank entry.
     */
    var swapPending = 0

    override fun getLayoutId(): Int = R.layout.study_exercises_activity

    /**
     * Starts the question request, then creates the handler and the first tick. onDestroy and
     * every answer path dereference countDownHandler with !!, so it must exist before any of them
     * runs.
     */
    override fun initData() {
        completedIndexes = ArrayList()
        wordBank = ArrayList()
        questionIndex = 0
        loadQuestions()
        countDownHandler = CountDownHandler(this)
        countDownHandler!!.sendMessageDelayed(
            countDownHandler!!.obtainMessage().also {
                it.arg1 = 0
                it.arg2 = 1
                it.what = 8888
                it.obj = 0
            }, 0
        )
    }

    override fun initView() {
        bindClickListeners()
    }

    /**
     * Handler() takes the looper of the thread that constructs it. The handler holds a strong
     * reference to the activity, and onDestroy removes its queued messages.
     */
    class CountDownHandler(context: StudyExercisesActivity) : Handler() {
        val activity: StudyExercisesActivity = context

        // 111: correct answer, 222: wrong answer, 8888: countdown tick
        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            val host = activity
            when (message.what) {
                111 -> host.onCorrectAnswer()
                222 -> host.showWrongAnswerDetail()
                // Each tick schedules the next one a second later with count plus one and stops
                // after the tick whose count is 60, so a chain started at 0 runs 61 ticks. Ticks
                // have no other effect here.
                8888 -> {
                    val count = message.obj as Int
                    val next = Message.obtain()
                    next.arg1 = 0
                    next.arg2 = 1
                    next.what = 8888
                    next.obj = count + 1
                    if (count < 60) {
                        sendMessageDelayed(next, 1000)
                    }
                }
            }
        }
    }

    /**
     * Ignores a tap on a word-bank entry that is already placed, so one entry fills at most one
     * blank.
     */
    fun onChoiceSelected(index: Int) {
        if (selectedIndexes.size <= 0 || !selectedIndexes.contains(index)) {
            onChoiceSelectedInternal(index)
        }
    }

    /**
     * A null result is dropped. A non-null one takes the same popup and delayed 111/222 path as
     * every other checked answer.
     */
    fun onMatchResult(isCorrect: Boolean?) {
        if (isCorrect != null) {
            onAnswerChecked(isCorrect)
        }
    }

    /**
     * Same forwarding as onMatchResult; showNextQuestion attaches this one when it builds the
     * choice adapter on its wrap branch.
     */
    fun onAnswerResult(isCorrect: Boolean?) {
        if (isCorrect != null) {
            onAnswerChecked(isCorrect)
        }
    }

    /**
     * Acts only on REQUEST_CODE with data, and moves the current question to the end. Example: [A,
     * B, C] at index 0 becomes [B, C, A]; the index goes to -1, and showNextQuestion raises it to
     * 0 and shows B.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && data != null) {
            val removed = questions[questionIndex]
            questions.removeAt(questionIndex)
            questions.add(questions.size, removed)
            questionIndex--
            showNextQuestion()
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending tick, result message and callback, so
     * none runs after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownHandler!!.removeMessages(8888)
        countDownHandler!!.removeMessages(111)
        countDownHandler!!.removeMessages(222)
        countDownHandler!!.removeCallbacksAndMessages(null)
    }

    /**
     * Closes any soft keyboard that focusEditText opened before the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    /**
     * Does nothing when no view has focus.
     */
    fun hideKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val focusView = currentFocus
        if (focusView != null && inputMethodManager.isActive) {
            inputMethodManager.hideSoftInputFromWindow(focusView.windowToken, 0)
        }
    }

    /**
     * Only the first question's testType picks the starting frame, and it builds either the fill
     * grids or the choice list for index 0. The choice adapter built here reports straight to
     * onAnswerChecked. A null data list throws at !!, and an empty one leaves the screen
     * unchanged.
     */
    fun loadQuestions() {
        HttpClient.get(this)
            .api(StudyTestApi().setBookId(getString("studyBookId")))
            .request(object : HttpCallback<HttpData<List<StudyTestApi.QuestionBean>>>(this@StudyExercisesActivity) {
                override fun onSucceed(httpData: HttpData<List<StudyTestApi.QuestionBean>>?) {
                    val cards = httpData?.data!!
                    if (cards.size > 0) {
                        questions.clear()
                        questions.addAll(cards)
                        if (questions[0].testType != MODE_ONE) {
                            testTwoFrame.visibility = View.VISIBLE
                            testOneFrame.visibility = View.GONE
                            setupQuestion()
                            return
                        }
                        testOneFrame.visibility = View.VISIBLE
                        testTwoFrame.visibility = View.GONE
                        // questionIndex is still 0 here, as initData set it.
                        matchingsText.text = questions[questionIndex].analysis
                        choices.addAll(questions[questionIndex].options)
                        currentType = questions[questionIndex].answerNum
                        matchingsRecycler.layoutManager = LinearLayoutManager(this@StudyExercisesActivity)
                        matchingsRecycler.setNestedScrollingEnabled(false)
                        matchingsRecycler.setHasFixedSize(true)
                        choiceAdapter = MatchingAdapter(choices, currentType, this@StudyExercisesActivity)
                        choiceAdapter!!.setListener { onAnswerChecked(it) }
                        matchingsRecycler.adapter = choiceAdapter
                        choiceAdapter!!.notifyDataSetChanged()
                    }
                }
            })
    }

    /**
     * Both branches build the same full-screen popup, showing a success icon or a failure message.
     * They differ only in which layout is inflated as the view passed to showAtLocation.
     * resultPopup keeps the latest popup so the 111 and 222 handlers can dismiss it.
     */
    fun showResultPopup(isCorrect: Boolean) {
        val parentView: View
        if (questions[questionIndex].testType == MODE_ONE) {
            val layout = LayoutInflater.from(this).inflate(R.layout.popu_test, null as ViewGroup?, false)
            // MATCH_PARENT in both directions, so the popup covers the screen. Outside
            // touches do not close it. The 111/222 handlers dismiss it.
            resultPopup = PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                contentView = layout
                isOutsideTouchable = false
            }
            val icon = layout.findViewById<ImageView>(R.id.ima_test)
            val text = layout.findViewById<TextView>(R.id.tx_test)
            val title = layout.findViewById<LinearLayout>(R.id.lin_test)
            if (isCorrect) {
                icon.visibility = View.VISIBLE
                text.text = "恭喜你，回答正确"
            } else {
                icon.visibility = View.GONE
                text.text = "很遗憾，再接再厉"
            }
            parentView = LayoutInflater.from(this).inflate(R.layout.study_activity_mactching, null)
        } else {
            val layout = LayoutInflater.from(this).inflate(R.layout.popu_test, null as ViewGroup?, false)
            resultPopup = PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                contentView = layout
                isOutsideTouchable = false
            }
            val icon = layout.findViewById<ImageView>(R.id.ima_test)
            val text = layout.findViewById<TextView>(R.id.tx_test)
            if (isCorrect) {
                icon.visibility = View.VISIBLE
                text.text = "恭喜你，回答正确"
            } else {
                icon.visibility = View.GONE
                text.text = "很遗憾，再接再厉"
            }
            parentView = LayoutInflater.from(this).inflate(R.layout.study_activity_tianzi, null)
        }
        resultPopup?.showAtLocation(parentView, Gravity.CENTER, 0, 0)
    }

    /**
     * Fills the first open blank with the tapped option. Example: slots [春, \t, 秋, \t] and options
     * [花, 月]; tapping index 1 finds \t at 1 and gives [春, 月, 秋, \t]. The position found in the
     * joined string equals the slot index only while each earlier slot holds one character. With
     * no blank left, the tap does nothing.
     */
    fun onChoiceSelectedInternal(index: Int) {
        val queryText = questionSlots.joinToString("")
        if (queryText.contains("\t")) {
            if (usedWordIndexes.size != blankCount && !usedWordIndexes.contains(index)) {
                usedWordIndexes.add(index)
            }
            val blankIndex = queryText.indexOf("\t")
            selectedIndexes.add(index)
            questionSlots.removeAt(blankIndex)
            questionSlots.add(blankIndex, questions[questionIndex].options[index])
            wordAdapter!!.notifyDataSetChanged()
            answerAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * "#" in title and sentenceFill marks a blank. Example: "春#秋#" gives slots [春, \t,
     * 秋, \t] and blankCount 2. This method appends to the flag lists and blankCount without
     * clearing them. Later questions rely on resetQuestionState to clear and rebuild them.
     */
    fun setupQuestion() {
        tianziText.text = questions[questionIndex].analysis
        tzNameText.text = "——" + questions[questionIndex].source
        correctAnswer = questions[questionIndex].originTitle
        // Fresh lists are created here and handed to new adapters below. resetQuestionState later
        // edits these same instances.
        questionSlots = ArrayList()
        answerSlots = ArrayList()
        questionText = questions[questionIndex].title
        answerText = questions[questionIndex].sentenceFill
        for (i in 0 until questions[questionIndex].title.length) {
            val char = questionText!!.substring(i, i + 1)
            if (char == "#") {
                blankCount++
                questionBlankFlags.add(true)
                questionSlots.add("\t")
            } else {
                questionBlankFlags.add(false)
                questionSlots.add(char)
            }
        }
        for (i in 0 until questions[questionIndex].sentenceFill.length) {
            val char = answerText!!.substring(i, i + 1)
            if (char == "#") {
                answerChars.add("")
                answerBlankFlags.add(true)
                answerSlots.add("")
            } else {
                answerSlots.add(char)
                answerChars.add(char)
                answerBlankFlags.add(false)
            }
        }
        usedWordIndexes.clear()
        selectedIndexes.clear()
        // 13 columns for each sentence row. The word bank below uses 4 columns with vertical
        // scrolling turned off.
        tzRecycler.layoutManager = GridLayoutManager(this, 13)
        tzRecycler.setHasFixedSize(true)
        tzRecycler.setNestedScrollingEnabled(false)
        answerAdapter = TzAdapter(this, questionSlots, questionBlankFlags)
        tzRecycler.adapter = answerAdapter

        // wordBank is not cleared here. showNextQuestion follows setupQuestion with
        // resetQuestionState, which clears and refills it.
        wordBank.addAll(questions[questionIndex].options)
        tianziRecycler.layoutManager = object : GridLayoutManager(this, 4) {
            override fun canScrollVertically(): Boolean = false
        }
        tianziRecycler.setHasFixedSize(true)
        tianziRecycler.setNestedScrollingEnabled(false)
        wordAdapter = DictionAdapter(this, wordBank, usedWordIndexes)
        tianziRecycler.adapter = wordAdapter
        wordAdapter!!.setListener { onChoiceSelected(it) }

        juziRecycler.layoutManager = GridLayoutManager(this, 13)
        juziRecycler.setHasFixedSize(true)
        juziRecycler.setNestedScrollingEnabled(false)
        // TianjuAdapter gets selectedIndex's value at creation. Later focus moves go through
        // setFocusPosition in onAnswerBlankChanged.
        tianziAdapter = TianjuAdapter(this, answerSlots, answerBlankFlags, selectedIndex)
        tianziAdapter!!.setListener(object : TianjuAdapter.TianjuListener {
            override fun onTextEdited(position: Int, slot: String?) {
                onAnswerBlankChanged(position, slot)
            }

            override fun onFocused(editText: EditText?) {
                if (editText != null) {
                    focusEditText(editText)
                }
            }
        })
        juziRecycler.adapter = tianziAdapter
    }

    /**
     * Makes the cell focusable first, because requestFocus has no effect on a view that cannot
     * take focus. Then it asks the window to keep the soft keyboard shown.
     */
    fun focusEditText(editText: EditText) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Stores the edited text in its slot, then moves the focus to the first slot still empty.
     * Example: [春, "", 秋, ""] with position 1 set to 花 joins to 春花秋\t, so the focus goes to 3.
     * When no slot is empty, the focus stays where it was. slot must be non-null.
     */
    fun onAnswerBlankChanged(position: Int, slot: String?) {
        answerSlots.removeAt(position)
        answerSlots.add(position, slot!!)
        val blankIndex = answerSlots.joinToString("") { if (it == "") "\t" else it }.indexOf("\t")
        if (blankIndex != -1) {
            selectedIndex = blankIndex
            tianziAdapter!!.setFocusPosition(selectedIndex)
            tianziAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds the current fill question's state in place. The adapters built by setupQuestion
     * still point at these lists, so clearing and refilling them and then notifying redraws all
     * three grids. It requires those adapters to exist, and it restarts the countdown.
     */
    fun resetQuestionState() {
        startCountDown()
        blankCount = 0
        usedWordIndexes.clear()
        selectedIndexes.clear()
        questionSlots.clear()
        questionBlankFlags.clear()
        answerSlots.clear()
        answerBlankFlags.clear()
        answerChars.clear()
        wordBank.clear()
        wordBank.addAll(questions[questionIndex].options)
        questionText = questions[questionIndex].title
        answerText = questions[questionIndex].sentenceFill
        for (i in 0 until questions[questionIndex].title.length) {
            val char = questionText!!.substring(i, i + 1)
            if (char == "#") {
                blankCount++
                questionBlankFlags.add(true)
                questionSlots.add("\t")
            } else {
                questionBlankFlags.add(false)
                questionSlots.add(char)
            }
        }
        for (i in 0 until questions[questionIndex].sentenceFill.length) {
            val char = answerText!!.substring(i, i + 1)
            if (char == "#") {
                answerBlankFlags.add(true)
                answerSlots.add("")
                answerChars.add("")
            } else {
                answerSlots.add(char)
                answerChars.add(char)
                answerBlankFlags.add(false)
            }
        }
        wordAdapter!!.notifyDataSetChanged()
        answerAdapter!!.notifyDataSetChanged()
        tianziAdapter!!.notifyDataSetChanged()
    }

    /**
     * Handles the delayed 111 message. Removing the question and decrementing the index lets
     * showNextQuestion land on its successor. Example: [A, B, C] at index 1 becomes [A, C] at
     * index 0, and showNextQuestion raises it to 1 and shows C.
     */
    fun onCorrectAnswer() {
        resultPopup?.dismiss()
        countDownHandler!!.removeMessages(111)
        completedIndexes.add(1)
        questions.removeAt(questionIndex)
        if (questions.size == 0) {
            completedIndexes.clear()
            finished = true
            StudyCompleteActivity.start(getContext(), getString("studyBookId"), getString("studyBookName"))
            finish()
        } else {
            if (questions[questionIndex].clickStatus) {
                questions[questionIndex].wrongAnswer
            }
            questionIndex--
            showNextQuestion()
        }
    }

    /**
     * Runs one second after a wrong answer. It returns early when the screen is closing.
     * Otherwise it moves the failed question to the end, as onActivityResult does. If that
     * question was already last, it is shown again straight away.
     */
    fun advanceAfterDelay() {
        if (isFinishing) return
        val removed = questions[questionIndex]
        questions.removeAt(questionIndex)
        questions.add(questions.size, removed)
        questionIndex--
        showNextQuestion()
    }

    /**
     * Advances the index by one, or wraps to 0 when it was on the last question; at the wrap, any
     * recorded correct answer ends the session. Fill questions build their adapters once through
     * setupQuestion and then reuse them through resetQuestionState, which also restarts the
     * countdown. Choice questions refill choices, build their adapter once, and reach the notify
     * and startCountDown at the end.
     */
    fun showNextQuestion() {
        if (questionIndex != questions.size - 1) {
            questionIndex++
            if (questions[questionIndex].testType != MODE_ONE) {
                if (wordAdapter == null) {
                    setupQuestion()
                }
                testTwoFrame.visibility = View.VISIBLE
                testOneFrame.visibility = View.GONE
                tianziText?.text = questions[questionIndex].analysis
                tzNameText.text = "——" + questions[questionIndex].source
                correctAnswer = questions[questionIndex].originTitle
                resetQuestionState()
                hasSwapped = false
                return
            }
            testOneFrame.visibility = View.VISIBLE
            testTwoFrame.visibility = View.GONE
            // choices is the list the adapter holds, so it is cleared and refilled rather than
            // replaced.
            choices.clear()
            choices.addAll(questions[questionIndex].options)
            currentType = questions[questionIndex].answerNum
            if (choiceAdapter == null) {
                matchingsRecycler.layoutManager = LinearLayoutManager(this)
                choiceAdapter = MatchingAdapter(choices, currentType, this)
                choiceAdapter!!.setListener { onMatchResult(it) }
                matchingsRecycler.adapter = choiceAdapter
            }
            choiceAdapter!!.setSelectedPosition(currentType)
            matchingsText.text = questions[questionIndex].analysis
        } else {
            questionIndex = 0
            if (completedIndexes.size > 0) {
                completedIndexes.clear()
                finished = true
                StudyCompleteActivity.start(getContext(), getString("studyBookId"), getString("studyBookName"))
                finish()
                return
            }
            if (questions[questionIndex].testType != MODE_ONE) {
                if (wordAdapter == null) {
                    setupQuestion()
                }
                testTwoFrame.visibility = View.VISIBLE
                testOneFrame.visibility = View.GONE
                tianziText?.text = questions[questionIndex].analysis
                tzNameText.text = "——" + questions[questionIndex].source
                correctAnswer = questions[questionIndex].originTitle
                resetQuestionState()
                hasSwapped = false
                return
            }
            testOneFrame.visibility = View.VISIBLE
            testTwoFrame.visibility = View.GONE
            choices.clear()
            choices.addAll(questions[questionIndex].options)
            currentType = questions[questionIndex].answerNum
            if (choiceAdapter == null) {
                choiceAdapter = MatchingAdapter(choices, currentType, this)
                matchingsRecycler.layoutManager = LinearLayoutManager(this)
                choiceAdapter!!.setListener { onAnswerResult(it) }
                matchingsRecycler.adapter = choiceAdapter
            }
            choiceAdapter!!.setSelectedPosition(currentType)
            matchingsText?.text = questions[questionIndex].analysis
        }
        choiceAdapter!!.notifyDataSetChanged()
        startCountDown()
    }

    /**
     * Removing the queued ticks first keeps only one chain running, and the new chain counts again
     * from 0.
     */
    fun startCountDown() {
        countDownHandler!!.removeMessages(8888)
        countDownHandler!!.sendMessageDelayed(
            countDownHandler!!.obtainMessage().also {
                it.arg1 = 0
                it.arg2 = 1
                it.what = 8888
                it.obj = 0
            }, 0
        )
    }

    /**
     * The popup appears at once. The 111 or 222 message sent one second later dismisses it and
     * moves on.
     */
    fun onAnswerChecked(isCorrect: Boolean) {
        showResultPopup(isCorrect)
        val msg = Message.obtain().also {
            it.arg1 = 0
            it.arg2 = 1
            it.what = if (isCorrect) 111 else 222
            it.obj = if (isCorrect) 0 else 1
        }
        countDownHandler!!.sendMessageDelayed(msg, 1000)
    }

    /**
     * Handles the delayed 222 message. It stops the countdown and opens the detail screen with the
     * current sentence serialized as JSON by Gson. One second later, advanceAfterDelay moves this
     * question to the end of the queue.
     */
    fun showWrongAnswerDetail() {
        countDownHandler!!.removeMessages(222)
        countDownHandler!!.removeMessages(8888)
        val sentenceInfo = StudyInfoApi.SentenceInfo(questions[questionIndex].sentenceId, 0, false, false, "", "", 0, 0, 0, 0, 0, 0).apply {
            sentenceId = questions[questionIndex].sentenceId
        }
        StudyDetailActivity.start(
            getContext(),
            0,
            JsonHelper.getSingletonGson().toJson(sentenceInfo),
            "",
            getString("studyBookName"),
            false,
            1
        )
        // questionIndex must still point at the failed question when this runs, because
        // advanceAfterDelay re-queues questions[questionIndex].
        postDelayed({ advanceAfterDelay() }, 1000)
        resultPopup!!.dismiss()
    }

    /**
     * MODE_ONE is the testType shown as a choice list. REQUEST_CODE is the only request code
     * onActivityResult acts on.
     */
    companion object Launcher {
        const val MODE_ONE = 1
        const val REQUEST_CODE = 1002

        /** A matching answer's result, from ExercisesSyncListener. */
        @JvmStatic
        fun forwardMatchResult(activity: StudyExercisesActivity, result: Boolean) = activity.onMatchResult(result)

        /** An answer's result, from ExercisesRefreshListener. */
        @JvmStatic
        fun forwardAnswerResult(activity: StudyExercisesActivity, result: Boolean) = activity.onAnswerResult(result)

        /**
         * Starting an activity from a context that is not an Activity requires
         * FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case. The extra keys match the
         * names this screen passes to getString.
         */
        fun start(context: Context, studyBookId: String?, studyBookName: String?) {
            val intent = Intent(context, StudyExercisesActivity::class.java)
            intent.putExtra("studyBookId", studyBookId)
            intent.putExtra("studyBookName", studyBookName)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Called from initView; each handler guards itself against an empty question list, except the
     * image click, which also needs a choice adapter.
     */
    fun bindClickListeners() {
        skipLayout.setOnClickListener { onNextClick(it) }
        matchingImage.setOnClickListener { onImageClick(it) }
        tzTitleText.setOnClickListener { onToggleViewClick(it) }
        tzDeleteLayout.setOnClickListener { onResetClick(it) }
        tzSkipLayout.setOnClickListener { onSkipClick(it) }
        tzNextLayout.setOnClickListener { onCheckClick(it) }
        tianziLayout.setOnClickListener { onRevealClick(it) }
    }

    fun onToggleViewClick(view: View?) {
        hideKeyboard()
        if (questions.isNotEmpty()) {
            // answerVisible true means the word-bank grid is shown. False means the typed-entry
            // grid juziRecycler is shown instead. onCheckClick and onRevealClick decide which slots
            // to use from tianziRecycler's visibility.
            if (answerVisible) {
                tianziRecycler.visibility = View.GONE
                tzRecycler.visibility = View.GONE
                juziRecycler.visibility = View.VISIBLE
                answerVisible = false
            } else {
                tianziRecycler.visibility = View.VISIBLE
                tzRecycler.visibility = View.VISIBLE
                juziRecycler.visibility = View.GONE
                answerVisible = true
            }
        }
    }

    /**
     * Restores every blank of the current fill question and restarts the countdown. It depends on
     * setupQuestion having created the fill adapters.
     */
    fun onResetClick(view: View?) {
        if (!DebounceUtil.isFastClick() && questions.isNotEmpty()) {
            resetQuestionState()
        }
    }

    /**
     * Drops the current question without re-queuing it or counting it as correct. It then shows
     * the next question, or the completion screen if none is left.
     */
    fun onSkipClick(view: View?) {
        if (!DebounceUtil.isFastClick() && questions.isNotEmpty()) {
            questions.removeAt(questionIndex)
            if (questions.size == 0) {
                completedIndexes.clear()
                finished = true
                StudyCompleteActivity.start(getContext(), getString("studyBookId"), getString("studyBookName"))
                finish()
            } else {
                questionIndex--
                showNextQuestion()
            }
        }
    }

    fun onCheckClick(view: View?) {
        if (!DebounceUtil.isFastClick() && questions.isNotEmpty()) {
            // Only the visible input mode is checked against originTitle.
            val answerString = if (tianziRecycler.visibility == View.VISIBLE) {
                questionSlots.joinToString("")
            } else {
                answerSlots.joinToString("")
            }
            // Any reveal makes the answer wrong. Example: with originTitle 春花秋月, slots [春, 花, 秋,
            // 月] match and send 111 a second later. A blank left open keeps \t or drops a
            // character from the string, so the string never matches.
            val isCorrect = answerString == correctAnswer && !hasSwapped
            showResultPopup(isCorrect)
            val message = Message.obtain().also {
                it.arg1 = 0
                it.arg2 = 1
                it.what = if (isCorrect) 111 else 222
            }
            countDownHandler!!.sendMessageDelayed(message, 1000)
        }
    }

    /**
     * Fills the first open blank with the character at the same position in originTitle. Example:
     * slots [春, \t, 秋, \t] with 春花秋月 put 花 at 1. In word-bank mode, the first unused bank entry
     * equal to that character is marked used and selected, so it can no longer be tapped;
     * swapPending stops the loop after one match. With no blank left, the method returns without
     * setting hasSwapped.
     */
    fun onRevealClick(view: View?) {
        if (questions.isNotEmpty()) {
            if (tianziRecycler.visibility == View.VISIBLE) {
                val answerString = questionSlots.joinToString("")
                val blankIndex = answerString.indexOf("\t")
                if (blankIndex == -1) {
                    return
                }
                hasSwapped = true
                questionSlots.removeAt(blankIndex)
                val replacement = correctAnswer!!.substring(blankIndex, blankIndex + 1)
                questionSlots.add(blankIndex, replacement)
                swapPending = 1
                if (usedWordIndexes.size != blankCount) {
                    for (i in wordBank.indices) {
                        if (replacement == wordBank[i] && !usedWordIndexes.contains(i) && swapPending == 1) {
                            usedWordIndexes.add(i)
                            selectedIndexes.add(i)
                            swapPending = 0
                        }
                    }
                }
                wordAdapter!!.notifyDataSetChanged()
                answerAdapter!!.notifyDataSetChanged()
            } else if (tianziRecycler.visibility == View.GONE) {
                // Empty cells become \t so indexOf finds the first one.
                val answerString = answerSlots.joinToString("") { if (it == "") "\t" else it }
                val blankIndex = answerString.indexOf("\t")
                if (blankIndex == -1) {
                    return
                }
                hasSwapped = true
                answerSlots.removeAt(blankIndex)
                val replacement = correctAnswer!!.substring(blankIndex, blankIndex + 1)
                answerSlots.add(blankIndex, replacement)
                tianziAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Same removal and completion logic as onSkipClick, bound to the choice frame's skip control.
     */
    fun onNextClick(view: View?) {
        if (!DebounceUtil.isFastClick() && questions.isNotEmpty()) {
            questions.removeAt(questionIndex)
            if (questions.size == 0) {
                finished = true
                completedIndexes.clear()
                StudyCompleteActivity.start(getContext(), getString("studyBookId"), getString("studyBookName"))
                finish()
            } else {
                questionIndex--
                showNextQuestion()
            }
        }
    }

    /**
     * Asks the choice adapter to highlight, then redraws every row. It requires a choice adapter
     * to have been built already.
     */
    fun onImageClick(view: View?) {
        if (!DebounceUtil.isFastClick() && questions.isNotEmpty()) {
            choiceAdapter!!.setPendingHighlight(true)
            choiceAdapter!!.notifyDataSetChanged()
        }
    }
}
