package com.torrelia.miaoji.http

import app.AppConfig
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.torrelia.miaoji.store.PrefsStore

/**
 * Uploads local files to object storage (Aliyun OSS SDK) at the app's server: endpoint = host URL, so
 * the SDK puts objects path-style (PUT /{bucket}/{key}). A stored object is served at
 * URL_PREFIX + bucket + "." + DOMAIN + "/" + key. Callbacks come on the SDK's worker thread.
 */
class OssUploader private constructor() {

    /** Progress, success and failure of one upload. */
    interface UploadListener : OSSCompletedCallback<PutObjectRequest, PutObjectResult>, OSSProgressCallback<PutObjectRequest>

    companion object {
        const val BUCKET = "miaoji"
        /** Upload settings handed to [upload]; the app's server needs none. */
        const val UPLOAD_CONFIG = ""
        const val DOMAIN = "oss"
        val URL_PREFIX: String
            get() = AppConfig.getHostUrl() + "oss/"

        private val INSTANCE = OssUploader()

        @JvmStatic
        fun getInstance(): OssUploader = INSTANCE
    }

    private var client: OSSClient? = null
    private var endpoint: String? = null

    private fun client(): OSSClient {
        val url = AppConfig.getHostUrl().removeSuffix("/")
        if (client == null || endpoint != url) {
            client = OSSClient(PrefsStore.appContext, url,
                OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET"))
            endpoint = url
        }
        return client!!
    }

    /** Uploads the file at [localPath] as [objectKey] into [bucket]; [config] is unused. */
    @Synchronized
    fun upload(bucket: String, objectKey: String, localPath: String?, config: String, listener: UploadListener) {
        val request = PutObjectRequest(bucket, objectKey, localPath)
        request.progressCallback = listener
        client().asyncPutObject(request, listener)
    }
}
