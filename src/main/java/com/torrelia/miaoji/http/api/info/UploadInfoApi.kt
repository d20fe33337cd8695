package com.torrelia.miaoji.http.api.info

import com.torrelia.miaoji.http.RequestApi

/**
 * 完善资料: saves nickname and avatar URL ("" keeps the old avatar).
 */
class UploadInfoApi : RequestApi {

    private var bean: Bean? = null

    override fun getPath(): String = "user/token/uploadInfo"

    fun setBean(bean: Bean?): UploadInfoApi {
        this.bean = bean
        return this
    }

    data class Bean(
        val nickname: String,
        val avatar: String,
        val phone: String?
    )
}
