package com.torrelia.miaoji.banks

import android.view.View
import android.widget.EditText
import app.mine.MineFragment
import app.zenvitec.home.ZenviTecFragment
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import com.torrelia.miaoji.banks.Banks.click
import com.torrelia.miaoji.banks.Banks.clickRow
import com.torrelia.miaoji.banks.Banks.count
import com.torrelia.miaoji.banks.Banks.next
import com.torrelia.miaoji.banks.Banks.tab
import com.torrelia.miaoji.banks.Banks.text
import com.torrelia.miaoji.banks.Banks.toast
import com.torrelia.miaoji.store.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 9, job 1: the plan tab (ZenviTecFragment). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlanTabTest {

    @Test
    fun guestPlanGuideAndLoginPrompts() {
        val home = AppRun.launch()
        val plan = tab<ZenviTecFragment>(home, 0)
        assertEquals("新手教程", text(plan, R.id.tv_cp_title))
        assertEquals("完成登录即可开始学习哦", text(plan, R.id.tv_cp_duration_estimate))
        assertEquals("0/200", text(plan, R.id.tv_cp_learn_total))
        // Logged out: no catalogue, the recommended banks instead.
        assertEquals(View.GONE, plan.findViewById<View>(R.id.ll_cp_catalogue).visibility)
        assertEquals(4, count(plan, R.id.rv_cp_resource))
        // The guide shows on the first start: three pages, then it is remembered.
        AppRun.advance(300)
        click(home.window.decorView, R.id.tv_guide_stackroom_next)
        click(home.window.decorView, R.id.tv_guide_stackroom_next)
        click(home.window.decorView, R.id.tv_guide_home_next)
        assertNull(home.findViewById(R.id.tv_guide_home_next))
        assertEquals(true, PrefsStore.get("guideFirst"))
        // Study and a bank need a login.
        click(plan, R.id.btn_cp_study)
        assertEquals("LoginActivity", next().first)
        clickRow(plan, R.id.rv_cp_resource, 0)
        assertEquals("LoginActivity", next().first)
        // "More" leads to the resources tab.
        click(plan, R.id.tv_cp_catalogue_more)
        assertEquals(1, home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_home_pager).currentItem)
    }

    @Test
    fun userPlanCatalogueButtonsAndMoreCards() {
        val home = AppRun.login("13810000001")
        val plan = tab<ZenviTecFragment>(home, 0)
        assertEquals("唐诗名句", text(plan, R.id.tv_cp_title))
        assertEquals("预计今日需要花费6分钟", text(plan, R.id.tv_cp_duration_estimate))
        assertEquals("0/6", text(plan, R.id.tv_cp_learn_total))
        assertEquals("6", text(plan, R.id.tv_cp_learned_count))
        assertEquals("6个知识点", text(plan, R.id.tv_cp_catalogue_count))
        assertEquals(View.VISIBLE, plan.findViewById<View>(R.id.banner_cp).visibility)
        // Catalogue: the tops open, 五言诗 with its two children.
        assertEquals(4, count(plan, R.id.rv_cp_catalogue))
        click(Banks.row(plan, R.id.rv_cp_catalogue, 0), R.id.iv_cp_catalogue_icon)
        assertEquals(2, count(plan, R.id.rv_cp_catalogue))
        click(Banks.row(plan, R.id.rv_cp_catalogue, 0), R.id.iv_cp_catalogue_icon)
        // Tapping 五言绝句 switches to it, then study opens on it.
        clickRow(plan, R.id.rv_cp_catalogue, 1)
        assertEquals("操作成功", toast())
        AppRun.advance(100)
        val study = next()
        assertEquals("StudyActivity" to "1011", study.first to study.second!!.getString("studyCatalogueId"))
        // The plan's buttons.
        click(plan, R.id.btn_cp_study)
        assertEquals("1011", next().second!!.getString("studyCatalogueId"))
        click(plan, R.id.btn_cp_sentence_switch)
        assertEquals("SentenceMineActivity" to 1, next().let { it.first to it.second!!.getInt("sentenceBookId") })
        val mine = tab<MineFragment>(home, 2)
        clickRow(mine, R.id.rv_mine, 2)
        assertEquals("StudyRecordActivity", next().first)
        clickRow(mine, R.id.rv_mine, 0)
        assertEquals("SbMineBuyActivity", next().first)
        // Settings: no new cards a day, so the plan offers ten more (state 2).
        click(plan, R.id.iv_mine_setting)
        val set = AppRun.follow(home)
        set.findViewById<EditText>(R.id.tv_cp_set_neologism_count).setText("0")
        Banks.tap((set as app.common.base.BaseActivity).titleBar!!.getChildAt(2))
        AppRun.advance(500)
        assertEquals("增加今日学习量", text(plan, R.id.btn_cp_study))
        // A catalogue tap now offers more through the snackbar, then the add dialog; study follows.
        clickRow(plan, R.id.rv_cp_catalogue, 3)
        click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, R.id.tv_snackbar_title)
        Banks.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_cp_study))
        AppRun.advance(500)
        assertEquals("StudyActivity", next().first)
        // Every card of the current catalogue learned: today's task is done (state 3).
        for (card in 1..2) Banks.api("exiconNew/token/cardButton", "{cardId:$card,type:4}")
        plan.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.sfl_clever_plan).autoRefresh()
        AppRun.advance(2000)
        assertFalse(plan.findViewById<View>(R.id.btn_cp_study).isEnabled)
        clickRow(plan, R.id.rv_cp_catalogue, 3)
        assertEquals(home.getString(R.string.learn_task_has_been_completed), toast())
        // The second banner is a web page.
        val banner = plan.findViewById<com.youth.banner.Banner<*, *>>(R.id.banner_cp)
        banner.setCurrentItem(2, false)
        AppRun.settle()
        Banks.tap((banner.viewPager2.getChildAt(0) as androidx.recyclerview.widget.RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView)
        val web = next()
        assertEquals("BrowserActivity", web.first)
        assertTrue(web.second.toString().contains("html/faq"))
    }
}
