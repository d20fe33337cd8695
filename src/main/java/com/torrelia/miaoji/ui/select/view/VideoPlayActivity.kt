/*
 * Opens a screen that plays the video at a URL. Callers fill a Builder and call start, which packs
 * the title, URL and orientation into intent extras under the companion's keys. The screen reads
 * those extras back, takes its orientation and title from them and attaches playback controls. It
 * starts playing once the video is prepared, and a missing URL closes it with a message. Playback
 * pauses when the screen pauses and stops when the screen is destroyed.
 */
package com.torrelia.miaoji.ui.select.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.MediaController
import android.widget.VideoView
import app.common.base.BaseActivity
import com.torrelia.miaoji.R

/**
 * 视频播放: plays a video URL with the system player controls.
 */
class VideoPlayActivity : BaseActivity() {

    /**
     * What to play: title, video URL and type, the screen orientation to play in (an
     * ActivityInfo.SCREEN_ORIENTATION_* value, 1 = portrait).
     */
    class Builder {
        private var title: String? = null
        private var videoUrl: String? = null
        private var type = 1

        fun setTitle(title: String?): Builder = apply { this.title = title }

        fun setVideoUrl(url: String?): Builder = apply { this.videoUrl = url }

        fun setType(type: Int): Builder = apply { this.type = type }

        fun start(context: Context) {
            val intent = Intent(context, VideoPlayActivity::class.java)
            intent.putExtra(INTENT_KEY_TITLE, title)
            intent.putExtra(INTENT_KEY_URL, videoUrl)
            intent.putExtra(INTENT_KEY_TYPE, type)
            // Android needs a new task to start an activity from a context that is not an
            // Activity, such as the application.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    companion object {
        private const val INTENT_KEY_TITLE = "title"
        private const val INTENT_KEY_URL = "videoUrl"
        private const val INTENT_KEY_TYPE = "type"
    }

    /**
     * Looked up on first use, so it is only read after the layout is set.
     */
    private val videoView: VideoView? by lazy { findViewById(R.id.vv_video_play) }

    override fun getLayoutId(): Int = R.layout.video_play_activity

    override fun initView() {
        requestedOrientation = getInt(INTENT_KEY_TYPE)
        setTitle(getString(INTENT_KEY_TITLE))
        videoView?.setMediaController(MediaController(this))
        // Playback waits for the prepared callback, because before preparation there is no media
        // to start.
        videoView?.setOnPreparedListener { videoView?.start() }
    }

    override fun initData() {
        val url = getString(INTENT_KEY_URL)
        // A null or empty URL shows the error and closes the screen, and the return keeps
        // setVideoPath from being called.
        if (url.isNullOrEmpty()) {
            toast(R.string.video_play_error)
            finish()
            return
        }
        videoView?.setVideoPath(url)
    }

    override fun onPause() {
        super.onPause()
        videoView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player held by the view.
        videoView?.stopPlayback()
    }
}
