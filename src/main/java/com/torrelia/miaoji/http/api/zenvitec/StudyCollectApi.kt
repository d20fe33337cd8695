/*
 * Builds a paged list request with a fixed size of 20, where only pageCount can be set. Each item
 * in the reply reuses StudyRecordTodayApi.Bean.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

class StudyCollectApi : RequestApi {
    private var pageCount:Int?=null
    private var size = 20
    public fun setPageCount(pageCount: Int?): StudyCollectApi {
        this.pageCount=pageCount
        return this
    }

    override fun getPath(): String {
        return "exiconNew/token/collectList"
    }

    data class Bean(
        val collectCardList: List<StudyRecordTodayApi.Bean>
    )

}
