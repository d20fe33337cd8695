/*
 * Account deletion screen: it shows the account handed over by start, and a tap on the commit
 * button posts LogOffApi. Only on success does it drop the stored login token, announce the
 * change, open the home screen and close itself.
 */
package com.torrelia.miaoji.ui.home.me.view

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.common.base.BaseActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.api.login.LogOffApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.store.PrefsStore
import com.torrelia.miaoji.ui.home.HomeActivity

/**
 * 注销账号: deletes the account on the server, forgets the login and goes back home.
 */
class LogOffActivity : BaseActivity() {

    companion object {
        private const val INTENT_KEY_ACCOUNT = "account"

        fun start(context: Context, account: String?) {
            val intent = Intent(context, LogOffActivity::class.java)
            intent.putExtra(INTENT_KEY_ACCOUNT, account)
            context.startActivity(intent)
        }
    }

    private val accountView: TextView? by lazy { findViewById(R.id.tv_log_off_account) }
    private val commitView: View? by lazy { findViewById(R.id.btn_log_off_commit) }

    override fun getLayoutId(): Int = R.layout.log_off_activity

    override fun initView() {
        setOnClickListener(commitView)
    }

    override fun initData() {
        // A null extra leaves the account line blank.
        accountView?.text = getString(INTENT_KEY_ACCOUNT)
    }

    /**
     * Nothing asks for confirmation here; one tap sends the deletion request.
     */
    override fun onClick(view: View) {
        HttpClient.post(this).api(LogOffApi()).request(object : HttpCallback<HttpData<Void>>(this) {
            override fun onSucceed(data: HttpData<Void>?) {
                toast(R.string.log_off_success)
                // The token is removed before the "loginRefresh" event is posted, so any code that
                // reads it in response already finds the user logged out.
                PrefsStore.remove("userToken")
                LiveEventBus.get<Int>("loginRefresh").post(0)
                HomeActivity.startWithFragment(this@LogOffActivity)
                finish()
            }
        })
    }
}
