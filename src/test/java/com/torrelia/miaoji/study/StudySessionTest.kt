package com.torrelia.miaoji.study

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import com.torrelia.miaoji.study.StudyRun.answer
import com.torrelia.miaoji.AppRun.click
import com.torrelia.miaoji.study.StudyRun.codes
import com.torrelia.miaoji.study.StudyRun.sentTo
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyCompleteActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyDetailActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyExercisesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A study session, the exercises after it, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudySessionTest {

    @After fun tearDown() = AppRun.destroy()

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The exercises that follow [phone]'s day of six new cards, all answered "easy". */
    private fun exercises(phone: String): android.app.Activity {
        val study = click(StudyRun.home(phone), R.id.btn_cp_study)!!
        repeat(5) { answer(study, R.id.ll_study_simple_body) }
        return answer(study, R.id.ll_study_simple_body)!!
    }

    @Test
    fun studyingTheDaysCardsReportsAnswersAndUploadsTheSession() {
        val home = StudyRun.home("13820000101")
        val study = click(home, R.id.btn_cp_study) as StudyActivity
        // The day's six new cards of the default bank; the card page is the server's, with card and token in its route.
        assertEquals(6, study.newWordList.size)
        val url = shadowOf(study.findViewById<WebView>(R.id.web_study)).lastLoadedUrl
        assertTrue(url, Regex(".*/h5/card\\?time=\\d+#/card\\?UUID=.*&token=\\w+&source=android&cardId=1&").matches(url))
        // The card's audio prepares without holding the screen and plays once ready.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppRun.server.baseUrl() + "files/audio/1.mp3"), ShadowMediaPlayer.MediaInfo(2000, 500))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        click(study, R.id.view_study_audio_play)
        assertEquals(ShadowMediaPlayer.State.PREPARING, players.single().state)
        AppRun.advance(500)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        AppRun.advance(61_000)
        assertEquals("1", text(study, R.id.tv_study_totle_time))
        // good: card 1 goes to its second learning step (10 min), nothing reported yet; easy graduates the others.
        answer(study, R.id.ll_study_common_body)
        assertEquals(1, study.newWordRepeatList.single().repeatCount)
        assertEquals("1" to "0", text(study, R.id.tv_study_count) to text(study, R.id.tv_study_review_count))
        repeat(5) { answer(study, R.id.ll_study_simple_body) }
        assertEquals("6" to "5", text(study, R.id.tv_study_count) to text(study, R.id.tv_study_review_count))
        // Only card 1 is left, in its step: shown though not due, good graduates it.
        val next = answer(study, R.id.ll_study_common_body)
        assertEquals(listOf(5, 5, 5, 5, 5, 4), codes())
        assertEquals(listOf(2, 3, 4, 5, 6, 1), sentTo("cardButton").map { it["cardId"].asInt })
        assertTrue(next is StudyExercisesActivity)
        // Leaving uploads the session's time and (empty) step logs; the home then reloads its plan.
        val plans = sentTo("study/statistics").size
        AppRun.destroy(study)
        val upload = sentTo("addLearnTime").single()
        assertEquals("1" to "[]", upload["bookId"].asString to upload["newCardLog"].asString)
        assertTrue(upload["time"].asInt >= 61)
        assertTrue(sentTo("study/statistics").size > plans)
    }

    @Test
    fun learningStepsAreKeptInTheLogAcrossSessions() {
        val home = StudyRun.home("13820000102")
        var study = click(home, R.id.btn_cp_study) as StudyActivity
        // again: card 1 restarts at the first step (1 min); good on card 2: second step; nothing is reported.
        val before = System.currentTimeMillis()
        answer(study, R.id.ll_study_repeat_body)
        val card1 = study.newWordRepeatList.single()
        assertEquals(0, card1.repeatCount)
        assertTrue(card1.showTime.toLong() - before in 60_000..70_000)
        answer(study, R.id.ll_study_common_body)
        assertEquals(listOf(1 to 0, 2 to 1), study.newWordRepeatList.map { it.sentenceId to it.repeatCount })
        assertEquals(emptyList<Int>(), codes())
        AppRun.advance(2000)
        AppRun.destroy(study)
        val log = sentTo("addLearnTime").last()["newCardLog"].asString
        assertTrue(log, log.contains("\"cardId\":1") && log.contains("\"afterTime\":\"${card1.showTime}\""))
        // Next session: the logged cards come back into the step queue, the rest as new cards.
        study = click(home, R.id.btn_cp_study) as StudyActivity
        assertEquals(listOf(1 to 0, 2 to 1), study.newWordRepeatList.map { it.sentenceId to it.repeatCount })
        assertEquals(listOf(3, 4, 5, 6), study.newWordList.map { it.sentenceId })
    }

    @Test
    fun dueReviewsAreAnsweredWithTheirOwnCodes() {
        val home = StudyRun.home("13820000103")
        val first = click(home, R.id.btn_cp_study)!!
        repeat(6) { answer(first, R.id.ll_study_simple_body) }
        AppRun.destroy(first)
        StudyRun.sent.clear()
        StudyRun.later(4) {
            StudyRun.refresh(home)
            val study = click(home, R.id.btn_cp_study) as StudyActivity
            assertEquals(6, study.reviewWordList.size)
            // hard, good, easy on the first three; the labels are the server's days, again shows the relearn step.
            val detail = click(study, R.id.btn_study_answer_show)!!
            assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.ll_study_difficult_body).visibility)
            assertEquals(listOf("10分钟后", "5天后", "10天后", "13天后"), listOf(R.id.tv_study_repeat_time,
                R.id.tv_study_difficult_time, R.id.tv_study_common_time, R.id.tv_study_simple_time).map { text(detail, it) })
            click(detail, R.id.ll_study_difficult_body)
            answer(study, R.id.ll_study_common_body)
            answer(study, R.id.ll_study_simple_body)
            // again: the card goes to the relearn steps; it comes back (as type 4) after the others and graduates.
            answer(study, R.id.ll_study_repeat_body)
            assertEquals(4, study.reviewWordRepeatList.single().sentenceId)
            answer(study, R.id.ll_study_common_body)
            answer(study, R.id.ll_study_common_body)
            val last = click(study, R.id.btn_study_answer_show)!!
            assertEquals(listOf("10分钟后", "1天后"), listOf(text(last, R.id.tv_study_repeat_time), text(last, R.id.tv_study_common_time)))
            click(last, R.id.ll_study_common_body)
            assertEquals(listOf(3, 4, 7, 0, 4, 4, 6), codes())
        }
    }

    @Test
    fun withoutMembershipCardsAreOnlyMarkedKnown() {
        val phone = "13820000104"
        val home = StudyRun.home(phone, member = false)
        val study = click(home, R.id.btn_cp_study) as StudyActivity
        assertEquals(View.GONE, study.findViewById<View>(R.id.rl_study_info_body).visibility)
        val detail = click(study, R.id.btn_study_answer_show)!!
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.btn_study_know).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.ll_study_detail_bottom).visibility)
        click(detail, R.id.btn_study_know)
        repeat(5) { answer(study, R.id.btn_study_know) }
        assertEquals((1..6).toList(), sentTo("setUnUseAnkiLearnLog").map { it["cardId"].asInt })
        assertEquals(emptyList<Int>(), codes())
        // The end opens nothing; leaving uploads the time with the last card.
        assertTrue(study.isFinishing)
        assertNull(AppRun.open())
        AppRun.advance(3000)
        AppRun.destroy(study)
        assertEquals(6, sentTo("setUnUseAnkiLearnTime").last()["cardId"].asInt)
    }

    @Test
    fun exercisesFollowTheSessionAndEndWithTodaysList() {
        val ex = exercises("13820000105") as StudyExercisesActivity
        // Choice question of card 1: a wrong option opens that card's detail and sends the question to the end.
        assertEquals("“春眠不觉晓”的下一句是？", text(ex, R.id.tx_matchings))
        AppRun.tap(AppRun.row(ex, R.id.recy_matching, 0))
        AppRun.advance(1000)
        val detail = AppRun.open() as StudyDetailActivity
        assertEquals(1, com.google.gson.Gson().fromJson(detail.intent.getStringExtra(StudyDetailActivity.KEY_SENTENCE_DATA), com.google.gson.JsonObject::class.java)["cardId"].asInt)
        AppRun.advance(1000)
        // Fill-in question of card 2: pick the two missing characters from the word bank.
        assertEquals(View.VISIBLE, ex.findViewById<View>(R.id.fl_exercies_testtwo).visibility)
        AppRun.tap(AppRun.row(ex, R.id.recy_tianzi, 0))
        AppRun.tap(AppRun.row(ex, R.id.recy_tianzi, 1))
        click(ex, R.id.lin_TZ_next)
        AppRun.advance(1000)
        // The choice question again: right this time, and the exercises end with today's list.
        assertEquals(View.VISIBLE, ex.findViewById<View>(R.id.fl_exercies_testone).visibility)
        AppRun.tap(AppRun.row(ex, R.id.recy_matching, 1))
        AppRun.advance(1000)
        val done = AppRun.open() as StudyCompleteActivity
        assertEquals(6, done.findViewById<RecyclerView>(R.id.rv_study_complete).adapter!!.itemCount)
        assertEquals("静夜思", (AppRun.row(done, R.id.rv_study_complete, 1) as TextView).text.toString())
        assertTrue(AppRun.tap(AppRun.row(done, R.id.rv_study_complete, 1)) is StudyDetailActivity)
    }

    @Test
    fun fillInAnswersCountOnlyWhenTypedOrPickedUnaided() {
        val e = exercises("13820000106")
        // Skipping drops the choice question; the fill-in one is left.
        click(e, R.id.lin_skip)
        val bank = { i: Int -> AppRun.tap(AppRun.row(e, R.id.recy_tianzi, i)) }
        val check = { click(e, R.id.lin_TZ_next); AppRun.advance(1000); AppRun.open(); AppRun.advance(1000) }
        // Wrong words: wrong, the card's detail opens and the blanks are emptied for another try.
        bank(2); bank(3)
        check()
        assertEquals(2, sentTo("cardDetails").last()["cardId"].asInt)
        assertEquals("", (AppRun.row(e, R.id.recy_TZ, 3) as android.view.ViewGroup).findViewById<TextView>(R.id.edi_Tz).text.toString())
        // A revealed character makes even a complete sentence count as wrong.
        val details = sentTo("cardDetails").size
        click(e, R.id.lin_tianzi)
        bank(1)
        check()
        assertEquals(details + 1, sentTo("cardDetails").size)
        // Typed into the blanks instead: right, and the exercises end.
        click(e, R.id.tx_TZmodle)
        assertEquals(View.VISIBLE, e.findViewById<View>(R.id.recy_juzi).visibility)
        AppRun.row(e, R.id.recy_juzi, 3).findViewById<android.widget.EditText>(R.id.edi_Tj).setText("月")
        val last = AppRun.row(e, R.id.recy_juzi, 10).findViewById<android.widget.EditText>(R.id.edi_Tj)
        last.append("霜") // as typed: the cursor stays after it; the given characters are not editable
        assertEquals(1 to false, last.selectionStart to AppRun.row(e, R.id.recy_juzi, 0).findViewById<android.widget.EditText>(R.id.edi_Tj).isFocusable)
        click(e, R.id.lin_TZ_next)
        AppRun.advance(1000)
        assertTrue(AppRun.open() is StudyCompleteActivity)
    }
}
