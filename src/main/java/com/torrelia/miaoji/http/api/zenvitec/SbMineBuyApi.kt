/*
 * Names the order/token/queryJingPinBookOrder path and carries no fields of its own.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SbMineBuyApi:RequestApi {

    override fun getPath(): String {
        return "order/token/queryJingPinBookOrder"
    }
}
