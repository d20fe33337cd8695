package com.torrelia.miaoji.banks

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import app.zenvitec.home.ZenviTecFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.AppRun.click
import com.torrelia.miaoji.AppRun.result
import com.torrelia.miaoji.AppRun.row
import com.torrelia.miaoji.AppRun.tap
import com.torrelia.miaoji.AppRun.toast
import com.torrelia.miaoji.R
import com.torrelia.miaoji.banks.Banks.confirm
import com.torrelia.miaoji.banks.Banks.count
import com.torrelia.miaoji.banks.Banks.tab
import com.torrelia.miaoji.banks.Banks.text
import com.torrelia.miaoji.study.StudyRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** My banks (SentenceMineActivity) and creating / editing one (SentenceBankCreateActivity). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyBanksTest {

    /** The device's pictures: one PNG. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(png.path)) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        companion object { lateinit var png: File }
    }

    private fun myBanks(home: Activity) = click(tab<ZenviTecFragment>(home, 0), R.id.btn_cp_sentence_switch)!!

    /** The option [text] of the latest list dialog. */
    private fun option(text: String): Activity? {
        val list = ShadowDialog.getLatestDialog().window!!.decorView
        return tap((0 until count(list, R.id.rv_ui_list)).map { row(list, R.id.rv_ui_list, it) }
            .first { (it as android.widget.TextView).text == text })
    }

    /** Fills the create/edit screen and submits it; returns to [mine] with its result. */
    private fun submit(mine: Activity, edit: Activity, name: String) {
        edit.findViewById<EditText>(R.id.et_sb_create_name).setText(name)
        click(edit, R.id.tv_sb_create_submit)
        AppRun.settle(10000) { edit.isFinishing }
        result(mine, edit)
    }

    @Test
    fun createEditResetDeleteAndSwitch() {
        val home = AppRun.login("13810000031")
        var mine = myBanks(home)
        val list = mine.window.decorView
        assertEquals("我的句库", mine.title.toString())
        // Header (create) + the bank in use; the list is not covered by a status.
        assertEquals(2, count(list, R.id.rv_sentence_hot))
        assertFalse(mine.findViewById<View>(R.id.tv_status_text)?.isShown == true)
        // A failed load-more leaves its page to the next one; a bank created after it reloads from page 1.
        assertEquals(listOf("2", "2"), Banks.pagesAfterFailure(mine.findViewById(R.id.srl_sentence_hot), "exiconNew/token/person/book"))
        // Create: a name is needed, then a cover, picked from the device's pictures and uploaded.
        val create = tap(row(list, R.id.rv_sentence_hot, 0))!!
        click(create, R.id.tv_sb_create_submit)
        assertEquals(create.getString(R.string.sentence_bank_create_name_hint), toast())
        create.findViewById<EditText>(R.id.et_sb_create_name).setText("我的收藏")
        click(create, R.id.tv_sb_create_submit)
        assertEquals(create.getString(R.string.sentence_bank_cover_choose_hint), toast())
        Media.png = File(RuntimeEnvironment.getApplication().cacheDir, "cover.png").apply {
            outputStream().use { Bitmap.createBitmap(50, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3399FF.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        Robolectric.setupContentProvider(Media::class.java, "media")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val pick = click(create, R.id.iv_sb_create_cover)!!
        tap(row(pick, R.id.rv_image_select_list, 0))
        result(create, pick)
        submit(mine, create, "我的收藏")
        assertEquals(create.getString(R.string.create_success), toast())
        assertEquals(3, count(list, R.id.rv_sentence_hot))
        assertEquals("我的收藏", text(row(list, R.id.rv_sentence_hot, 1), R.id.tv_sentence_name))
        // Edit it (own banks: edit / delete / view).
        row(list, R.id.rv_sentence_hot, 1).performLongClick()
        val edit = option("编辑句库")!!
        assertEquals("我的收藏", text(edit.window.decorView, R.id.et_sb_create_name))
        submit(mine, edit, "常用句")
        assertEquals("常用句", text(row(list, R.id.rv_sentence_hot, 1), R.id.tv_sentence_name))
        // The bank in use closes the screen when tapped.
        tap(row(list, R.id.rv_sentence_hot, 2))
        assertTrue(mine.isFinishing)
        // Reset a bank with progress (one card learned, by the server's own API).
        Banks.api("exiconNew/token/cardButton", "{cardId:1,type:4}")
        mine = myBanks(home)
        val list2 = mine.window.decorView
        assertEquals("1", text(row(list2, R.id.rv_sentence_hot, 2), R.id.tv_sentence_current_count))
        click(row(list2, R.id.rv_sentence_hot, 2), R.id.btn_sentence_reset)
        assertEquals(mine.getString(R.string.sentence_bank_reset_hint), text(ShadowDialog.getLatestDialog().window!!.decorView, R.id.tv_ui_message))
        confirm()
        assertEquals("0", text(row(list2, R.id.rv_sentence_hot, 2), R.id.tv_sentence_current_count))
        // Switch to my own bank: asked first, then the screen closes and the plan shows it.
        tap(row(list2, R.id.rv_sentence_hot, 1))
        confirm()
        assertTrue(mine.isFinishing)
        assertEquals("常用句", text(tab<ZenviTecFragment>(home, 0), R.id.tv_cp_title))
        // A system bank can only be removed.
        mine = myBanks(home)
        val list3 = mine.window.decorView
        row(list3, R.id.rv_sentence_hot, 2).performLongClick()
        val options = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(listOf("移出句库", "查看内容"), (0 until count(options, R.id.rv_ui_list)).map { (row(options, R.id.rv_ui_list, it) as android.widget.TextView).text })
        ShadowDialog.getLatestDialog().dismiss()
        // Deleting my own bank (after its warning) takes the plan back to the other one; the list reloads from page 1.
        mine.findViewById<SmartRefreshLayout>(R.id.srl_sentence_hot).autoLoadMore(); AppRun.advance(2000)
        val asked = StudyRun.sentTo("person/book").size
        row(list3, R.id.rv_sentence_hot, 1).performLongClick()
        option("删除句库")
        confirm()
        assertEquals(2, count(list3, R.id.rv_sentence_hot))
        assertEquals(listOf("1"), StudyRun.sentTo("person/book").drop(asked).map { it["pageCount"].asString }.distinct())
        assertEquals("唐诗名句", text(tab<ZenviTecFragment>(home, 0), R.id.tv_cp_title))
    }
}
