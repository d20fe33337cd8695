package com.torrelia.miaoji.auth

import android.app.Activity
import android.content.Intent
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Signs in through a third-party platform (WeChat Open SDK). The WeChat app answers through the app's
 * wxapi.WXEntryActivity, which hands the answer to the listener kept here while the request is pending;
 * without WeChat installed the listener gets an error.
 */
object PlatformAuthHelper {

    const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    private var api: IWXAPI? = null

    /** The screen waiting for WeChat's answer, until it is released. */
    @JvmStatic
    var listener: PlatformAuth.Listener? = null
        private set

    @JvmStatic
    fun login(activity: Activity, platform: Platform, listener: PlatformAuth.Listener) {
        listener.onAuthStart(platform)
        val wx = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID, true)
        if (!wx.isWXAppInstalled) {
            listener.onAuthError(platform, IllegalStateException("未安装微信"))
            return
        }
        wx.registerApp(WECHAT_APP_ID)
        api = wx
        this.listener = listener
        wx.sendReq(SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = activity.packageName
        })
    }

    /** WeChat answers through WXEntryActivity, not through activity results. */
    @JvmStatic
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    @JvmStatic
    fun release(activity: Activity) {
        api?.detach()
        api = null
        listener = null
    }
}
