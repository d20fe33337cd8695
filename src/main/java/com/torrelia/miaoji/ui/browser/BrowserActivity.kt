package com.torrelia.miaoji.ui.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.webkit.WebView
import app.common.base.BaseActivity
import com.torrelia.miaoji.R
import com.torrelia.miaoji.widget.BrowserView

/**
 * 浏览器界面: shows a web page (agreements, FAQ, banner and ad links) with its title in the title bar.
 */
class BrowserActivity : BaseActivity() {

    companion object Launcher {
        private const val INTENT_KEY_URL = "url"

        fun start(context: Context, url: String?) {
            // An empty link has nothing to show.
            if (TextUtils.isEmpty(url)) return
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra(INTENT_KEY_URL, url)
            // Span clicks pass a view's context, which need not be an activity.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val browserView: BrowserView? by lazy { findViewById(R.id.wv_browser_view) }

    override fun getLayoutId(): Int = R.layout.browser_activity

    override fun initView() {
        // Links open inside this page, and the page title becomes the screen title.
        val view = browserView ?: return
        view.setPageClient(BrowserView.PageClient())
        view.setChromeClient(object : BrowserView.ChromeClient(view) {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                if (!TextUtils.isEmpty(title)) setTitle(title)
            }
        })
    }

    override fun initData() {
        browserView?.loadUrl(getString(INTENT_KEY_URL) ?: return)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes through the page history first.
        if (browserView?.canGoBack() == true) browserView?.goBack() else super.onBackPressed()
    }
}
