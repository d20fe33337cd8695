package com.torrelia.miaoji.me

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Small steps the me-tab tests share. */
object Me {
    val app get() = RuntimeEnvironment.getApplication()

    /** Home's me tab, opened with its navigation button. */
    fun tab(home: Activity): Activity {
        AppRun.tap(AppRun.row(home, R.id.rv_home_navigation, 2))
        AppRun.advance(1000)
        return home
    }

    /** View [id] of the me tab (the plan tab reuses some ids). */
    fun view(home: Activity, id: Int): View = home.findViewById<View>(R.id.sfl_me).findViewById(id)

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

    /** The feedback entries the server has stored. */
    @Suppress("UNCHECKED_CAST")
    fun feedback(): List<Map<String, Any>> = AppRun.server.javaClass.getDeclaredField("feedback")
        .apply { isAccessible = true }.get(AppRun.server) as List<Map<String, Any>>
}
