package com.torrelia.miaoji.me

import android.Manifest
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
import com.torrelia.miaoji.R
import com.torrelia.miaoji.app.BaseAdapter
import com.torrelia.miaoji.me.Me.app
import com.torrelia.miaoji.me.Me.click
import com.torrelia.miaoji.me.Me.feedback
import com.torrelia.miaoji.me.Me.next
import com.torrelia.miaoji.me.Me.nextName
import com.torrelia.miaoji.me.Me.row
import com.torrelia.miaoji.me.Me.tab
import com.torrelia.miaoji.me.Me.toast
import com.torrelia.miaoji.store.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeTabTest {

    /** Job 1: the me tab as a guest (login prompt) and as a user (name, notices, the menu's screens). */
    @Test
    fun meTabForGuestAndUser() {
        val guest = tab(AppRun.launch())
        assertEquals(View.VISIBLE, guest.findViewById<View>(R.id.tv_mine_go_login).visibility)
        assertEquals(View.GONE, guest.findViewById<View>(R.id.ll_mine_notice).visibility)
        // A guest's account rows and the settings button ask for a login first.
        assertEquals(List(5) { "LoginActivity" }, listOf(0, 1, 2, 7).map { row(guest, it); nextName() }
            + Me.view(guest, R.id.iv_mine_setting).performClick().let { nextName() })

        Me.view(guest, R.id.tv_mine_user_agreement).performClick()
        Me.view(guest, R.id.tv_mine_privacy_agreement).performClick()
        assertEquals(listOf("privacy", "agreement").map { AppRun.server.baseUrl() + "html/" + it }, List(2) { next()!!.getStringExtra("url") })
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
            (0..8).map { row(home, it); nextName() })
        row(home, 4)
        assertEquals(AppRun.server.baseUrl() + "html/faq", next()!!.getStringExtra("url"))
        Me.view(home, R.id.iv_mine_setting).performClick()
        assertEquals("SettingActivity", nextName())
    }

    /** Job 3: more products lists the apps; one installed opens itself, another its market page. */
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
        row(home, 3)
        val products = AppRun.follow(home)
        val list = products.findViewById<RecyclerView>(R.id.rv_products)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("妙记笔记", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_product_name).text)
        row(products, 1, R.id.rv_products)
        assertEquals("com.torrelia.notes.MainActivity", next()!!.component!!.className)
        row(products, 0, R.id.rv_products)
        assertEquals("market://details?id=com.torrelia.words", next()!!.dataString)
    }

    /** Job 4: contact us leads to feedback; an empty text is refused, a text and phone are sent. */
    @Test
    fun contactUsThenFeedback() {
        val home = tab(AppRun.launch())
        row(home, 6)
        val contact = AppRun.follow(home)
        click(contact, R.id.btn_contact_us_feedback)
        val form = AppRun.follow(contact)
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

    /** Job 4: a report with photos picked from the device uploads them, then sends their URLs in order. */
    @Test
    fun reportWithPhotos() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)
        Me.photos(2)
        val home = tab(AppRun.launch())
        row(home, 8)
        val report = AppRun.follow(home)
        click(report, R.id.btn_feedback_commit)
        assertEquals("请输入反馈内容！", toast())
        row(report, 0, R.id.rv_feedback) // the add-photo footer
        var picked = listOf<String>()
        Me.forResult(report) { select ->
            row(select, 1, R.id.rv_image_select_list); row(select, 0, R.id.rv_image_select_list)
            picked = listOf(1, 0).map { (select.findViewById<RecyclerView>(R.id.rv_image_select_list).adapter as BaseAdapter<*>).getItem(it) as String }
            click(select, R.id.btn_image_select_commit)
        }
        AppRun.advance(500)
        val sent = feedback().size
        report.findViewById<EditText>(R.id.et_feedback_content).setText("有不良内容")
        click(report, R.id.btn_feedback_commit)
        AppRun.settle { report.isFinishing }
        assertEquals("提交反馈成功", toast())
        val urls = (feedback().drop(sent).single()["images"] as String).split(",")
        assertEquals(picked.map { File(it).readBytes().toList() }, urls.map { URL(it).readBytes().toList() })
    }

    /** Job 4 rule: at most three photos; at three the add button goes, deleting one brings it back for one more. */
    @Test
    fun reportTakesAtMostThreePhotos() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)
        Me.photos(4)
        val home = tab(AppRun.launch())
        row(home, 8)
        val report = AppRun.follow(home)
        val photos = report.findViewById<RecyclerView>(R.id.rv_feedback)
        row(report, 0, R.id.rv_feedback)
        Me.forResult(report) { select ->
            (0..3).forEach { row(select, it, R.id.rv_image_select_list) }
            assertEquals("最多选择3张图片", toast())
            click(select, R.id.btn_image_select_commit)
        }
        AppRun.advance(500)
        assertEquals(3, photos.adapter!!.itemCount) // three photos, no add button
        photos.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_photo_select_delete).performClick()
        AppRun.settle()
        assertEquals(3, photos.adapter!!.itemCount) // two and the add button
        row(report, 2, R.id.rv_feedback)
        Me.forResult(report) { select -> row(select, 3, R.id.rv_image_select_list) } // one left: a tap picks it
        AppRun.advance(500)
        assertEquals(3, photos.adapter!!.itemCount)
        assertEquals(View.VISIBLE, photos.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.iv_photo_select_delete).visibility)
    }
}
