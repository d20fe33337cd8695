package com.torrelia.miaoji.banks

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import org.robolectric.shadows.ShadowDialog
import com.torrelia.miaoji.store.PrefsStore
import com.torrelia.miaoji.study.StudyRun
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Helpers of the bank tests: views of a home tab, lists and dialogs, the server's API. */
object Banks {

    /** The root view of home's fragment of type [T]. */
    inline fun <reified T> tab(home: Activity, index: Int): View {
        home.findViewById<ViewPager>(R.id.vp_home_pager).currentItem = index
        AppRun.settle()
        return (home as FragmentActivity).supportFragmentManager.fragments.first { it is T }.requireView()
    }

    fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Whether the refresh layout [srl] marks the end of its list. */
    fun noMore(srl: View) = srl.javaClass.getDeclaredField("mFooterNoMoreData").apply { isAccessible = true }.getBoolean(srl)

    /** Loads more on [srl] twice, the first answered by a failure of [path]: the pages the two asked for. */
    fun pagesAfterFailure(srl: SmartRefreshLayout, path: String): List<String> {
        val from = StudyRun.sentTo(path).size
        AppRun.server.failNext(path)
        repeat(2) { srl.autoLoadMore(); AppRun.advance(2000); AppRun.advance(1000) } // the second after the first's footer closed
        return StudyRun.sentTo(path).drop(from).map { it["pageCount"].asString }
    }

    fun count(root: View, id: Int) = root.findViewById<RecyclerView>(id).adapter!!.itemCount

    /** Confirms the latest dialog (its confirm button). */
    fun confirm() = AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ui_confirm))

    /** Calls the stub server's API [path] as the logged-in user (to arrange data no screen here makes); returns its JSON. */
    fun api(path: String, json: String): String = OkHttpClient().newCall(Request.Builder().url(AppRun.server.baseUrl() + path)
        .header("token", PrefsStore.getString("userToken")!!).post(json.toRequestBody("application/json".toMediaType())).build())
        .execute().use { it.body!!.string() }
}
