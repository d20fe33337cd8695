package com.torrelia.miaoji.wxapi

import android.content.Intent
import app.common.base.BaseActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.torrelia.miaoji.auth.Platform
import com.torrelia.miaoji.auth.PlatformAuth
import com.torrelia.miaoji.auth.PlatformAuthHelper

/**
 * WeChat sign-in's answer entry (no screen of its own): the answer goes to the screen that PlatformAuthHelper
 * keeps as waiting for it.
 */
class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun getLayoutId(): Int = 0

    override fun initData() {
        api = WXAPIFactory.createWXAPI(this, PlatformAuthHelper.WECHAT_APP_ID)
        // An intent that is not WeChat's answer has nothing to report.
        if (api?.handleIntent(intent, this) != true) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        val listener = PlatformAuthHelper.listener
        if (resp is SendAuth.Resp) when (resp.errCode) {
            // Exchanging the code for the account's open id is WeChat's sign-in service, which is not rebuilt:
            // the code stands for the open id and the access token.
            BaseResp.ErrCode.ERR_OK -> listener?.onAuthSuccess(Platform.WECHAT, PlatformAuth.AuthResult(resp.code, null, resp.code, null))
            BaseResp.ErrCode.ERR_USER_CANCEL -> listener?.onAuthCancel(Platform.WECHAT)
            else -> listener?.onAuthError(Platform.WECHAT, IllegalStateException(resp.errStr))
        }
        finish()
    }
}
