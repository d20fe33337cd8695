/*
 * A screen whose layout id is 0 and which, once its data step runs, starts SplashActivity,
 * finishes itself and then shows the crash hint toast. The two companion starters launch either
 * screen from any Context.
 */
package com.torrelia.miaoji.ui.crash

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.common.base.BaseActivity
import com.torrelia.miaoji.R
import com.torrelia.miaoji.ui.login.SplashActivity

class RestartActivity : BaseActivity() {
    override fun getLayoutId(): Int = 0
    override fun initView() {}
    override fun initData() {
        startSplash(this)
        finish()
        toast(R.string.common_crash_hint)
    }
    companion object {
        fun startSplash(context: Context) {
            val intent = Intent(context, SplashActivity::class.java)
            // A non-Activity Context such as the Application has no task to start into, so
            // NEW_TASK is needed there; an Activity caller keeps the new screen in its own task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        fun startRestart(context: Context) {
            val intent = Intent(context, RestartActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
