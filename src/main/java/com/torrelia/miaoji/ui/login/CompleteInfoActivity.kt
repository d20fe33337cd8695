/*
 * Completes a user's profile after login. It parses the login bean passed as JSON in the intent
 * and prefills the nickname. A circular default logo is shown until an avatar is picked from the
 * album or camera, and that choice is stored in avatarPath. On confirm, avatarPath and the typed
 * name decide the next step. If nothing changed it goes straight to the home screen; if only the
 * name changed it posts the profile; if there is an avatar, it uploads the image to OSS first and
 * then posts the profile with the resulting URL.
 */
package com.torrelia.miaoji.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeImageView
import com.lib.widget.view.RegexEditText
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.info.UploadInfoApi
import com.torrelia.miaoji.http.api.login.LoginApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.home.HomeActivity
import com.torrelia.miaoji.ui.select.view.CameraActivity
import com.torrelia.miaoji.ui.select.view.ImageCropActivity
import com.torrelia.miaoji.ui.select.view.ImageSelectActivity
import com.bumptech.glide.load.MultiTransformation
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.ProgressHelper
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.torrelia.miaoji.http.HttpCallback
import app.common.base.BaseActivity
import app.util.ContentFile
import app.common.util.JsonHelper
import com.bumptech.glide.Glide
import com.torrelia.miaoji.http.OssUploader
import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID

/**
 * 完善资料界面
 */
class CompleteInfoActivity : BaseActivity() {

    companion object {
        const val INFO_DATA = "infoData"

        /**
         * The intent carries the raw JSON under INFO_DATA. FLAG_ACTIVITY_NEW_TASK is added only
         * for non-Activity contexts, because Android requires it when starting an activity from
         * outside an activity task.
         */
        fun start(context: Context, data: String) {
            val intent = Intent(context, CompleteInfoActivity::class.java)
            intent.putExtra(INFO_DATA, data)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val avatarView: ShapeImageView? by lazy { findViewById(R.id.iv_complete_info_avatar) }
    private val nameInput: RegexEditText? by lazy { findViewById(R.id.et_complete_info_name) }
    private val nicknameLayout: ShapeLinearLayout? by lazy {findViewById(R.id.ll_complete_info_nikename)}

    //头像本地路径
    private var avatarPath: String = ""
    /**
     * Stays null when the extra is absent, and the confirm logic then treats any non-empty name as
     * unchanged.
     */
    private var loginInfo: LoginApi.Bean? = null

    override fun getLayoutId(): Int {
        return R.layout.complete_info_activity
    }

    override fun initData() {
        val infoData = getString(INFO_DATA)
        loginInfo = if (infoData != null) JsonHelper.getSingletonGson().fromJson(infoData, LoginApi.Bean::class.java) else null
        // The app logo is a placeholder; avatarPath stays empty until the album, camera or crop
        // callbacks set it.
        Glide.with(context).load(R.mipmap.app_logo_round).circleCrop().into(avatarView!!)
        nameInput?.setText(loginInfo?.nickname)
    }

    override fun initView() {
        setOnClickListener(R.id.tv_complete_info_skip, R.id.tv_complete_info_album, R.id.tv_complete_info_cream, R.id.iv_complete_info_end)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_complete_info_skip -> {
                HomeActivity.startWithFragment(getActivity()!!)
                finish()
            }
            R.id.tv_complete_info_album -> {
                ImageSelectActivity.start(this, object: ImageSelectActivity.OnSelectListener {
                    override fun onSelected(data: List<String>) {
                        // Only the first selected path is kept. CenterCrop followed by CircleCrop
                        // fills the square before rounding, so non-square photos are not
                        // distorted.
                        avatarPath = data[0]
                        Glide.with(this@CompleteInfoActivity).load(avatarPath).transform(MultiTransformation(CenterCrop(), CircleCrop())).into(avatarView!!)
                    }
                })
            }
            R.id.tv_complete_info_cream -> {
                CameraActivity.launch(this, object : CameraActivity.OnCameraListener {
                    override fun onSuccess(file: File) {
                        // The new path and preview are applied only after a 1000 ms delay, so
                        // tapping confirm within that second still sees the previous avatarPath.
                        postDelayed({
                            avatarPath = file.path
                            Glide.with(this@CompleteInfoActivity).load(avatarPath).transform(MultiTransformation(CenterCrop(), CircleCrop())).into(avatarView!!)
                        }, 1000L)
                    }

                    override fun onError(details: String) {
                        toast(details)
                    }
                })
            }
            R.id.iv_complete_info_end -> {
                // An empty nickname blocks every save path: the row shakes, a toast is shown, and
                // no request is sent.
                if (TextUtils.isEmpty(nameInput?.text)) {
                    nicknameLayout?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    toast(R.string.common_name_input_error)
                } else {
                    hideKeyboard(currentFocus)
                    // For example, with no avatar picked and the typed name equal to
                    // loginInfo.nickname, there is nothing to save and it goes home. With a
                    // different name it calls uploadInfo with an empty URL. With any avatarPath
                    // set, it takes the upload route instead.
                    if (TextUtils.isEmpty(avatarPath) && (loginInfo == null || "${nameInput?.text}" == loginInfo?.nickname)) {
                        HomeActivity.startWithFragment(getActivity()!!)
                        finish()
                    } else {
                        if (TextUtils.isEmpty(avatarPath)) {
                            uploadInfo("")
                        } else {
                            uploadAvatar()
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * 上传用户信息
     */
    private fun uploadInfo(headUrl: String) {
        // Sends the current nickname and headUrl, passing an empty headUrl when only the name
        // changed. Only the success path is handled here: it toasts, opens home and finishes this
        // screen.
        HttpClient.post(this)
            .api(UploadInfoApi().setBean(UploadInfoApi.Bean("${nameInput?.text}", headUrl, null)))
            .request(object : HttpCallback<HttpData<Any>>(this@CompleteInfoActivity) {
                override fun onSucceed(data: HttpData<Any>) {
                    toast(R.string.save_success)
                    HomeActivity.startWithFragment(this@CompleteInfoActivity.getActivity()!!)
                    finish()
                }
            })
    }

    /**
     * Asks for a 1:1 crop. If cropping fails, the uncropped source file becomes the avatar, so a
     * picked image is never lost.
     */
    private fun cropAvatar(sourceFile: File) {
        ImageCropActivity.start(
            this@CompleteInfoActivity, sourceFile, 1, 1,
            object : ImageCropActivity.OnCropListener {
                override fun onError(details: String) {
                    avatarPath = sourceFile.path
                    Glide.with(this@CompleteInfoActivity).load(avatarPath).transform(MultiTransformation(CenterCrop(), CircleCrop())).into(avatarView!!)
                }

                override fun onSuccess(fileUri: Uri, fileName: String) {
                    // On Android Q and above, the result Uri is wrapped in ContentFile. Below Q,
                    // it is treated as a file URI, and if the string is not a valid URI the raw
                    // string is used as the path.
                    val file = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentFile(this@CompleteInfoActivity.getActivity(), fileUri, fileName)
                        } else {
                            try {
                                File(URI(fileUri.toString()))
                            } catch (e: URISyntaxException) {
                                e.printStackTrace()
                                File(fileUri.toString())
                            }
                        }
                    avatarPath = file.path
                    Glide.with(this@CompleteInfoActivity).load(avatarPath).transform(MultiTransformation(CenterCrop(), CircleCrop())).into(avatarView!!)
                }
            })
    }

    /**
     * 上传头像
     */
    private fun uploadAvatar() {
        showDialog()
        // The object key is a random UUID plus everything from the first dot in the whole path,
        // with commas stripped. For example, /sdcard/DCIM/a.jpg gives "<uuid>.jpg", but a dot in a
        // directory name would pull the rest of the path into the key.
        OssUploader.getInstance().upload(OssUploader.BUCKET, UUID.randomUUID().toString() + avatarPath.substring(avatarPath.indexOf(".")).replace(",".toRegex(), ""), avatarPath, OssUploader.UPLOAD_CONFIG, object : OssUploader.UploadListener {

            // Every listener callback switches to the UI thread with runOnUiThread before touching
            // toasts, dialogs or views. A failure only hides the dialog and leaves avatarPath set,
            // so confirming again retries the upload.
            override fun onFailure(request: PutObjectRequest?, clientError: ClientException?, serviceError: ServiceException?) {
                runOnUiThread {
                    toast(R.string.upload_fail)
                    hideDialog()
                }
            }

            override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
                runOnUiThread { ProgressHelper.showProgress(totalSize, currentSize) }
            }

            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                // The public URL is built as URL_PREFIX + bucket + "." + DOMAIN + "/" + objectKey
                // and then handed to uploadInfo to save with the nickname.
                runOnUiThread { uploadInfo("${OssUploader.URL_PREFIX}${request?.bucketName}.${OssUploader.DOMAIN}/${request?.objectKey}") }
            }
        })
    }
}
