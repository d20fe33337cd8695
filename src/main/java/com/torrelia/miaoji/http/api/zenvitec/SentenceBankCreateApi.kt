/*
 * Describes a request to exiconNew/token/create/book holding name, img and info; each setter
 * stores its argument, null included, and returns this instance so the three can be chained in any
 * order.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceBankCreateApi: RequestApi {

    private var name: String? = null
    private var img: String? = null
    private var info: String? = null

    fun setName(name: String?): SentenceBankCreateApi {
        this.name = name
        return this
    }

    fun setImg(img: String?): SentenceBankCreateApi {
        this.img = img
        return this
    }

    fun setInfo(info: String?): SentenceBankCreateApi {
        this.info = info
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/create/book"
    }
}
