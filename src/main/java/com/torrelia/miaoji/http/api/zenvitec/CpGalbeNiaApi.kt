/*
 * Request that holds no parameters and only supplies a fixed endpoint path.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class CpGalbeNiaApi:RequestApi {
    override fun getPath(): String = url
    private val url: String
        get() = "exiconNew/user/getFfSentenceBank"

}
