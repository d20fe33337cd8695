/*
 * Exercises the app's update flow against the stub server, whose latest version is set to 1.1.0
 * before each test and back to 1.0.0 after. Each test opens a screen, presses the update dialog's
 * button through update(), and checks the toast, the DownloadManager request or the next started
 * intent. downloaded() puts the served archive in the public Downloads folder and registers its
 * package name and signature with the shadow package manager. That lets the app's check of an
 * existing archive succeed or fail on demand, and assertInstalls checks the install intent that a
 * passing check produces.
 */
package com.torrelia.miaoji.me

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.task.ApkInfo
import app.task.HomeFileTask
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.AppRun.click
import com.torrelia.miaoji.AppRun.next
import com.torrelia.miaoji.AppRun.toast
import com.torrelia.miaoji.R
import com.torrelia.miaoji.me.Me.app
import com.torrelia.miaoji.ui.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/** Version checks, the update download and installing an archive already downloaded. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {

    /**
     * The download request's destination is asserted to equal this path, so a later run finds the
     * archive here.
     */
    private val apk get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "妙记110.apk")
    private val pm get() = shadowOf(app.packageManager)

    @Before fun newer() {
        AppRun.server.setLatestVersion("1.1.0")
        AppRun.storage()
    }
    /**
     * Restored so the next test's screens see no newer version unless they set one.
     */
    @After fun current() = AppRun.server.setLatestVersion("1.0.0")

    private fun update() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_update_update).performClick()
        // Lets the work started by the click finish before anything is asserted.
        AppRun.settle()
    }

    /** The archive the download left, signed as [signature]; the installed app is signed "0102". */
    private fun downloaded(url: String, signature: String = "0102", pkg: String = app.packageName) {
        apk.parentFile!!.mkdirs()
        // Real bytes from the server, so the archive's length matches what the app expects and
        // truncating it can be detected.
        apk.writeBytes(URL(url).readBytes())
        // The installed app is given signature 0102 so the archive's signature has something to be
        // compared against.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        // Archive parsing for this path now reports pkg and signature, whatever the file holds.
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = pkg; signatures = arrayOf(Signature(signature)) })
    }

    private fun assertInstalls(intent: Intent?) {
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The archive is handed over as a content URI under the app's provider authority, not as a
        // file path.
        assertEquals(listOf("content", "com.torrelia.miaoji.provider", "/external/Download/妙记110.apk"), intent.data!!.run { listOf(scheme, authority, path) })
        // Only the read-grant bit is compared, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun homeOffersUpdateDownloadsThenInstallsOwnArchive() {
        // Without this permission the app opens the unknown-sources setting instead, as the last
        // test shows.
        pm.setCanRequestPackageInstalls(true)
        AppRun.launch()
        update()
        assertEquals("已启动后台下载", toast())
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Request indices start at 0, so requestCount - 1 is the newest request.
        val request = shadowOf(dm.getRequest(dm.requestCount - 1L))
        assertEquals(AppRun.server.baseUrl() + "files/apk/miaoji-1.0.0.apk", request.uri.toString())
        assertEquals(apk.path, request.destination.path)

        // With a matching archive in place, pressing update on a new home screen installs instead
        // of downloading again.
        downloaded(request.uri.toString())
        val again = AppRun.start(Intent(app, HomeActivity::class.java))
        update()
        assertInstalls(next())
        HomeFileTask(arrayOf(again, apk, ApkInfo())).run(null)
        assertInstalls(next())
    }

    @Test
    fun aboutChecksVersionThenInstallsDownloadedArchive() {
        // Equal to the installed version, so the first check reports that the app is up to date.
        AppRun.server.setLatestVersion("1.0.0")
        pm.setCanRequestPackageInstalls(true)
        val home = Me.tab(AppRun.login("13830000003"))
        val settings = AppRun.tap(Me.view(home, R.id.iv_mine_setting))!!
        val about = click(settings, R.id.sb_setting_about)!!
        assertEquals("1.0.0", about.findViewById<TextView>(R.id.tv_about_version).text.toString())
        click(about, R.id.fl_about_check_version)
        assertEquals("当前已是最新版本", toast())
        AppRun.server.setLatestVersion("1.1.0")
        downloaded(AppRun.server.baseUrl() + "files/apk/miaoji-1.0.0.apk")
        AppRun.advance(1000)
        click(about, R.id.fl_about_check_version)
        update()
        assertInstalls(next())
    }

    /** Home installs only a complete archive of this app with its signature, and only once allowed to. */
    @Test
    fun homeDownloadsAgainUnlessArchiveIsOwnCompleteAndSigned() {
        val url = AppRun.server.baseUrl() + "files/apk/miaoji-1.0.0.apk"
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        AppRun.launch()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_update_close).performClick()
        assertFalse(dialog.isShowing)
        pm.setCanRequestPackageInstalls(true)
        // The three cases are a foreign signature, another package, and a complete own archive
        // shortened by one byte. Each must trigger a fresh download and no install.
        for ((signature, pkg, cut) in listOf(Triple("0304", app.packageName, 0), Triple("0102", "com.other", 0), Triple("0102", app.packageName, 1))) {
            downloaded(url, signature, pkg)
            // A cut of 0 leaves the file whole; a cut of 1 drops its last byte.
            apk.writeBytes(apk.readBytes().copyOf(apk.length().toInt() - cut))
            val before = dm.requestCount
            AppRun.start(Intent(app, HomeActivity::class.java))
            update()
            assertEquals(before + 1, dm.requestCount)
            assertNull(next())
        }
        downloaded(url)
        // The archive is now valid, but install permission is withdrawn.
        pm.setCanRequestPackageInstalls(false)
        AppRun.start(Intent(app, HomeActivity::class.java))
        update()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next()!!.action)
    }
}
