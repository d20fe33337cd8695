/*
 * Describes a request to order/token/addExiconOrder, holding payExiconId and isIpad, each set by a
 * setter that returns this instance so calls chain.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class PaySentenceBankApi: RequestApi {

    private var payExiconId: Int? = null
    private var isIpad: Int? = null

    fun setPayExiconId(payExiconId: Int?): PaySentenceBankApi {
        this.payExiconId = payExiconId
        return this
    }

    fun setIsIpad(isIpad: Int?): PaySentenceBankApi {
        this.isIpad = isIpad
        return this
    }

    override fun getPath(): String {
        return "order/token/addExiconOrder"
    }

    /**
     * Bean has four non-null String fields, so all four must be supplied to build one.
     */
    data class Bean(
        var nonce_str: String,
        var outTradeNo: String,
        var prepay_id: String,
        var code_url: String,
    )
}
