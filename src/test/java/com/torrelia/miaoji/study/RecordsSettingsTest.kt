/*
 * Tests the study-records screen with its search, and the plan settings with their validation.
 * Each test logs in a fresh phone through StudyRun.home, drives the screens with click and tap,
 * and checks the views together with the requests recorded by sentTo. The small helpers read text,
 * tap the title bar's right icon, type into fields and count adapter rows.
 */
package com.torrelia.miaoji.study

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.common.base.BaseActivity
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import com.torrelia.miaoji.banks.Banks
import com.torrelia.miaoji.AppRun.click
import com.torrelia.miaoji.AppRun.row
import com.torrelia.miaoji.study.StudyRun.sentTo
import com.torrelia.miaoji.AppRun.tap
import com.torrelia.miaoji.ui.home.zenvitec.view.SentenceSearchActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyDetailActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyRecordActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.ZenviTecSetActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Study records with their search, and the plan settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordsSettingsTest {

    /**
     * Destroys the test's screens so that none carry over into the next test.
     */
    @After fun tearDown() = AppRun.destroy()

    private fun text(v: View) = (v as TextView).text.toString()
    private fun text(a: Activity, id: Int) = text(a.findViewById<View>(id))
    /**
     * Child 2 of the title bar is the right icon. The result is whatever that tap opened, such as
     * the search screen or the save.
     */
    private fun right(a: Activity) = tap(((a as BaseActivity).titleBar as ViewGroup).getChildAt(2))
    private fun edit(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)
    /**
     * Counts the adapter's items, not the rows laid out on screen.
     */
    private fun rows(root: View, id: Int) = root.findViewById<RecyclerView>(id).adapter!!.itemCount

    @Test
    fun recordsListRelearnAndSearch() {
        val home = StudyRun.home("13820000301")
        val study = click(home, R.id.btn_cp_study)!!
        // Four of the six new cards are answered "easy", so four records are learning and two are
        // still new.
        repeat(4) { StudyRun.answer(study, R.id.ll_study_simple_body) }
        AppRun.destroy(study)
        // The me tab's 学习记录 opens the current bank's records: learning / not learned / shelved.
        home.findViewById<ViewPager>(R.id.vp_home_pager).currentItem = 2
        AppRun.settle()
        val records = tap(row(home, R.id.rv_mine, 2)) as StudyRecordActivity
        val pager = records.findViewById<ViewPager>(R.id.vp_study_record_pager)
        // Selects a page, lets it settle, and returns its fragment's view. requireView throws if
        // the fragment has no view yet.
        val page = { i: Int -> pager.currentItem = i; AppRun.settle(); (pager.adapter as app.common.base.FragmentAdapter<*>).getItem(i).requireView() }
        // Learning 4, not learned 6 - 4 = 2, and shelved 0.
        assertEquals(listOf(4, 2, 0), (0..2).map { rows(page(it), R.id.rv_view) })
        val learning = page(0)
        // An "easy" answer on a new card schedules its review four days later.
        assertEquals("春眠不觉晓，处处闻啼鸟。" to "4天后复习", text(row(learning, R.id.rv_view, 0).findViewById(R.id.tv_record_title)) to
            text(row(learning, R.id.rv_view, 0).findViewById(R.id.tv_record_status)))
        // Cards not yet learned have nothing to reset, so their relearn button is hidden.
        assertEquals(View.GONE, row(page(1), R.id.rv_view, 0).findViewById<View>(R.id.btn_sr_relearn).visibility)
        // A row opens its card; load-more asks for page 2, which is empty: the list stays.
        assertTrue(tap(row(learning, R.id.rv_view, 1)) is StudyDetailActivity)
        // A failed load-more leaves page 2 to ask for again.
        assertEquals(listOf("2", "2") to 4, Banks.pagesAfterFailure(learning.findViewById(R.id.srl_view), "exiconNew/token/selectUserRecordByBook") to rows(learning, R.id.rv_view))
        // Relearn, confirmed: the record is reset and its row leaves the list.
        tap(row(learning, R.id.rv_view, 0).findViewById(R.id.btn_sr_relearn))
        // The reset is sent only after the dialog's confirm button is pressed.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ui_confirm))
        assertEquals(1, sentTo("resetRecord").size)
        // 4 - 1 = 3 rows remain once the reset card leaves the list.
        assertEquals(3, rows(learning, R.id.rv_view))
        // Search in the records: nothing typed is refused; a keyword finds rows and is kept in the history.
        val search = right(records) as SentenceSearchActivity
        // This view starts the search. With empty input it shows a toast and sends nothing.
        click(search, R.id.tv_search_cancel)
        assertEquals("请输入内容" to 0, AppRun.toast() to sentTo("selectUserRecordBySearch").size)
        edit(search, R.id.et_dynamic_search, "秋风")
        click(search, R.id.tv_search_cancel)
        assertEquals(search.getString(R.string.status_layout_no_data), text(search, R.id.tv_status_text))
        edit(search, R.id.et_dynamic_search, "明月")
        click(search, R.id.tv_search_cancel)
        // rows takes a View root, so the search screen passes its decor view.
        assertEquals(1, rows(search.window.decorView, R.id.rv_search))
        Banks.pagesAfterFailure(search.findViewById(R.id.srl_search), "exiconNew/token/selectUserRecordBySearch")
        // Clearing the text brings the history list back.
        edit(search, R.id.et_dynamic_search, "")
        AppRun.settle()
        assertEquals("明月", text(row(search, R.id.recy_history, 0).findViewById(R.id.tx_history)))
        // A history entry searches again, from page 1 after more was loaded; deleting the last one hides the clear button.
        tap(row(search, R.id.recy_history, 0))
        // The trace is 秋风 page 1, 明月 page 1, the failed page 2, its retry on page 2, then the
        // history tap restarting at page 1.
        assertEquals(listOf("秋风" to "1", "明月" to "1", "明月" to "2", "明月" to "2", "明月" to "1"),
            sentTo("selectUserRecordBySearch").map { it["searchName"].asString to it["pageCount"].asString })
        edit(search, R.id.et_dynamic_search, "")
        // The history holds both keywords, so two deletes empty it.
        repeat(2) { tap(row(search, R.id.recy_history, 0).findViewById(R.id.tx_history_delete)) }
        assertEquals(0 to View.GONE, rows(search.window.decorView, R.id.recy_history) to search.findViewById<View>(R.id.tv_searchhistory_clean).visibility)
    }

    @Test
    fun planSettingsLoadSaveAndReachTheStudy() {
        val home = StudyRun.home("13820000302")
        var set = click(home, R.id.iv_mine_setting) as ZenviTecSetActivity
        // Bank title, new count, review count, learning order and the learning steps, all as the
        // server returns them.
        assertEquals(listOf("唐诗名句", "10", "100", "先学习新词再复习", "1,10"), listOf(R.id.tv_cp_set_sentence_title,
            R.id.tv_cp_set_neologism_count, R.id.tv_cp_set_review_count, R.id.tv_cp_set_learning_order, R.id.tv_cp_set_learning_interval).map { text(set, it) })
        // Reset drops unsaved edits.
        edit(set, R.id.tv_cp_set_neologism_count, "3")
        // Reset reloads the saved values, dropping the typed 3.
        click(set, R.id.btn_cp_reset)
        assertEquals("10", text(set, R.id.tv_cp_set_neologism_count))
        // The learning order comes from its list; a new count sets the review count to ten times it.
        click(set, R.id.tv_cp_set_learning_order)
        tap(StudyRun.dialogRow(R.id.rv_ui_list, 1))
        edit(set, R.id.tv_cp_set_neologism_count, "5")
        // Typing 5 new cards sets the review count to 5 × 10 = 50.
        assertEquals("先复习再学习新词" to "50", text(set, R.id.tv_cp_set_learning_order) to text(set, R.id.tv_cp_set_review_count))
        click(set, R.id.tv_cp_set_insert_order)
        tap(StudyRun.dialogRow(R.id.rv_ui_list, 1))
        // A single learning step of 3.
        edit(set, R.id.tv_cp_set_learning_interval, "3")
        // Picking another library whose settings fail to load keeps the shown one's id for the save.
        AppRun.server.failNext("exiconNew/token/getBooksSetting")
        // Bank 1 remains the one that is saved, as bookId shows below.
        click(set, R.id.tv_cp_set_sentence_title); tap(StudyRun.dialogRow(R.id.rv_ui_list, 0))
        right(set)
        val saved = sentTo("add/book").single()
        // List row 1 is sent as sort value 2 for both the learning order and the insert order.
        assertEquals(listOf("1", "5", "50", "2", "2", "3"), listOf("bookId", "newWordCount", "reviewWordCount", "learnSort",
            "collectSentenceSort", "learnInterval").map { saved[it].asString })
        assertEquals("保存成功", AppRun.toast())
        // The screen finishes only after a short delay following the success toast.
        AppRun.advance(600)
        assertTrue(set.isFinishing)
        // Saved values come back; "all banks" is a list choice of its own, without the insert order.
        set = click(home, R.id.iv_mine_setting) as ZenviTecSetActivity
        assertEquals("5" to "3", text(set, R.id.tv_cp_set_neologism_count) to text(set, R.id.tv_cp_set_learning_interval))
        click(set, R.id.tv_cp_set_sentence_title)
        // Row 0 of the bank list is the "all banks" entry.
        assertEquals("所有句库", text(StudyRun.dialogRow(R.id.rv_ui_list, 0)))
        tap(StudyRun.dialogRow(R.id.rv_ui_list, 0))
        // All banks is loaded with bookId 0, and its new count falls back to 10.
        assertEquals("0", sentTo("getBooksSetting").last()["bookId"].asString)
        assertEquals("10" to View.GONE, text(set, R.id.tv_cp_set_neologism_count) to set.findViewById<View>(R.id.fl_cp_set_insert_order_body).visibility)
        // The study uses the saved plan: five new cards, and with a single learning step "good" graduates at once.
        val study = click(home, R.id.btn_cp_study) as com.torrelia.miaoji.ui.home.zenvitec.view.StudyActivity
        // The saved plan of five new cards applies to the next study session.
        assertEquals(5, study.newWordList.size)
        StudyRun.answer(study, R.id.ll_study_common_body)
        // With one learning step, "good" sends code 4 at once instead of keeping the card in a
        // step.
        assertEquals(listOf(4), StudyRun.codes())
    }

    @Test
    fun planSettingsAreCheckedInOrderBeforeSaving() {
        val set = click(StudyRun.home("13820000303"), R.id.iv_mine_setting)!!
        // Each case pairs a field and a bad value with the toast it must produce. For example, 90
        // reviews is below 10 × 10 new cards, and 1000 is above the 999 step limit.
        val cases = listOf(
            R.id.tv_cp_set_neologism_count to "51" to "请输入每日新词数量，最大50",
            R.id.tv_cp_set_review_count to "90" to "请输入每日复习数量，最大500,最小为新词的10倍",
            R.id.tv_cp_set_learning_interval to "1,,10" to "请正确输入新词学习间隔 最多十个",
            R.id.tv_cp_set_learning_interval to "1000" to "新词学习间隔最大不得超过999",
            R.id.tv_cp_set_end_interval to "0" to "毕业间隔不得低于新词间隔的最后一个词的时长",
            R.id.tv_cp_set_simple_interval to "0" to "新词简单间隔不得低于新词毕业间隔",
            R.id.tv_cp_set_initial_difficulty to "99" to "请输入新词初始难度（100%-999%）",
            R.id.tv_cp_set_redo_interval to "10," to "请输入重来间隔步伐 最多十个",
            R.id.tv_cp_set_redo_new_interval to "101" to "请输入重来新的间隔（0%-100%）")
        for ((field, toast) in cases) {
            // Resetting first makes each case's edit the only invalid value, so the toast belongs
            // to that field's check.
            click(set, R.id.btn_cp_reset)
            edit(set, field.first, field.second)
            right(set)
            assertEquals(toast, AppRun.toast())
        }
        // None of the invalid forms was saved.
        assertEquals(0, sentTo("add/book").size)
    }
}
