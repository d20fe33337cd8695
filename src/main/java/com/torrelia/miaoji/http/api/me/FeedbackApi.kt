/*
 * Describes the feedback request sent to the "app/feedback" path; each setter stores one field and
 * returns this same object, so a caller builds the whole request in one chained expression.
 */
package com.torrelia.miaoji.http.api.me

import com.torrelia.miaoji.http.RequestApi

/**
 * 意见反馈: text, uploaded image URLs (comma-joined) and a contact phone.
 */
class FeedbackApi : RequestApi {

    private var content: String? = null
    private var images: String? = null
    private var phone: String? = null

    override fun getPath(): String = "app/feedback"

    fun setContent(content: String?): FeedbackApi {
        this.content = content
        return this
    }

    fun setImages(images: String?): FeedbackApi {
        this.images = images
        return this
    }

    fun setPhone(phone: String?): FeedbackApi {
        this.phone = phone
        return this
    }
}
