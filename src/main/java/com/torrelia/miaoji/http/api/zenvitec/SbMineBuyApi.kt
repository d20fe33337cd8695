package com.torrelia.miaoji.http.api.zenvitec

import m7.d_2

/**
 * Holds no fields, so every instance is identical.
 */
class SbMineBuyApi:d_2 {

    override fun e(): String {
        return "order/token/queryJingPinBookOrder"
    }
}
