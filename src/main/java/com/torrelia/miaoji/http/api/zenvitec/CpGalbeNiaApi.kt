package com.torrelia.miaoji.http.api.zenvitec

import request.BaseApi

/**
 * No fields or setters, so the request is defined by its path alone.
 */
class CpGalbeNiaApi:BaseApi {
    override val url: String
        get() = "exiconNew/user/getFfSentenceBank"

}
