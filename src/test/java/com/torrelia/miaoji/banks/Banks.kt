package com.torrelia.miaoji.banks

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import app.util.DebounceUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.torrelia.miaoji.store.PrefsStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Helpers of the bank tests (issue 9): views of a home tab, clicks on list rows and dialogs. */
object Banks {

    /** The root view of home's fragment of type [T]. */
    inline fun <reified T> tab(home: Activity, index: Int): View {
        home.findViewById<ViewPager>(R.id.vp_home_pager).currentItem = index
        AppRun.settle()
        return (home as FragmentActivity).supportFragmentManager.fragments.first { it is T }.requireView()
    }

    fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Clicks [id] under [root]; the app's tap debounce (on Robolectric's clock, which restarts per test) is reset first. */
    fun click(root: View, id: Int) = tap(root.findViewById(id))

    fun tap(v: View) {
        DebounceUtil::class.java.getDeclaredField("lastTime").apply { isAccessible = true }.setLong(null, -1000L)
        v.performClick()
        AppRun.settle()
    }

    fun click(a: Activity, id: Int) = click(a.window.decorView, id)

    /** Row [pos] of the list [id] under [root], laid out first. */
    fun row(root: View, id: Int, pos: Int): View {
        val rv = root.findViewById<RecyclerView>(id)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, rv.measuredWidth, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun clickRow(root: View, id: Int, pos: Int) = tap(row(root, id, pos))

    /**
     * The next activity started (not opened): its class's simple name and extras. The rest started since are
     * dropped: after [AppRun.login] a second home (Robolectric ignores singleTask) answers events too.
     */
    fun next(): Pair<String, android.os.Bundle?> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val i = app.nextStartedActivity!!
        while (app.nextStartedActivity != null) Unit
        return i.component!!.shortClassName.substringAfterLast('.') to i.extras
    }

    /** Whether the refresh layout [srl] marks the end of its list. */
    fun noMore(srl: View) = srl.javaClass.getDeclaredField("mFooterNoMoreData").apply { isAccessible = true }.getBoolean(srl)

    fun count(root: View, id: Int) = root.findViewById<RecyclerView>(id).adapter!!.itemCount

    /** Confirms the latest dialog (its confirm button). */
    fun confirm() = tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ui_confirm))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()


    /** Calls the stub server's API [path] as the logged-in user (to arrange data no screen here makes); returns its JSON. */
    fun api(path: String, json: String): String = OkHttpClient().newCall(Request.Builder().url(AppRun.server.baseUrl() + path)
        .header("token", PrefsStore.getString("userToken")!!).post(json.toRequestBody("application/json".toMediaType())).build())
        .execute().use { it.body!!.string() }

    /** Delivers the result [child] finished with to [parent] (Robolectric does not hand it back by itself). */
    fun result(parent: Activity, child: Activity) {
        val s = shadowOf(child)
        shadowOf(parent).receiveResult(child.intent, s.resultCode, s.resultIntent)
        AppRun.settle()
    }
}
