package com.torrelia.miaoji.study

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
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
import com.torrelia.miaoji.ui.home.zenvitec.view.SentenceBankCreateActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyCommentActivity
import com.torrelia.miaoji.ui.select.view.VideoPlayActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** A card's detail screen and its comment list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardDetailTest {

    @After fun tearDown() = AppRun.destroy()

    private fun text(v: View?) = (v as TextView).text.toString()

    /** The detail of the day's first card as the study screen opens it. */
    private fun detail(phone: String, skip: Int = 0): Activity {
        val study = click(StudyRun.home(phone), R.id.btn_cp_study)!!
        repeat(skip) { StudyRun.answer(study, R.id.ll_study_simple_body) }
        return click(study, R.id.btn_study_answer_show)!!
    }

    private fun send(a: Activity, comment: String) {
        a.findViewById<EditText>(R.id.et_common).setText(comment)
        click(a, R.id.tv_common_send)
    }

    @Test
    fun cardDetailShowsColumnsMediaCommentsAndCollects() {
        val detail = detail("13820000201")
        // Columns: one tab and one page per detail column.
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.mi_study_indicator).adapter!!.itemCount)
        val pager = detail.findViewById<ViewPager>(R.id.vp_study)
        assertEquals("春夜酣睡，不知不觉天已破晓，到处都能听到鸟儿的啼鸣。", text(pager.findViewById(R.id.tv_study_fragment_content)))
        tap(row(detail, R.id.mi_study_indicator, 1))
        assertEquals(1, pager.currentItem)
        // Audio from the title bar's right icon; the video's play icon opens the player.
        val audio = AppRun.server.baseUrl() + "files/audio/1.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(2000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        tap(((detail as BaseActivity).titleBar as ViewGroup).getChildAt(2))
        assertEquals(DataSource.toDataSource(audio) to ShadowMediaPlayer.State.STARTED, players.single().dataSource to players.single().state)
        // Played again once it ended: the old player is released, the new one prepares without holding the screen.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(2000, 500))
        AppRun.advance(2000)
        tap(((detail as BaseActivity).titleBar as ViewGroup).getChildAt(2))
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.PREPARING), players.map { it.state })
        AppRun.advance(500)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        val video = click(detail, R.id.iv_thumbImage_play) as VideoPlayActivity
        assertEquals(AppRun.server.baseUrl() + "files/video/1.mp4", shadowOf(video.findViewById<VideoView>(R.id.vv_video_play)).videoPath)
        // Comments are shown for this bank: an empty one is refused, a real one is listed on top and praised.
        send(detail, "")
        assertEquals("请输入300字以内的评论" to 0, AppRun.toast() to sentTo("addCardComment").size)
        send(detail, "春天的早晨")
        assertEquals("春天的早晨", text(row(detail, R.id.rv_study_comment, 0).findViewById(R.id.tv_common_content)))
        tap(row(detail, R.id.rv_study_comment, 0).findViewById(R.id.btn_common_praise))
        assertEquals("1", text(row(detail, R.id.rv_study_comment, 0).findViewById(R.id.btn_common_praise)))
        assertEquals(0, sentTo("addCardCommentStatus").single()["type"].asInt)
        // Collect, then un-collect.
        click(detail, R.id.btn_study_detail_like)
        click(detail, R.id.btn_study_detail_like)
        assertEquals(listOf(1, 2), sentTo("addCollect").map { it["type"].asInt })
    }

    @Test
    fun includingACardCanCreateTheBankFirst() {
        val detail = detail("13820000202")
        // The include dialog lists my own banks (none yet) and the entry that creates one.
        click(detail, R.id.btn_study_detail_included)
        assertEquals(1, ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_collect_to_album_list).adapter!!.itemCount)
        val create = tap(StudyRun.dialogRow(R.id.rv_collect_to_album_list, 0)) as SentenceBankCreateActivity
        // A cover from the picker, a name, submit: the new bank's id comes back and the card is included in it.
        val cover = File(RuntimeEnvironment.getApplication().cacheDir, "cover.png")
        cover.outputStream().use { Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        create.findViewById<View>(R.id.iv_sb_create_cover).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        shadowOf(create).receiveResult(shadowOf(create).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("imageList", arrayListOf(cover.path)))
        create.findViewById<EditText>(R.id.et_sb_create_name).setText("我的收藏")
        click(create, R.id.tv_sb_create_submit)
        AppRun.settle(15_000) { create.isFinishing }
        AppRun.result(detail, create)
        val include = sentTo("collect/book").single()
        assertEquals(sentTo("create/book").size to "1", 1 to include["cardId"].asString)
        assertEquals("操作成功", AppRun.toast())
        // The bank is listed next time; including the card again is refused by the server.
        click(detail, R.id.btn_study_detail_included)
        val bank = StudyRun.dialogRow(R.id.rv_collect_to_album_list, 0)
        assertEquals("我的收藏", text(bank.findViewById(R.id.tv_album_title)))
        tap(bank)
        assertEquals(include["bookId"], sentTo("collect/book").last()["bookId"])
        assertEquals("该句子已在句库中", AppRun.toast())
        // Entries given by name are listed as banks of that name.
        app.zenvitec.home.CollectToAlbum.CollectToAlbumBuilder(detail).apply { show(); AppRun.settle() }.setItemNames("秋思")
        assertEquals("秋思", text(StudyRun.dialogRow(R.id.rv_collect_to_album_list, 0).findViewById(R.id.tv_album_title)))
    }

    @Test
    fun commentListPagesPraisesAndSends() {
        // Card 2's detail: three comments show two and the link to the full list.
        val detail = detail("13820000203", skip = 1)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.iv_thumbImage_play).visibility) // no video, no player
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.ll_empty).visibility)
        (1..3).forEach { send(detail, "评论$it") }
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.rv_study_comment).adapter!!.itemCount)
        val list = click(detail, R.id.tv_sentence_comment_more) as StudyCommentActivity
        val rv = list.findViewById<RecyclerView>(R.id.rv_study_comment)
        assertEquals(listOf("评论3", "评论2", "评论1"), (0..2).map { text(row(list, R.id.rv_study_comment, it).findViewById(R.id.tv_common_content)) })
        // Praise, then take it back.
        val praise = { tap(row(list, R.id.rv_study_comment, 0).findViewById(R.id.btn_common_praise)) }
        praise(); praise()
        assertEquals(listOf(0, 1), sentTo("addCardCommentStatus").map { it["type"].asInt })
        assertEquals("0", text(row(list, R.id.rv_study_comment, 0).findViewById(R.id.btn_common_praise)))
        // Sending puts the new comment on top; 21 comments make a second page of one.
        (4..21).forEach { send(list, "评论$it") }
        assertEquals(21, rv.adapter!!.itemCount)
        val srl = list.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.sfl_study_comment)
        srl.autoRefresh(); AppRun.advance(3000)
        assertEquals(20, rv.adapter!!.itemCount)
        Banks.pagesAfterFailure(srl, "exiconNew/token/listCardComment") // a failed load-more leaves page 2 to ask for again
        assertEquals(21, rv.adapter!!.itemCount)
        assertEquals(listOf("1", "2", "2"), sentTo("listCardComment").takeLast(3).map { it["pageCount"].asString })
        // Back: the detail is told and reloads its comments.
        val loads = sentTo("listCardComment").size
        list.onBackPressed()
        AppRun.result(detail, list)
        assertEquals(loads + 1, sentTo("listCardComment").size)
        // A card without comments shows the empty state until one is sent.
        val first = AppRun.start(Intent(detail, StudyCommentActivity::class.java).putExtra(StudyCommentActivity.EXTRA_STUDY_COMMENT_ID, 3))
        send(first, "第一条")
        assertEquals(1 to false, first.findViewById<RecyclerView>(R.id.rv_study_comment).adapter!!.itemCount to first.findViewById<View>(R.id.tv_status_text).isShown)
    }
}
