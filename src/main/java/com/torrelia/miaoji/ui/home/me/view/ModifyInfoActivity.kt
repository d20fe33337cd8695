/*
 * Profile editor for nickname and avatar. It starts from a UserInfoApi.Bean passed as JSON and
 * lets the user pick a new avatar through ImageSelectActivity. On save it either posts the
 * nickname alone, or first uploads the picked image to OSS and then posts the nickname with the
 * resulting URL. avatarPath is the shared state that decides which of the two save paths runs.
 */
package com.torrelia.miaoji.ui.home.me.view

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import app.common.base.BaseActivity
import app.common.util.JsonHelper
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.Glide
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.OssUploader
import com.torrelia.miaoji.http.api.info.UploadInfoApi
import com.torrelia.miaoji.http.api.info.UserInfoApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.select.view.ImageSelectActivity
import java.util.UUID

/**
 * 修改资料: nickname and avatar. A save posts "meRefresh", so the "me" page reloads and settings close.
 */
class ModifyInfoActivity : BaseActivity() {

    companion object {
        private const val INTENT_KEY_DATA = "mineData"

        /**
         * data must be the JSON form of UserInfoApi.Bean, which initData parses back.
         */
        fun start(context: Context, data: String) {
            val intent = Intent(context, ModifyInfoActivity::class.java)
            intent.putExtra(INTENT_KEY_DATA, data)
            context.startActivity(intent)
        }
    }

    private val avatarView: ImageView? by lazy { findViewById(R.id.iv_modify_info_avatar) }
    private val nameInput: EditText? by lazy { findViewById(R.id.et_modify_info_name) }
    private val saveButton: View? by lazy { findViewById(R.id.btn_modify_info_save) }

    private var mineData: UserInfoApi.Bean? = null
    /** Local path of a newly picked avatar; empty keeps the current one. */
    private var avatarPath = ""

    override fun getLayoutId(): Int = R.layout.modify_info_activity

    override fun initView() {
        setOnClickListener(avatarView, saveButton)
    }

    override fun initData() {
        mineData = JsonHelper.getSingletonGson().fromJson(getString(INTENT_KEY_DATA), UserInfoApi.Bean::class.java)
        nameInput?.setText(mineData?.nickname)
        // The app logo placeholder shows while the current avatar loads.
        Glide.with(this).load(mineData?.avatar).placeholder(R.mipmap.app_logo).circleCrop().into(avatarView!!)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_modify_info_avatar -> ImageSelectActivity.start(this, object : ImageSelectActivity.OnSelectListener {
                override fun onSelected(data: List<String>) {
                    // Only one image is picked here, so only the first path matters; the preview
                    // changes at once, but nothing is uploaded until save.
                    avatarPath = data[0]
                    Glide.with(this@ModifyInfoActivity).load(avatarPath).circleCrop().into(avatarView!!)
                }
            })
            R.id.btn_modify_info_save -> {
                // A whitespace-only name is rejected with a shake and a toast before any upload
                // starts.
                if (TextUtils.isEmpty(nameInput?.text.toString().trim())) {
                    nameInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(R.string.common_name_input_error)
                    return
                }
                hideKeyboard(currentFocus)
                // With no new image, the profile is saved right away with an empty avatar URL;
                // otherwise the upload runs first, and its success leads to uploadInfo.
                if (TextUtils.isEmpty(avatarPath)) uploadInfo("") else uploadAvatar()
            }
        }
    }

    private fun uploadAvatar() {
        showDialog()
        // The object key is a random UUID plus the picked file's extension, so
        // "/sdcard/DCIM/a.jpg" becomes "<uuid>.jpg" and repeated uploads do not share a key.
        val key = UUID.randomUUID().toString() + avatarPath.substring(avatarPath.lastIndexOf("."))
        OssUploader.getInstance().upload(OssUploader.BUCKET, key, avatarPath, OssUploader.UPLOAD_CONFIG, object : OssUploader.UploadListener {
            override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {}

            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                // runOnUiThread moves the dialog and the next request onto the main thread,
                // whichever thread the uploader calls back on.
                runOnUiThread {
                    hideDialog()
                    // The public URL joins the URL prefix, the request's bucket, a dot, the
                    // domain, a slash and the object key.
                    uploadInfo("${OssUploader.URL_PREFIX}${request?.bucketName}.${OssUploader.DOMAIN}/${request?.objectKey}")
                }
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                runOnUiThread {
                    // A failed upload stops here: the profile is not posted, and avatarPath still
                    // holds the picked file for another try.
                    hideDialog()
                    toast(R.string.upload_fail)
                }
            }
        })
    }

    /** An empty [avatarUrl] tells the server to keep the current avatar. */
    private fun uploadInfo(avatarUrl: String) {
        HttpClient.post(this)
            .api(UploadInfoApi().setBean(UploadInfoApi.Bean(nameInput?.text.toString().trim(), avatarUrl, null)))
            .request(object : HttpCallback<HttpData<Any>>(this) {
                override fun onSucceed(data: HttpData<Any>?) {
                    toast(R.string.save_success)
                    LiveEventBus.get<Int>("meRefresh").post(0)
                    finish()
                }
            })
    }
}
