package com.torrelia.miaoji.banks

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.mine.MineFragment
import app.zenvitec.home.ZenviTecFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.AppRun.click
import com.torrelia.miaoji.AppRun.row
import com.torrelia.miaoji.AppRun.tap
import com.torrelia.miaoji.AppRun.toast
import com.torrelia.miaoji.R
import com.torrelia.miaoji.banks.Banks.count
import com.torrelia.miaoji.banks.Banks.tab
import com.torrelia.miaoji.banks.Banks.text
import com.torrelia.miaoji.store.PrefsStore
import com.torrelia.miaoji.ui.browser.BrowserActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.SbMineBuyActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.SentenceMineActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyRecordActivity
import com.torrelia.miaoji.ui.login.LoginActivity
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

/** The plan tab (ZenviTecFragment) for a guest and for a user. */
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
        // The guide shows on the first start: three pages, the first one's hints on the screen; then it is remembered.
        AppRun.advance(300)
        val layer = home.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) as ViewGroup }
        for (i in 1 until layer.childCount) assertTrue(layer.getChildAt(i).run { left >= 0 && right <= layer.width })
        click(home, R.id.tv_guide_stackroom_next)
        click(home, R.id.tv_guide_stackroom_next)
        click(home, R.id.tv_guide_home_next)
        assertNull(home.findViewById(R.id.tv_guide_home_next))
        assertEquals(true, PrefsStore.get("guideFirst"))
        // Study and a bank need a login.
        assertTrue(click(plan, R.id.btn_cp_study) is LoginActivity)
        assertTrue(tap(row(plan, R.id.rv_cp_resource, 0)) is LoginActivity)
        // "More" leads to the resources tab.
        click(plan, R.id.tv_cp_catalogue_more)
        assertEquals(1, home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_home_pager).currentItem)
        // Back right after that tap only hints at leaving.
        home.onBackPressed()
        AppRun.settle()
        assertEquals(home.getString(R.string.home_exit_hint), toast())
        assertFalse(home.isFinishing)
    }

    @Test
    fun userPlanCatalogueButtonsAndMoreCards() {
        val home = AppRun.login("13810000001")
        val plan = tab<ZenviTecFragment>(home, 0)
        val refresh = { plan.findViewById<SmartRefreshLayout>(R.id.sfl_clever_plan).autoRefresh(); AppRun.advance(2000) }
        // A new user is no member: the plan offers membership, with fixed counts. Only the server's test hook makes one.
        assertEquals("开通会员即可享受更多权益" to "10", text(plan, R.id.tv_cp_duration_estimate) to text(plan, R.id.tv_cp_learned_count))
        AppRun.server.setMember("13810000001", true)
        refresh()
        assertEquals("唐诗名句", text(plan, R.id.tv_cp_title))
        assertEquals("预计今日需要花费6分钟", text(plan, R.id.tv_cp_duration_estimate))
        assertEquals("0/6", text(plan, R.id.tv_cp_learn_total))
        assertEquals("6", text(plan, R.id.tv_cp_learned_count))
        assertEquals("6个知识点", text(plan, R.id.tv_cp_catalogue_count))
        assertEquals(View.VISIBLE, plan.findViewById<View>(R.id.banner_cp).visibility)
        // Catalogue: the tops open, 五言诗 with its two children.
        assertEquals(4, count(plan, R.id.rv_cp_catalogue))
        click(row(plan, R.id.rv_cp_catalogue, 0), R.id.iv_cp_catalogue_icon)
        assertEquals(2, count(plan, R.id.rv_cp_catalogue))
        click(row(plan, R.id.rv_cp_catalogue, 0), R.id.iv_cp_catalogue_icon)
        // Tapping 五言绝句 switches to it, then study opens on it.
        tap(row(plan, R.id.rv_cp_catalogue, 1), opens = false)
        assertEquals("操作成功", toast())
        AppRun.advance(100)
        val study = AppRun.next()!!
        assertEquals(StudyActivity::class.java.name to "1011", study.component!!.className to study.getStringExtra("studyCatalogueId"))
        // The plan's buttons (the study screens are asked for, not opened).
        AppRun.advance(1000)
        plan.findViewById<View>(R.id.btn_cp_study).performClick()
        assertEquals("1011", AppRun.next()!!.getStringExtra("studyCatalogueId"))
        assertEquals(1, (click(plan, R.id.btn_cp_sentence_switch) as SentenceMineActivity).intent.getIntExtra("sentenceBookId", 0))
        // Settings: no new cards a day, so the plan offers ten more (state 2).
        val set = click(plan, R.id.iv_mine_setting)!!
        set.findViewById<EditText>(R.id.tv_cp_set_neologism_count).setText("0")
        tap((set as app.common.base.BaseActivity).titleBar!!.getChildAt(2))
        AppRun.advance(500)
        assertEquals("增加今日学习量", text(plan, R.id.btn_cp_study))
        // A catalogue tap now offers more through the snackbar, then the add dialog; study follows.
        tap(row(plan, R.id.rv_cp_catalogue, 3))
        click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, R.id.tv_snackbar_title)
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_cp_study), opens = false)
        AppRun.advance(500)
        assertEquals(StudyActivity::class.java.name, AppRun.next()!!.component!!.className)
        // Every card of the current catalogue learned: today's task is done (state 3).
        for (card in 1..2) Banks.api("exiconNew/token/cardButton", "{cardId:$card,type:4}")
        refresh()
        assertFalse(plan.findViewById<View>(R.id.btn_cp_study).isEnabled)
        tap(row(plan, R.id.rv_cp_catalogue, 3))
        assertEquals(home.getString(R.string.learn_task_has_been_completed), toast())
        // The second banner is a web page.
        val banner = plan.findViewById<com.youth.banner.Banner<*, *>>(R.id.banner_cp)
        banner.setCurrentItem(2, false)
        AppRun.settle()
        val web = tap((banner.viewPager2.getChildAt(0) as androidx.recyclerview.widget.RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView)
        assertTrue(web is BrowserActivity)
        assertTrue(web!!.intent.getStringExtra("url")!!.contains("html/faq"))
        // The me tab's rows for the plan: records and bought banks.
        val mine = tab<MineFragment>(home, 2)
        assertTrue(tap(row(mine, R.id.rv_mine, 2)) is StudyRecordActivity)
        assertTrue(tap(row(mine, R.id.rv_mine, 0)) is SbMineBuyActivity)
    }
}
