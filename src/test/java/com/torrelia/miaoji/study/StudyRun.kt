package com.torrelia.miaoji.study

import android.app.Activity
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.HttpClient
import okhttp3.OkHttpClient
import okio.Buffer
import org.robolectric.shadows.ShadowDialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.common.manager.AppManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/** Study tests' helpers: the requests the app sends, the logged-in home, answers to cards. */
object StudyRun {

    /** Every request the app sent: path (after the host) and its parameters (query + JSON body). */
    val sent: MutableList<Pair<String, JsonObject>> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        val field = HttpClient::class.java.getDeclaredField("sOkHttpClient").apply { isAccessible = true }
        val get = HttpClient::class.java.getDeclaredMethod("okHttp").apply { isAccessible = true }
        val base = get.invoke(null) as OkHttpClient
        field.set(null, base.newBuilder().addInterceptor { chain ->
            val req = chain.request()
            val p = JsonObject()
            req.url.queryParameterNames.forEach { p.addProperty(it, req.url.queryParameter(it)) }
            req.body?.let { b -> Buffer().also { b.writeTo(it) }.readUtf8().takeIf { it.startsWith("{") }
                ?.let { JsonParser.parseString(it).asJsonObject.entrySet().forEach { e -> p.add(e.key, e.value) } } }
            sent.add(req.url.encodedPath.removePrefix("/") to p)
            chain.proceed(req)
        }.build())
    }

    /** Requests sent to paths ending in [path], oldest first. */
    fun sentTo(path: String) = sent.filter { it.first.endsWith(path) }.map { it.second }

    /** Logs [phone] in, a member unless [member] is false (by the server's test hook), and returns home on its plan tab. */
    fun home(phone: String, member: Boolean = true): Activity {
        retire(null)
        sent.clear()
        val home = AppRun.login(phone)
        retire(home)
        AppRun.server.setMember(phone, member)
        home.findViewById<ViewPager>(R.id.vp_home_pager).currentItem = 0
        refresh(home)
        return home
    }

    /**
     * Marks destroyed every screen but [keep] that Android would no longer have: those left by earlier tests, and
     * the home screen the login replaced (HomeActivity is singleTask). Else their event-bus observers still answer.
     */
    fun retire(keep: Activity?) {
        val m = AppManager.instance
        @Suppress("UNCHECKED_CAST")
        val all = m.javaClass.getDeclaredField("activities").apply { isAccessible = true }.get(m) as List<Activity>
        for (a in all.toList()) if (a !== keep && a is ComponentActivity) (a.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.DESTROYED
    }

    /** Pulls [home]'s plan down to reload it. */
    fun refresh(home: Activity) {
        home.findViewById<SmartRefreshLayout>(R.id.sfl_clever_plan).autoRefresh()
        AppRun.advance(3000)
    }

    /** Row [pos] of the list [id] in the latest dialog. */
    fun dialogRow(id: Int, pos: Int): View = AppRun.row(ShadowDialog.getLatestDialog().window!!.decorView, id, pos)

    /** The cardButton codes sent, oldest first. */
    fun codes() = sentTo("cardButton").map { it["type"].asInt }

    /** Shows the current card's answer and presses [button] on the detail; returns what that opened. */
    fun answer(study: Activity, button: Int): Activity? = AppRun.click(AppRun.click(study, R.id.btn_study_answer_show)!!, button)

    /** Runs [block] with the stub server's "today" moved [days] ahead. */
    fun <T> later(days: Int, block: () -> T): T {
        System.setProperty("stubserver.dayShift", "$days")
        try { return block() } finally { System.clearProperty("stubserver.dayShift") }
    }
}
