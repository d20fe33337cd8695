package com.torrelia.miaoji.me

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.VideoView
import app.common.base.BaseActivity
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import com.torrelia.miaoji.me.Me.app
import com.torrelia.miaoji.me.Me.forResult
import com.torrelia.miaoji.me.Me.toast
import com.torrelia.miaoji.ui.select.view.CameraActivity
import com.torrelia.miaoji.ui.select.view.ImageCropActivity
import com.torrelia.miaoji.ui.select.view.VideoPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Job 5: camera capture, cropping and video playing, started from the app's own screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {

    private val results = mutableListOf<String>()
    private val camera = object : CameraActivity.OnCameraListener {
        override fun onError(string: String) { results += "error:$string" }
        override fun onSuccess(file: File) { results += "file:${file.name}" }
        override fun onCancel() { results += "cancel" }
    }

    private fun systemCamera(action: String) = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Shoot" } })

    /** Runs CameraActivity; the system camera answers [code], having written [bytes] (if any) to the output. */
    private fun capture(home: BaseActivity, video: Boolean, code: Int, bytes: ByteArray?) {
        CameraActivity.launchWithPermission(home, video, camera)
        AppRun.settle()
        forResult(home) { cam ->
            if (cam.isFinishing) return@forResult // it could not open a camera
            val shoot = shadowOf(cam).nextStartedActivityForResult
            assertEquals(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.action)
            assertEquals("com.torrelia.miaoji.provider", (shoot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))!!.authority)
            val file = cam.intent.getSerializableExtra(CameraActivity.KEY_FILE) as File
            bytes?.let { file.writeBytes(it) }
            shadowOf(cam).receiveResult(shoot.intent, code, null)
        }
    }

    @Test
    fun cameraCropAndVideo() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        systemCamera(MediaStore.ACTION_VIDEO_CAPTURE)
        Me.storage()
        val home = AppRun.launch() as BaseActivity
        // Crop a 300x200 photo to 5:6: the largest centred part, 166x200.
        val photo = File(app.cacheDir, "wide.png").apply { outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        var cropped: Uri? = null
        ImageCropActivity.start(home, photo, 5, 6, object : ImageCropActivity.OnCropListener {
            override fun onSuccess(details: String) { results += "crop failed: $details" }
            override fun onSuccess(fileUri: Uri, fileName: String) { cropped = fileUri }
        })
        forResult(home)
        BitmapFactory.decodeFile(cropped!!.path).let { assertEquals(listOf(166, 200), listOf(it.width, it.height)) }
        ImageCropActivity.start(home, File(app.cacheDir, "missing.png"), 1, 1, object : ImageCropActivity.OnCropListener {
            override fun onSuccess(details: String) { results += "crop failed" }
            override fun onSuccess(fileUri: Uri, fileName: String) {}
        })
        forResult(home)
        assertEquals(listOf("crop failed"), results)

        // Capture through the system camera: nothing written or cancelled, no camera app, a video.
        results.clear()
        capture(home, true, Activity.RESULT_OK, null)            // nothing written: cancelled
        capture(home, true, Activity.RESULT_CANCELED, null)
        capture(home, false, Activity.RESULT_OK, null)           // no app takes photos
        capture(home, true, Activity.RESULT_OK, byteArrayOf(1, 2, 3))
        assertEquals(listOf("cancel", "cancel", "error:" + app.getString(R.string.camera_launch_fail)), results.take(3))
        assertTrue(results[3], Regex("file:VID_\\d{8}_\\d{6}\\.mp4").matches(results[3]))

        // Play a video from the server; no address is refused.
        while (Me.next() != null) Unit // the camera intents above
        val url = AppRun.server.baseUrl() + "files/video/1.mp4"
        VideoPlayActivity.Builder().setTitle("视频").setVideoUrl(url).setType(1).start(home)
        val player = AppRun.follow(home)
        assertEquals(url, shadowOf(player.findViewById<VideoView>(R.id.vv_video_play)).videoPath)
        VideoPlayActivity.Builder().start(home)
        assertTrue(AppRun.follow(home).isFinishing)
        assertEquals(app.getString(R.string.video_play_error), toast())
    }
}
