/*
 * Shows a splash advertisement picked at random from a JSON list saved in PrefsStore under
 * "splashAdData", loads its image with Glide, and after the ad's duration opens HomeActivity and
 * closes itself. initView routes the skip and go buttons to onClick, which can end the wait early;
 * initData sets the shared bean that onClick later reads for the link.
 */
package com.torrelia.miaoji.ui.login

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.common.base.BaseActivity
import com.google.gson.reflect.TypeToken
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.login.SplashAdApi
import com.torrelia.miaoji.ui.browser.BrowserActivity
import com.torrelia.miaoji.ui.home.HomeActivity
import app.common.util.JsonHelper
import com.bumptech.glide.Glide
import com.torrelia.miaoji.store.PrefsStore

class SplashAdActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.splash_ad_activity
    }

    private val adView: AppCompatImageView? by lazy { findViewById(R.id.iv_splash_ad) }
    private val skipView: AppCompatTextView? by lazy { findViewById(R.id.btn_splash_skip) }
    private val goView: AppCompatTextView? by lazy { findViewById(R.id.btn_splash_go) }

    private var bean: SplashAdApi.Bean? = null

    override fun initView() {
        setOnClickListener(skipView,goView)
    }

    /**
     *  展示广告
     */
    override fun initData() {
        // 获取广告对象，从本地存储中解析，然后随机展示一个
        val beanList = JsonHelper.getSingletonGson().fromJson<ArrayList<SplashAdApi.Bean>>(PrefsStore.getString("splashAdData"), object : TypeToken<ArrayList<SplashAdApi.Bean>>() {}.type)
        // indices.random() picks one index uniformly, so with three saved ads it is 0, 1 or 2.
        bean = beanList[beanList.indices.random()]

        Glide.with(getContext()).load(bean?.imageUrl).into(adView!!)

        // 倒计时结束后直接进入首页
        postDelayed({
            // The delay is the ad's duration in seconds times 1000: a duration of 3 gives 3000 ms,
            // and a missing bean or duration gives 5000 ms; the null check skips navigation if
            // getActivity() returns null.
            if (getActivity() != null) {
                HomeActivity.startWithFragment(getActivity()!!)
                finish()
            }
        }, 1000 * (bean?.duration ?: 5L))
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_splash_go -> {
                // Without a chosen ad there is no link, so the click returns before finish() and
                // the splash stays open; home is started before the browser, so the browser lands
                // above it.
                val currentBean = bean ?: return
                HomeActivity.startWithFragment(getActivity()!!)
                BrowserActivity.start(this, currentBean.link)
            }
            R.id.btn_splash_skip -> { HomeActivity.startWithFragment(this) }
            else -> {return}
        }
        // Only the go and skip branches reach this; other ids return early.
        finish()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SplashAdActivity::class.java))
        }
    }
}
