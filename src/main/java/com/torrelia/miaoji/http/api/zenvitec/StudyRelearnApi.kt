/*
 * Holds one record id for the relearn request, set by a setter that returns this for chaining,
 * with a fixed relative path.
 */
package com.torrelia.miaoji.http.api.zenvitec

import com.torrelia.miaoji.http.RequestApi

/**
 * 聪明计划, 重新学习
 */
class StudyRelearnApi: RequestApi {
    private var recordId: Int? = null

    fun setRecordId(recordId: Int?): StudyRelearnApi{
        this.recordId = recordId
        return this
    }

    override fun getPath(): String{
        return "exiconNew/token/resetRecord"
    }
}
