package com.torrelia.miaoji.http.api.me

import com.torrelia.miaoji.http.RequestApi

/**
 * 更多产品: other apps of the maker; jumpData names the app and screen to open.
 */
class MoreProductsApi : RequestApi {

    override fun getPath(): String = "app/products"

    class Bean(
        val name: String,
        val icon: String,
        val intro: String,
        private val jumpData: JumpData
    ) {
        fun getJumpData(): JumpData = jumpData
    }

    class JumpData(private val packageName: String, private val className: String) {
        fun getPackageName(): String = packageName
        fun getClassName(): String = className
    }
}
