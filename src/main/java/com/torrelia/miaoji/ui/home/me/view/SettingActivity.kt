/*
 * Settings screen that receives the user's profile as a JSON string extra under "mineData" and
 * sends each settings row to its own screen. Account editing passes the raw string on, while
 * account deletion parses it with Gson to get the account. Exit calls the logout API, and on
 * success clears the stored token, posts to "loginRefresh" and opens login. Any "meRefresh" event
 * closes the screen.
 */
package com.torrelia.miaoji.ui.home.me.view

import android.content.Context
import android.content.Intent
import android.view.View
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.info.UserInfoApi
import com.torrelia.miaoji.http.api.login.LogoutApi
import com.torrelia.miaoji.http.model.HttpData
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.HttpCallback
import app.common.util.JsonHelper
import com.torrelia.miaoji.ui.login.LoginNavigator
import com.torrelia.miaoji.store.PrefsStore

/**
 *    @desc   : 设置界面
 */
class SettingActivity : BaseActivity() {


    companion object LAUNCHER {
        /**
         * The data string should be the JSON form of UserInfoApi.Bean, because the
         * account-deletion row parses it as that type.
         */
        fun start(context: Context, data: String) {
            val intent = Intent(context, SettingActivity::class.java)
            intent.putExtra("mineData", data)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.setting_activity
    }

    override fun initData() {
        // Any integer posted to "meRefresh" finishes the screen, and passing this ties the
        // subscription to the activity lifecycle.
        LiveEventBus.get<Int>("meRefresh").observe(this) {
            finish()
        }
    }

    override fun initView() {
        setOnClickListener(
            R.id.sb_setting_account,
            R.id.sb_setting_account_write_off,
            R.id.sb_setting_exit,
            R.id.sb_setting_about
        )
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.sb_setting_account -> {
                // If the extra is missing, nothing happens; otherwise the unparsed JSON goes
                // straight to the edit screen.
                getString("mineData")?.let { ModifyInfoActivity.start(this, it) }
                return
            }
            R.id.sb_setting_account_write_off -> {
                // 用户资料以 JSON 形式传入，解析后进入注销页
                getString("mineData")?.let {
                    JsonHelper.getSingletonGson().fromJson(it, UserInfoApi.Bean::class.java)?.let { bean ->
                        LogOffActivity.start(this, bean.account)
                    }
                }
                return
            }
            R.id.sb_setting_exit -> {
                logout()
                return
            }
            R.id.sb_setting_about -> {
                startActivity(AboutActivity::class.java)
                return
            }
        }
    }

    fun logout() {
        HttpClient.post(this)
            .api(LogoutApi())
            .request(object : HttpCallback<HttpData<Void>>(this) {

                override fun onSucceed(data: HttpData<Void>?) {
                    // The token is removed only inside onSucceed, so the local session ends only
                    // after the server accepts the logout.
                    PrefsStore.remove("userToken")
                    LiveEventBus.get<Int>("loginRefresh").post(0)
                    LoginNavigator.start(this@SettingActivity, true)
                    // Finishing after launching login takes this settings screen off the back
                    // stack.
                    finish()
                }

            })
        return
    }


}
