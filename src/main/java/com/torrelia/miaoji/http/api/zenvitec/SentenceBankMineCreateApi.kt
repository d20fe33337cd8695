/*
 * Names the exiconNew/token/personCreate/book path and carries no fields of its own.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class SentenceBankMineCreateApi: RequestApi {

    override fun getPath(): String {
        return "exiconNew/token/personCreate/book"
    }
}
