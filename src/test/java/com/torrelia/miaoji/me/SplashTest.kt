/*
 * Robolectric tests that start the app through the AppRun helpers and check three things. The
 * first checks the splash ad that Home caches on one launch and shows on the next. Its 3 s timer,
 * its skip button and its go button each lead to Home and finish the ad screen. The second passes
 * an exception to the default uncaught handler, which brings up a restart screen that shows a
 * hint, finishes and opens the splash. The third checks the pay-signing and small string helpers
 * on BaseActivity.
 */
package com.torrelia.miaoji.me

import android.view.View
import app.common.base.BaseActivity
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.AppRun.next
import com.torrelia.miaoji.AppRun.open
import com.torrelia.miaoji.AppRun.toast
import com.torrelia.miaoji.R
import com.torrelia.miaoji.me.Me.app
import com.torrelia.miaoji.ui.crash.RestartActivity
import com.torrelia.miaoji.ui.home.HomeActivity
import com.torrelia.miaoji.ui.login.SplashActivity
import com.torrelia.miaoji.ui.login.SplashAdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.security.MessageDigest
import java.util.TreeMap

/** The splash ad, restarting after a crash, and the pay helpers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashTest {

    @Test
    fun cachedSplashAdSkipGoOrTimer() {
        AppRun.launch() // Home caches the server's ad for the next start
        val wait = AppRun.launch()
        assertEquals(SplashAdActivity::class.java, wait.javaClass)
        // Just short of the timer nothing has been started, so Home is not opened early.
        AppRun.advance(2900)
        assertNull(next())
        AppRun.advance(100) // the ad's 3 s
        assertTrue(open() is HomeActivity)
        assertTrue(wait.isFinishing)

        // The cached ad is still there on later launches, so skip and go each get a fresh ad
        // screen.
        val skip = AppRun.launch()
        skip.findViewById<View>(R.id.btn_splash_skip).performClick()
        assertTrue(open() is HomeActivity)
        assertTrue(skip.isFinishing)

        val go = AppRun.launch()
        // Go starts two screens: the browser with the FAQ page, then Home, and they are checked in
        // that order.
        go.findViewById<View>(R.id.btn_splash_go).performClick()
        assertEquals(AppRun.server.baseUrl() + "html/faq", next()!!.getStringExtra("url")) // the browser, over
        assertTrue(open() is HomeActivity)
        assertTrue(go.isFinishing)
    }

    @Test
    fun crashRestartsAtSplashWithHint() {
        AppRun.launch()
        // Passing an exception to the installed handler simulates a crash without throwing on the
        // test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val restart = open() as RestartActivity
        assertEquals(app.getString(R.string.common_crash_hint), toast())
        assertTrue(restart.isFinishing)
        assertTrue(open() is SplashActivity)
    }

    @Test
    fun paySignAndHelpers() {
        val api = AppRun.launch() as BaseActivity
        // Upper-case hex, two digits per byte, as createSign's result is compared.
        fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }
        // Sorted by name; empty values, "sign" and "key" left out; the API key appended; MD5 upper-cased.
        val params = TreeMap<Any, Any>(mapOf("noncestr" to "n1", "appid" to "wx", "package" to "", "sign" to "s", "key" to "k", "timestamp" to "中"))
        // Here package, sign and key drop out, leaving appid, noncestr and timestamp in name
        // order. The non-ASCII timestamp shows the string is hashed as UTF-8.
        assertEquals(md5("appid=wx&noncestr=n1&timestamp=中&key=YOUR_WX_API_KEY"), api.createSign("UTF-8", params))

        // The sign must equal createSign over the six fields the request carries, with the package
        // fixed to Sign=WXPay.
        val req = api.buildPayRequest("wx2024", "abc")!!
        assertEquals(listOf("wx2024", "abc", "Sign=WXPay"), listOf(req.prepayId, req.nonceStr, req.packageValue))
        assertEquals(api.createSign("UTF-8", TreeMap<Any, Any>(mapOf("appid" to req.appId, "noncestr" to "abc", "package" to "Sign=WXPay",
            "partnerid" to req.partnerId, "prepayid" to "wx2024", "timestamp" to req.timeStamp))), req.sign)
        // Built many times, the clock ticks during some: each signature still covers the timestamp sent.
        assertTrue((1..2000).map { api.buildPayRequest("p", "n")!! }.all { it.sign == api.createSign("UTF-8", TreeMap<Any, Any>(mapOf("appid" to it.appId,
            "noncestr" to "n", "package" to "Sign=WXPay", "partnerid" to it.partnerId, "prepayid" to "p", "timestamp" to it.timeStamp))) })

        // A null list gives an empty string, not null.
        assertEquals(listOf("a,b", ""), listOf(api.joinWithComma(listOf("a", "b")), api.joinWithComma(null)))
        assertEquals("u.mp4?x-oss-process=video/snapshot,t_1000,m_fast", api.getVideoSnapshotUrl(api, "u.mp4"))
    }
}
