package com.torrelia.miaoji.http.api.zenvitec

import m7.d_2

class SentenceBankCreateApi: d_2 {

    /**
     * All three start null and setters accept null; each setter returns this for chaining.
     */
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

    override fun e(): String {
        return "exiconNew/token/create/book"
    }
}
