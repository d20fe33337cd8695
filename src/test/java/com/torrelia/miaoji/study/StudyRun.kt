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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.common.manager.AppManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import androidx.recyclerview.widget.RecyclerView
import app.util.DebounceUtil

/** Study tests' helpers: the requests the app sends, and screens kept with their controllers (to destroy them). */
object StudyRun {

    /** Every request the app sent: path (after the host) and its parameters (query + JSON body). */
    val sent: MutableList<Pair<String, JsonObject>> = java.util.Collections.synchronizedList(mutableListOf())

    private val controllers = mutableListOf<ActivityController<out Activity>>()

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

    /** Logs [phone] in and returns the home screen on its study-plan tab. */
    fun home(phone: String): Activity {
        retire(null)
        sent.clear()
        val home = AppRun.login(phone)
        retire(home)
        home.findViewById<ViewPager>(R.id.vp_home_pager).currentItem = 0
        AppRun.settle()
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

    /** Opens the next activity the app started, keeping its controller; null when none was started. */
    fun next(): Activity? {
        AppRun.settle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val intent = app.nextStartedActivity ?: return null
        // Robolectric keeps every HomeActivity the run started alive (singleTask is not honoured), so one
        // broadcast may start the same screen twice: open it once.
        repeat(4) { if (app.peekNextStartedActivity()?.component == intent.component) app.nextStartedActivity }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val c = Robolectric.buildActivity(type, intent).setup()
        controllers.add(c)
        AppRun.settle()
        return c.get()
    }

    /** Clicks [id] on [a] and opens what it started. */
    fun click(a: Activity, id: Int): Activity? = tap(a.findViewById(id))

    /** Clicks [v] (the app's tap debounce reset first) and opens what it started. */
    fun tap(v: View): Activity? {
        DebounceUtil::class.java.getDeclaredField("lastTime").apply { isAccessible = true }.setLong(null, -1000L)
        v.performClick()
        return next()
    }

    /** Row [pos] of the list [id] in [a], laid out first. */
    fun row(a: Activity, id: Int, pos: Int): View = row(a.window.decorView, id, pos)

    /** Row [pos] of the list [id] in the latest dialog. */
    fun dialogRow(id: Int, pos: Int): View = row(ShadowDialog.getLatestDialog().window!!.decorView, id, pos)

    fun row(root: View, id: Int, pos: Int): View {
        val rv = root.findViewById<RecyclerView>(id)
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width.takeIf { it > 0 } ?: 1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, rv.measuredWidth, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Hands the result [child] finished with back to [parent], as Android does. */
    fun result(parent: Activity, child: Activity) {
        val s = shadowOf(child)
        shadowOf(parent).receiveResult(child.intent, s.resultCode, s.resultIntent)
        AppRun.settle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The cardButton codes sent, oldest first. */
    fun codes() = sentTo("cardButton").map { it["type"].asInt }

    /** Shows the current card's answer and presses [button] on the detail; returns what that opened. */
    fun answer(study: Activity, button: Int): Activity? = click(click(study, R.id.btn_study_answer_show)!!, button)

    /** Makes the stub server's user [phone] a member or not (no request of the app does that). */
    fun member(phone: String, on: Boolean) {
        val users = StubServer::class.java.getDeclaredField("users").apply { isAccessible = true }.get(AppRun.server) as Map<*, *>
        for (u in users.values) {
            fun f(name: String) = u!!.javaClass.getDeclaredField(name).apply { isAccessible = true }
            if (f("phone").get(u) == phone) f("member").setBoolean(u, on)
        }
    }

    /** Runs [block] with the stub server's "today" moved [days] ahead. */
    fun <T> later(days: Int, block: () -> T): T {
        System.setProperty("stubserver.dayShift", "$days")
        try { return block() } finally { System.clearProperty("stubserver.dayShift") }
    }

    /** Destroys [a] as Android does once it finished (or every kept screen when null). */
    fun destroy(a: Activity? = null) {
        controllers.filter { a == null || it.get() === a }.forEach { c -> controllers.remove(c); c.pause().stop().destroy() }
        AppRun.settle()
    }
}
