package com.torrelia.miaoji.banks

import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import app.galbenia.GalbeNiaFragment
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
import com.torrelia.miaoji.ui.home.resource.view.SentenceBankBuyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The resources tab (GalbeNiaFragment), hot banks, the "more" selection. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResourcesTest {

    @Test
    fun resourcesSearchSwitchAndOpen() {
        val home = AppRun.login("13810000011")
        val res = tab<GalbeNiaFragment>(home, 1)
        // My banks' group is dropped: hot categories, then the selected (paid) banks.
        assertEquals(2, count(res, R.id.rv_sentence_res))
        assertEquals("热门", text(row(res, R.id.rv_sentence_res, 0), R.id.tv_sentence_bank_title))
        assertEquals(3, count(row(res, R.id.rv_sentence_res, 0), R.id.rv_sentence_bank))
        assertEquals("付费", text(row(row(res, R.id.rv_sentence_res, 1), R.id.rv_sentence_bank, 0), R.id.tv_sentence_tag))
        assertEquals("搜索", text(res, R.id.tv_search_cancel))
        // Search: a keyword lists the banks found; an emptied keyword clears them without a request.
        val search = res.findViewById<EditText>(R.id.et_cp_search)
        search.setText("论语")
        AppRun.advance(1000)
        assertEquals(View.VISIBLE, res.findViewById<View>(R.id.rv_sentence_search).visibility)
        assertEquals("取消", text(res, R.id.tv_search_cancel))
        assertEquals(1, count(res, R.id.rv_sentence_search))
        search.setText("")
        AppRun.settle()
        assertEquals(0, count(res, R.id.rv_sentence_search))
        // A paid bank found opens its purchase screen.
        search.setText("英语")
        AppRun.settle()
        assertEquals(3, (tap(row(res, R.id.rv_sentence_search, 0)) as SentenceBankBuyActivity).intent.getIntExtra("sentenceBankId", 0))
        // The bank in use is not switched again: home shows the plan.
        search.setText("唐诗")
        AppRun.settle()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        tap(row(res, R.id.rv_sentence_search, 0))
        assertTrue(dialog === org.robolectric.shadows.ShadowDialog.getLatestDialog())
        assertEquals(0, home.findViewById<ViewPager>(R.id.vp_home_pager).currentItem)
        // A free one: switching asks first, then the plan shows it.
        search.setText("论语")
        AppRun.settle()
        tap(row(res, R.id.rv_sentence_search, 0))
        confirm()
        assertEquals("操作成功", toast())
        assertEquals(0, home.findViewById<ViewPager>(R.id.vp_home_pager).currentItem)
        assertEquals("论语选读", text(tab<ZenviTecFragment>(home, 0), R.id.tv_cp_title))
        // The tab knows the new bank in use: the previous one is now switched back to, after asking.
        search.setText("唐诗")
        AppRun.settle()
        tap(row(res, R.id.rv_sentence_search, 0))
        confirm()
        assertEquals("唐诗名句", text(tab<ZenviTecFragment>(home, 0), R.id.tv_cp_title))
        // Cancel leaves search.
        click(res, R.id.tv_search_cancel)
        assertEquals("搜索", text(res, R.id.tv_search_cancel))
        assertEquals(View.VISIBLE, res.findViewById<View>(R.id.rv_sentence_res).visibility)
        // A selected bank not bought opens its purchase screen.
        assertEquals(4, (tap(row(row(res, R.id.rv_sentence_res, 1), R.id.rv_sentence_bank, 1)) as SentenceBankBuyActivity).intent.getIntExtra("sentenceBankId", 0))
    }

    @Test
    fun hotBanksPagingAndMoreSelection() {
        val home = AppRun.login("13810000012")
        val res = tab<GalbeNiaFragment>(home, 1)
        val hot = tap(row(row(res, R.id.rv_sentence_res, 0), R.id.rv_sentence_bank, 0))!!
        assertEquals("古诗词", hot.title.toString())
        val list = hot.window.decorView
        assertEquals(2, count(list, R.id.rv_sentence_hot))
        assertFalse(row(list, R.id.rv_sentence_hot, 0).findViewById<View>(R.id.btn_sentence_reset).isEnabled)
        // The next page is empty: the end of the list.
        val srl = hot.findViewById<SmartRefreshLayout>(R.id.srl_sentence_hot)
        assertEquals(listOf("2", "2"), Banks.pagesAfterFailure(srl, "exiconNew/token/findBooksList"))
        assertEquals(2, count(list, R.id.rv_sentence_hot))
        assertTrue(Banks.noMore(srl))
        // Refresh starts again at page 1.
        srl.autoRefresh()
        AppRun.advance(2000)
        assertEquals(2, count(list, R.id.rv_sentence_hot))
        assertFalse(Banks.noMore(srl))
        // Reset, for a bank with progress (one card learned, arranged on the server).
        Banks.api("exiconNew/token/cardButton", "{cardId:1,type:4}")
        srl.autoRefresh()
        AppRun.advance(2000)
        assertEquals("1", text(row(list, R.id.rv_sentence_hot, 0), R.id.tv_sentence_current_count))
        click(row(list, R.id.rv_sentence_hot, 0), R.id.btn_sentence_reset)
        confirm()
        assertEquals("0", text(row(list, R.id.rv_sentence_hot, 0), R.id.tv_sentence_current_count))
        // A bank not bought cannot be switched to: the server's refusal is shown.
        tap(row(list, R.id.rv_sentence_hot, 1))
        confirm()
        assertEquals("请先购买该句库", toast())
        // The bank in use closes the list.
        tap(row(list, R.id.rv_sentence_hot, 0))
        assertTrue(hot.isFinishing)
        // "More" of the selected banks.
        val more = click(row(res, R.id.rv_sentence_res, 1), R.id.tv_sentence_bank_more)!!
        assertEquals("精选", text(more.window.decorView, R.id.tv_sentence_bank_title))
        assertEquals(2, count(more.window.decorView, R.id.rv_sentence_bank_more))
        assertEquals(3, (tap(row(more, R.id.rv_sentence_bank_more, 0)) as SentenceBankBuyActivity).intent.getIntExtra("sentenceBankId", 0))
        // Once bought (paid by the test, as WeChat Pay would), a selected bank is switched to from there.
        val order = Regex("\"outTradeNo\":\"(\\w+)\"").find(Banks.api("order/token/addExiconOrder", "{payExiconId:4}"))!!.groupValues[1]
        assertTrue(AppRun.server.markOrderPaid(order))
        res.findViewById<SmartRefreshLayout>(R.id.srl_res).autoRefresh()
        AppRun.advance(2000)
        val more2 = click(row(res, R.id.rv_sentence_res, 1), R.id.tv_sentence_bank_more)!!
        assertEquals("已付费", text(row(more2, R.id.rv_sentence_bank_more, 1), R.id.tv_sentence_tag))
        tap(row(more2, R.id.rv_sentence_bank_more, 1))
        confirm()
        assertEquals("操作成功", toast())
        assertEquals("宋词精华", text(tab<ZenviTecFragment>(home, 0), R.id.tv_cp_title))
    }
}
