package com.torrelia.miaoji.auth

import android.content.Context
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WechatChecker {

    /** Whether the platform's app is installed on this device. */
    @JvmStatic
    fun isInstalled(context: Context, platform: Platform): Boolean = when (platform) {
        Platform.WECHAT -> WXAPIFactory.createWXAPI(context, PlatformAuthHelper.WECHAT_APP_ID, false).isWXAppInstalled
    }
}
