/*
 * Drives a bank's sentence list, the search inside it and the me tab's collections under
 * Robolectric, logged in as a fresh phone per test. The helper sentences reaches a bank's list
 * through the plan tab's bank switch, a long press and the last option of the dialog that press
 * opens. Both tests arrange their data over the server API before any screen loads it, so each
 * list shows that data when it is first opened. History checks read the screen and the
 * SearchHistory store separately, so order and persistence are both verified.
 */
package com.torrelia.miaoji.banks

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.mine.MineFragment
import app.search.SearchHistory
import app.zenvitec.home.ZenviTecFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.AppRun.click
import com.torrelia.miaoji.AppRun.row
import com.torrelia.miaoji.AppRun.tap
import com.torrelia.miaoji.AppRun.toast
import com.torrelia.miaoji.R
import com.torrelia.miaoji.banks.Banks.confirm
import com.torrelia.miaoji.banks.Banks.count
import com.torrelia.miaoji.banks.Banks.tab
import com.torrelia.miaoji.banks.Banks.text
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** A bank's sentences (SentenceItemActivity), searching them, collections. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SentencesTest {

    /** My banks → long press on row [pos] → "查看内容". */
    private fun sentences(home: Activity, pos: Int): Activity {
        // The bank switch button on the plan tab opens my banks, whose list is rv_sentence_hot.
        val mine = click(tab<ZenviTecFragment>(home, 0), R.id.btn_cp_sentence_switch)!!
        row(mine, R.id.rv_sentence_hot, pos).performLongClick()
        val options = ShadowDialog.getLatestDialog().window!!.decorView
        // The last row of the options dialog is taken by counting the rows, so the chosen option
        // stays the last one even if rows are added above it.
        return tap(row(options, R.id.rv_ui_list, count(options, R.id.rv_ui_list) - 1))!!
    }

    /**
     * Types the keyword, then taps tv_search_cancel, which submits it; the same view also cancels
     * a search elsewhere, so the tests below rely on the tap searching here.
     */
    private fun Activity.search(keyword: String) {
        findViewById<EditText>(R.id.et_dynamic_search).setText(keyword)
        click(this, R.id.tv_search_cancel)
    }

    /**
     * Reads every history row's text in screen order, so comparing with a list checks the order as
     * well as the content.
     */
    private fun history(a: Activity) = (0 until count(a.window.decorView, R.id.recy_history))
        .map { text(row(a.window.decorView, R.id.recy_history, it), R.id.tx_history) }

    @Test
    fun bankSentencesPagingDetailAndSearchHistory() {
        val home = AppRun.login("13810000041")
        // Row 1 of my banks is the bank this test expects, as the title check below confirms.
        val items = sentences(home, 1)
        val list = items.window.decorView
        assertEquals("唐诗名句", items.title.toString())
        assertEquals(6, count(list, R.id.rv_sentence_item))
        val srl = items.findViewById<SmartRefreshLayout>(R.id.srl_sentence_item)
        // A failed load-more leaves its page to the next one.
        assertEquals(listOf("2", "2"), Banks.pagesAfterFailure(srl, "exiconNew/token/cardList"))
        assertEquals(6, count(list, R.id.rv_sentence_item))
        assertTrue(Banks.noMore(srl))
        // A system bank's sentence cannot be deleted: a long press asks nothing.
        val dialog = ShadowDialog.getLatestDialog()
        row(list, R.id.rv_sentence_item, 0).performLongClick()
        // The same dialog object before and after the long press shows that no new dialog was
        // created.
        assertTrue(dialog === ShadowDialog.getLatestDialog())
        // A sentence opens its detail.
        val detail = tap(row(list, R.id.rv_sentence_item, 1)) as StudyDetailActivity
        // The detail screen gets the sentence as JSON in an extra; row 1 carries cardId 2.
        assertTrue(detail.intent.getStringExtra("sentenceDetailData")!!.contains("\"cardId\":2"))
        // Search inside the bank, with its history.
        val search = tap((items as app.common.base.BaseActivity).titleBar!!.getChildAt(2))!!
        // With no history yet, the clear-all button stays hidden.
        assertEquals(View.GONE, search.findViewById<View>(R.id.tv_searchhistory_clean).visibility)
        // A keyword of only a space is refused like an empty one, with a toast and no results.
        search.search(" ")
        assertEquals("请输入内容", toast())
        search.search("明月")
        assertEquals(1, count(search.window.decorView, R.id.rv_search))
        assertEquals("床前明月光，疑是地上霜。", text(row(search.window.decorView, R.id.rv_search, 0), R.id.tv_record_title))
        // Paging inside search results behaves like the bank list: after a failed load-more, the
        // next attempt asks for page 2 again.
        assertEquals(listOf("2", "2"), Banks.pagesAfterFailure(search.findViewById(R.id.srl_search), "exiconNew/token/cardList"))
        search.search("春")
        assertEquals(2, count(search.window.decorView, R.id.rv_search))
        search.search("没有的句子")
        assertEquals(0, count(search.window.decorView, R.id.rv_search))
        // A keyword with no match leaves the list empty and shows the status text instead.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.tv_status_text).visibility)
        // History: newest first; a repeated keyword moves to the top (also when picked from the list).
        search.search("明月")
        // Emptying the field brings back the history list; settle lets that UI update run before
        // the rows are read.
        search.findViewById<EditText>(R.id.et_dynamic_search).setText("")
        AppRun.settle()
        // Searched in the order 明月, 春, 没有的句子, 明月: the repeated 明月 moves to the top instead of
        // appearing twice.
        assertEquals(listOf("明月", "没有的句子", "春"), history(search))
        // Row 2 is 春; picking it runs that search again (two results) and moves it to the top.
        tap(row(search, R.id.recy_history, 2))
        assertEquals(2, count(search.window.decorView, R.id.rv_search))
        assertEquals(listOf("春", "明月", "没有的句子"), history(search))
        // The stored history matches the screen, so the order survives outside the view.
        assertEquals(listOf("春", "明月", "没有的句子"), SearchHistory(search).getHistory().map { it.content })
        search.findViewById<EditText>(R.id.et_dynamic_search).setText("")
        AppRun.settle()
        // Deleting row 1 (明月) removes only that entry; the others keep their order.
        click(row(search.window.decorView, R.id.recy_history, 1), R.id.tx_history_delete)
        assertEquals(listOf("春", "没有的句子"), history(search))
        click(search, R.id.tv_searchhistory_clean)
        // Clear-all asks first; only after the confirmation are the list and the store emptied.
        confirm()
        assertEquals(emptyList<String>(), history(search))
        assertEquals(0, SearchHistory(search).getHistory().size)
        assertEquals(View.GONE, search.findViewById<View>(R.id.tv_searchhistory_clean).visibility)
    }

    @Test
    fun ownBankSentenceDeleteAndCollections() {
        val home = AppRun.login("13810000042")
        // A bank of my own holding one sentence, and a collected sentence (arranged on the server).
        val id = Regex("\"data\":(\\d+)").find(Banks.api("exiconNew/token/create/book", "{name:'自建',img:''}"))!!.groupValues[1]
        // Adds card 5 to the new bank, which then holds one sentence.
        Banks.api("exiconNew/token/collect/book", "{cardId:5,bookId:$id}")
        // type 1 collects card 3; type 2 below undoes it.
        Banks.api("exiconNew/token/addCollect", "{cardId:3,type:1}")
        val items = sentences(home, 1)
        assertEquals("自建", items.title.toString())
        row(items.window.decorView, R.id.rv_sentence_item, 0).performLongClick()
        // In a bank of one's own, a long press asks to delete the sentence, unlike the system bank
        // in the test above.
        assertEquals("您确定要删除该句子？", text(ShadowDialog.getLatestDialog().window!!.decorView, R.id.tv_ui_message))
        confirm()
        assertEquals(items.getString(R.string.delete_success), toast())
        // After the one sentence is deleted, the list is empty and the status view shows.
        assertEquals(0, count(items.window.decorView, R.id.rv_sentence_item))
        assertEquals(View.VISIBLE, items.findViewById<View>(R.id.tv_status_text).visibility)
        // Collections (me tab): the collected sentence, which opens its detail.
        val collect = tap(row(tab<MineFragment>(home, 2), R.id.rv_mine, 1))!!
        assertEquals(1, count(collect.window.decorView, R.id.rv_sentence_collect))
        assertEquals(listOf("2", "2"), Banks.pagesAfterFailure(collect.findViewById(R.id.srl_sentence_collect), "exiconNew/token/collectList"))
        // Each collection row is itself a TextView holding the sentence.
        assertEquals("海内存知己，天涯若比邻。", (row(collect.window.decorView, R.id.rv_sentence_collect, 0) as TextView).text.toString())
        val detail = tap(row(collect, R.id.rv_sentence_collect, 0)) as StudyDetailActivity
        // The detail is given the name of the bank the collected card belongs to, not the bank the
        // test created.
        assertEquals("唐诗名句", detail.intent.getStringExtra("studyBookName"))
        // None collected: the empty state.
        Banks.api("exiconNew/token/addCollect", "{cardId:3,type:2}")
        // The old collection screen is closed and a new one opened from the me tab; the new one
        // shows the empty state.
        collect.finish()
        val empty = tap(row(tab<MineFragment>(home, 2), R.id.rv_mine, 1))!!
        assertEquals(empty.getString(R.string.status_layout_no_data), text(empty.window.decorView, R.id.tv_status_text))
    }
}
