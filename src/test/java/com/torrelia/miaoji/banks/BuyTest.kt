package com.torrelia.miaoji.banks

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.mine.MineFragment
import app.zenvitec.home.ZenviTecFragment
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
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
import com.torrelia.miaoji.wxapi.WXPayEntryActivity
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Buying a bank (SentenceBankBuyActivity, WeChat Pay's answer) and my bought banks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuyTest {

    /** The newest order on the stub server (the billing stand-in keeps them private). */
    private fun lastOrder(): String {
        val orders = AppRun.server.javaClass.getDeclaredField("orders").apply { isAccessible = true }.get(AppRun.server)
        return (orders as Map<*, *>).keys.last() as String
    }

    /** WeChat Pay answering the app: its entry activity handed [code]. */
    private fun payAnswer(code: Int) =
        Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().onResp(PayResp().apply { errCode = code })

    @Test
    fun buyFromBannerThenSwitchToIt() {
        val home = AppRun.login("13810000021")
        val plan = tab<ZenviTecFragment>(home, 0)
        // The first banner points at a bank not bought: its purchase screen.
        val banner = plan.findViewById<Banner<*, *>>(R.id.banner_cp)
        val pages = banner.viewPager2.getChildAt(0) as RecyclerView
        val buy = tap(pages.findViewHolderForAdapterPosition(banner.currentItem)!!.itemView)!!
        AppRun.advance(500)
        assertEquals("英语日常口语", text(buy.window.decorView, R.id.tv_sb_buy_title))
        assertEquals("￥9.9", text(buy.window.decorView, R.id.tv_sb_buy_price))
        // Paying makes an order; no WeChat here, so nothing is paid and the screen stays.
        click(buy, R.id.btn_buy_sentence_buynow)
        assertEquals(buy.getString(R.string.wechat_is_not_installed), toast())
        val order = lastOrder()
        payAnswer(BaseResp.ErrCode.ERR_USER_CANCEL)
        assertFalse(buy.isFinishing)
        // WeChat Pay reports success once the order is paid: the screen closes, the bank is bought.
        assertTrue(AppRun.server.markOrderPaid(order))
        payAnswer(BaseResp.ErrCode.ERR_OK)
        AppRun.settle()
        assertTrue(buy.isFinishing)
        // My bought banks (me tab), then switching to it.
        val bought = tap(row(tab<MineFragment>(home, 2), R.id.rv_mine, 0))!!
        assertEquals(1, count(bought.window.decorView, R.id.rv_sb_buy))
        assertEquals("已付费", text(row(bought, R.id.rv_sb_buy, 0), R.id.tv_sentence_tag))
        tap(row(bought, R.id.rv_sb_buy, 0))
        confirm()
        assertTrue(bought.isFinishing)
        assertEquals("英语日常口语", text(plan, R.id.tv_cp_title))
    }

    @Test
    fun noBoughtBanksShowsEmpty() {
        val home = AppRun.login("13810000022")
        val bought = tap(row(tab<MineFragment>(home, 2), R.id.rv_mine, 0))!!
        assertEquals(0, count(bought.window.decorView, R.id.rv_sb_buy))
        assertEquals(bought.getString(R.string.status_layout_no_data), text(bought.window.decorView, R.id.tv_status_text))
        assertEquals(View.VISIBLE, bought.findViewById<View>(R.id.tv_status_text).visibility)
    }
}
