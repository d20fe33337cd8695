package com.torrelia.miaoji.me

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.AppRun.click
import com.torrelia.miaoji.AppRun.next
import com.torrelia.miaoji.AppRun.result
import com.torrelia.miaoji.AppRun.row
import com.torrelia.miaoji.AppRun.tap
import com.torrelia.miaoji.AppRun.toast
import com.torrelia.miaoji.R
import com.torrelia.miaoji.app.BaseAdapter
import com.torrelia.miaoji.me.Me.app
import com.torrelia.miaoji.me.Me.feedback
import com.torrelia.miaoji.me.Me.tab
import com.torrelia.miaoji.ui.home.me.view.SettingActivity
import com.torrelia.miaoji.ui.login.LoginActivity
import com.torrelia.miaoji.store.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeTabTest {

    /** The me tab as a guest (login prompt) and as a user (name, notices, the menu's screens). */
    @Test
    fun meTabForGuestAndUser() {
        val guest = tab(AppRun.launch())
        assertEquals(View.VISIBLE, guest.findViewById<View>(R.id.tv_mine_go_login).visibility)
        assertEquals(View.GONE, guest.findViewById<View>(R.id.ll_mine_notice).visibility)
        // A guest's account rows and the settings button ask for a login first.
        assertTrue((listOf(0, 1, 2, 7).map { tap(row(guest, R.id.rv_mine, it)) } + tap(Me.view(guest, R.id.iv_mine_setting))).all { it is LoginActivity })
        assertEquals(listOf("agreement", "privacy").map { AppRun.server.baseUrl() + "html/" + it },
            listOf(R.id.tv_mine_user_agreement, R.id.tv_mine_privacy_agreement).map { tap(Me.view(guest, it))!!.intent.getStringExtra("url") })
        // A token the server no longer knows shows the guest header too.
        PrefsStore.put("userToken", "stale")
        PrefsStore.remove("splashAdData") // a second start would show the cached ad first
        val stale = tab(AppRun.launch())
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.tv_mine_go_login, R.id.ll_mine_notice).map { Me.view(stale, it).visibility })

        PrefsStore.remove("splashAdData")
        val home = tab(AppRun.login("13830000001", "小明"))
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.tv_mine_go_login).visibility)
        assertEquals("小明", home.findViewById<TextView>(R.id.tv_mine_name).text.toString())
        val notice = home.findViewById<TextView>(R.id.tv_mine_notice)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.ll_mine_notice).visibility)
        val first = notice.text.toString()
        AppRun.advance(3000)
        assertTrue(first.isNotEmpty() && notice.text.toString() != first)
        assertEquals(listOf("SbMineBuyActivity", "SentenceCollectActivity", "StudyRecordActivity", "MoreProductsActivity",
            "BrowserActivity", "FeedBackActivity", "ContactUsActivity", "SettingActivity", "ReportActivity"),
            (0..8).map { tap(row(home, R.id.rv_mine, it))!!.javaClass.simpleName })
        assertEquals(AppRun.server.baseUrl() + "html/faq", tap(row(home, R.id.rv_mine, 4))!!.intent.getStringExtra("url"))
        assertTrue(tap(Me.view(home, R.id.iv_mine_setting)) is SettingActivity)
    }

    /** More products lists the apps; one installed opens itself, another its market page. */
    @Test
    fun moreProductsOpenAppOrMarket() {
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).setClassName("com.torrelia.notes", "com.torrelia.notes.MainActivity"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.torrelia.notes"; name = "com.torrelia.notes.MainActivity" } })
        val store = ComponentName("store", "store.Details")
        pm.addActivityIfNotPresent(store)
        pm.addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market"); addCategory(Intent.CATEGORY_DEFAULT) })
        val home = tab(AppRun.launch())
        val products = tap(row(home, R.id.rv_mine, 3))!!
        val list = products.findViewById<RecyclerView>(R.id.rv_products)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("妙记笔记", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_product_name).text)
        tap(row(products, R.id.rv_products, 1))
        assertEquals("com.torrelia.notes.MainActivity", next()!!.component!!.className)
        tap(row(products, R.id.rv_products, 0))
        assertEquals("market://details?id=com.torrelia.words", next()!!.dataString)
    }

    /** Contact us leads to feedback; an empty text is refused, a text and phone are sent. */
    @Test
    fun contactUsThenFeedback() {
        val home = tab(AppRun.launch())
        val contact = tap(row(home, R.id.rv_mine, 6))!!
        val form = click(contact, R.id.btn_contact_us_feedback)!!
        val sent = feedback().size
        form.findViewById<EditText>(R.id.et_feedback_content).setText("  ")
        click(form, R.id.btn_feedback_commit)
        assertEquals("请输入反馈内容！", toast())
        form.findViewById<EditText>(R.id.et_feedback_content).setText("希望多些宋词")
        form.findViewById<EditText>(R.id.et_feedback_phone).setText("13830000002")
        click(form, R.id.btn_feedback_commit)
        assertEquals("提交反馈成功", toast())
        assertTrue(form.isFinishing)
        assertEquals(mapOf("content" to "希望多些宋词", "images" to "", "phone" to "13830000002"),
            feedback().drop(sent).single().filterKeys { it in setOf("content", "images", "phone") })
    }

    /** The report screen, reached from the me tab, with [n] photos on the device to pick from. */
    private fun report(n: Int): Activity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES) // all an SDK 35 device grants for the picker
        Me.photos(n)
        return tap(row(tab(AppRun.launch()), R.id.rv_mine, 8))!!
    }

    /** The add-photo footer at [pos]: its hint, confirmed, opens the picker. */
    private fun pick(report: Activity, pos: Int): Activity {
        tap(row(report, R.id.rv_feedback, pos), opens = false)
        val hint = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("获取相册需要存储权限", hint.findViewById<TextView>(R.id.tv_ui_message).text.toString())
        return click(hint, R.id.tv_ui_confirm)!!
    }

    /** A report with photos picked from the device uploads them, then sends their URLs in order. */
    @Test
    fun reportWithPhotos() {
        val report = report(2)
        click(report, R.id.btn_feedback_commit)
        assertEquals("请输入反馈内容！", toast())
        val select = pick(report, 0)
        tap(row(select, R.id.rv_image_select_list, 1)); tap(row(select, R.id.rv_image_select_list, 0))
        val picked = listOf(1, 0).map { (select.findViewById<RecyclerView>(R.id.rv_image_select_list).adapter as BaseAdapter<*>).getItem(it) as String }
        click(select, R.id.btn_image_select_commit)
        result(report, select)
        AppRun.advance(500)
        val sent = feedback().size
        report.findViewById<EditText>(R.id.et_feedback_content).setText("有不良内容")
        // One upload fails (its file is gone) and nothing is sent; with the file back, submitting again sends both.
        val gone = File(picked[0]); val bytes = gone.readBytes(); gone.delete()
        click(report, R.id.btn_feedback_commit)
        AppRun.settle { toast() == "上传失败，请重试" && (report.javaClass.getDeclaredField("selectedUrls").apply { isAccessible = true }.get(report) as List<*>).size == 1 }
        gone.writeBytes(bytes)
        click(report, R.id.btn_feedback_commit)
        AppRun.settle { report.isFinishing }
        assertEquals("提交反馈成功", toast())
        val urls = (feedback().drop(sent).single()["images"] as String).split(",")
        assertEquals(picked.map { File(it).readBytes().toList() }, urls.map { URL(it).readBytes().toList() })
    }

    /** At most three photos; at three the add button goes, deleting one brings it back for one more. */
    @Test
    fun reportTakesAtMostThreePhotos() {
        val report = report(4)
        val photos = report.findViewById<RecyclerView>(R.id.rv_feedback)
        val select = pick(report, 0)
        (0..3).forEach { tap(row(select, R.id.rv_image_select_list, it)) }
        assertEquals("最多选择3张图片", toast())
        click(select, R.id.btn_image_select_commit)
        result(report, select)
        AppRun.advance(500)
        assertEquals(3, photos.adapter!!.itemCount) // three photos, no add button
        click(row(report, R.id.rv_feedback, 0), R.id.iv_photo_select_delete)
        assertEquals(3, photos.adapter!!.itemCount) // two and the add button
        val again = pick(report, 2)
        tap(row(again, R.id.rv_image_select_list, 3)) // one left: a tap picks it
        result(report, again)
        AppRun.advance(500)
        assertEquals(3, photos.adapter!!.itemCount)
        assertEquals(View.VISIBLE, photos.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.iv_photo_select_delete).visibility)
    }
}
