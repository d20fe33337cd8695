package com.torrelia.miaoji.http.api.me

import app.AppConfig
import com.torrelia.miaoji.http.RequestApi

/**
 * 检查更新 against this app's version.
 */
class AppVersionApi : RequestApi {

    private var versionName: String? = AppConfig.getVersionName()

    override fun getPath(): String = "app/version"

    /** isLatest and isLatestVersion carry the same value; fileSize in bytes. */
    data class Bean(
        val isLatest: Boolean,
        val isLatestVersion: Boolean,
        val versionName: String,
        val downloadUrl: String,
        val fileSize: Long
    )
}
