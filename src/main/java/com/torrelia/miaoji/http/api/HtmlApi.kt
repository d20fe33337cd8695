/*
 * Builds static page addresses by appending fixed paths to the host URL, which is read again on
 * each call.
 */
package com.torrelia.miaoji.http.api

import app.AppConfig

/**
 * Addresses of the server's static pages.
 */
object HtmlApi {

    @JvmStatic
    fun userAgreementUrl(): String = AppConfig.getHostUrl() + "html/agreement"

    @JvmStatic
    fun userUrl(): String = userAgreementUrl()

    @JvmStatic
    fun privacyUrl(): String = AppConfig.getHostUrl() + "html/privacy"

    @JvmStatic
    fun faqUrl(): String = AppConfig.getHostUrl() + "html/faq"
}
