package com.torrelia.miaoji.wxapi

import android.content.Intent
import app.common.base.BaseActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.torrelia.miaoji.auth.PlatformAuthHelper

/**
 * WeChat Pay's result entry (no screen of its own): a paid order is announced on "paySuccess" with 1.
 */
class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {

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
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            LiveEventBus.get<Int>("paySuccess").post(1)
        }
        finish()
    }
}
