package com.torrelia.miaoji.ui.login

import android.text.TextUtils
import app.common.base.BaseActivity
import com.torrelia.miaoji.store.PrefsStore
import com.torrelia.miaoji.ui.home.HomeActivity

/**
 * 启动界面: shows the splash ad when HomeActivity has cached some under "splashAdData" (it stores
 * only a non-empty list), otherwise goes straight to the home screen.
 */
class SplashActivity : BaseActivity() {

    override fun getLayoutId(): Int = 0

    override fun initData() {
        if (TextUtils.isEmpty(PrefsStore.getString("splashAdData"))) {
            HomeActivity.start(this)
        } else {
            SplashAdActivity.start(this)
        }
        finish()
    }
}
