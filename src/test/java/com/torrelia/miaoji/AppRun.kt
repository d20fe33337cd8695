package com.torrelia.miaoji

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.util.DebounceUtil
import com.torrelia.miaoji.http.HttpClient
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File

/**
 * Runs the app as Android would under Robolectric, against the stub server: the launcher activity from the
 * manifest, then each activity the current one starts.
 */
object AppRun {

    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty("miaoji.host", it.baseUrl()) }
    }

    private val okHttp by lazy {
        HttpClient::class.java.getDeclaredMethod("okHttp").apply { isAccessible = true }.invoke(null) as OkHttpClient
    }

    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /** Starts the MAIN/LAUNCHER activity and follows the screens it opens; returns the one reached. */
    fun launch(): Activity {
        server
        controllers.clear()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(info.packageName, info.name)
        return follow(start(intent))
    }

    /** Creates, starts and resumes the activity [intent] names (kept, so that [destroy] can end it). */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { controllers.add(it); settle() }.get()
    }

    /**
     * The next activity the app asked for, not opened. Robolectric keeps every home screen a run started alive
     * (singleTask is not honoured), so one event may start the same screen twice: it is taken once.
     */
    fun next(): Intent? {
        settle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val intent = app.nextStartedActivity ?: return null
        while (app.peekNextStartedActivity()?.toUri(0) == intent.toUri(0)) app.nextStartedActivity
        return intent
    }

    /** Opens the next activity of this app that was started; another app's is left to [next]. */
    fun open(): Activity? {
        settle()
        val pending = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
        return if (pending?.component?.packageName == RuntimeEnvironment.getApplication().packageName) start(next()!!) else null
    }

    /** Opens each activity started since the last call, in turn; returns the last one (or [from]). */
    fun follow(from: Activity): Activity {
        var current = from
        while (true) current = open() ?: return current
    }

    /**
     * Clicks [v], the app's tap debounce reset first (Robolectric's clock restarts per test); returns what it opened.
     * When it [opens] nothing, what it asked for is left to [next] (running animations move the looper's clock while
     * it settles, so a screen asked for after a delay may be asked for already).
     */
    fun tap(v: View, opens: Boolean = true): Activity? {
        DebounceUtil::class.java.getDeclaredField("lastTime").apply { isAccessible = true }.setLong(null, -1000L)
        v.performClick()
        if (opens) return open()
        settle()
        return null
    }

    fun click(a: Activity, id: Int) = tap(a.findViewById(id))

    fun click(root: View, id: Int) = tap(root.findViewById(id))

    /** Row [pos] of the list [id] under [root], laid out first. */
    fun row(root: View, id: Int, pos: Int): View {
        val rv = root.findViewById<RecyclerView>(id)
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width.takeIf { it > 0 } ?: 1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, rv.measuredWidth, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun row(a: Activity, id: Int, pos: Int) = row(a.window.decorView, id, pos)

    /** Hands the result [child] finished with back to [parent], as Android does. */
    fun result(parent: Activity, child: Activity) {
        val s = shadowOf(child)
        shadowOf(parent).receiveResult(child.intent, s.resultCode, s.resultIntent)
        settle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Destroys [a] as Android does once it finished (or every screen this run opened, when null). */
    fun destroy(a: Activity? = null) {
        controllers.filter { a == null || it.get() === a }.forEach { c -> controllers.remove(c); c.pause().stop().destroy() }
        settle()
    }

    /** Runs the main looper until HTTP calls and posted work are done and [done] holds, or [millis] pass. */
    fun settle(millis: Long = 5000, done: () -> Boolean = { true }) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + millis
        var quiet = 0
        while (System.currentTimeMillis() < end) {
            looper.idle()
            val busy = okHttp.dispatcher.runningCallsCount() > 0 || !looper.isIdle
            quiet = if (busy) 0 else quiet + 1
            if (quiet > 3 && done()) return
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for [millis] of its own clock (timers, delayed posts). */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        settle()
    }

    /**
     * Logs [phone] in through the app's own screens from its start: the me tab's login link, an SMS code, the
     * agreement box; a new user's profile is completed with [nickname]. Returns the home screen reached.
     */
    fun login(phone: String, nickname: String = "学员$phone"): Activity {
        val home = launch()
        home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_home_pager).currentItem = 2
        settle()
        home.findViewById<View>(R.id.tv_mine_go_login).performClick()
        val login = follow(home)
        login.findViewById<android.widget.EditText>(R.id.et_login_phone).setText(phone)
        login.findViewById<View>(R.id.cv_login_countdown).performClick()
        settle()
        login.findViewById<android.widget.EditText>(R.id.et_login_code).setText(server.smsCode(phone))
        login.findViewById<View>(R.id.ck_login_agreement).performClick()
        login.findViewById<View>(R.id.btn_login).performClick()
        settle()
        advance(500)
        val next = follow(login)
        if (next.findViewById<View>(R.id.et_complete_info_name) == null) return next
        next.findViewById<android.widget.EditText>(R.id.et_complete_info_name).setText(nickname)
        next.findViewById<View>(R.id.iv_complete_info_end).performClick()
        return follow(next)
    }

    /** One storage root as on a device (public folders inside it); FileProvider's cached roots are dropped. */
    fun storage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Draws [activity]'s window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val decor: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
