package com.torrelia.miaoji.me

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Small steps the me-tab tests share. */
object Me {
    val app get() = RuntimeEnvironment.getApplication()

    /** The next activity the app asked for (not started). */
    fun next(): Intent? = shadowOf(app).nextStartedActivity

    fun nextName(): String? = next()?.component?.className?.substringAfterLast('.')

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        AppRun.settle()
    }

    /** Home's me tab, opened with its navigation button. */
    fun tab(home: Activity): Activity {
        row(home, 2, R.id.rv_home_navigation)
        AppRun.advance(1000)
        return home
    }

    /** View [id] of the me tab (the plan tab reuses some ids). */
    fun view(home: Activity, id: Int): View = home.findViewById<View>(R.id.sfl_me).findViewById(id)

    /** Clicks row [pos] of list [id]. */
    fun row(a: Activity, pos: Int, id: Int = R.id.rv_mine): View {
        val rv = a.findViewById<RecyclerView>(id)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView.also { it.performClick(); AppRun.settle() }
    }

    /** Opens what [from] started for a result, lets [act] drive it, hands its result back to [from]. */
    fun forResult(from: Activity, act: (Activity) -> Unit = {}): Activity {
        val req = shadowOf(from).nextStartedActivityForResult
        shadowOf(from).nextStartedActivity
        val to = AppRun.start(req.intent)
        act(to)
        shadowOf(from).receiveResult(req.intent, shadowOf(to).resultCode, shadowOf(to).resultIntent)
        AppRun.settle()
        return to
    }

    /** [n] PNG photos saved on the device and listed in MediaStore, as a camera app leaves them. */
    fun photos(n: Int): List<File> = (1..n).map { i ->
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = app.contentResolver.insert(images, ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "p$i.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") })!!
        val file = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!.use { it.moveToNext(); File(it.getString(0)) }
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(40, 30 * i, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF00A0F0.toInt() - i * 0x3000) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.SIZE, file.length()) }, null, null)
        file
    }

    /** One storage root as on a device (public folders inside it); FileProvider's cached roots are dropped. */
    fun storage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** The feedback entries the server has stored. */
    @Suppress("UNCHECKED_CAST")
    fun feedback(): List<Map<String, Any>> = AppRun.server.javaClass.getDeclaredField("feedback")
        .apply { isAccessible = true }.get(AppRun.server) as List<Map<String, Any>>
}
