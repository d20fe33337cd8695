package com.torrelia.miaoji.ui.home.zenvitec.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankCreateApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankEditApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.select.view.ImageCropActivity
import com.torrelia.miaoji.ui.select.view.ImageSelectActivity

import app.BaseActivity
import base.ActivityContext
import bitmap.FirstPassTransformation
import bitmap.SecondPassTransformation
import callback.HttpCallback
import failure.UploadClientException
import failure.UploadServiceException
import file.ContentFile
import http.HttpClient
import http.ProgressLogger
import image.ImageLoader
import json.GsonUtils
import request.StudyRelearnRequest
import storage.UploadRequest
import storage.UploadResult
import transform.CombinedTransformation
import upload.Uploader

import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID

/**
 * 创建语句库
 */
class SentenceBankCreateActivity : BaseActivity() {

    companion object {
        const val SENTENCE_BANK_DATA = "sentenceBankData"

        /**
         * isEdit is not put into the intent. The activity picks create or edit mode only from
         * whether data is empty. isEdit only tells the listener how to read the returned string.
         */
        fun start(activity: ActivityContext, isEdit: Boolean, data: String, listener: SaveListener?) {
            val intent = Intent(activity, SentenceBankCreateActivity::class.java)
            intent.putExtra(SENTENCE_BANK_DATA, data)
            activity.startActivityForResult(intent, object : ActivityContext.ResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // A missing result intent stops here before the result code is checked. So a
                    // plain back press, or an early finish without setResult, reaches neither
                    // onSaved nor onCancel.
                    if (listener == null || data == null) return
                    if (resultCode == Activity.RESULT_OK) {
                        val resultData = data.getStringExtra(SENTENCE_BANK_DATA)
                        if (resultData != null) listener.onSaved(isEdit, resultData)
                    } else listener.onCancel()
                }
            })
        }
    }

    interface SaveListener {
        fun onSaved(isEdit: Boolean, data: String)
        fun onCancel() {}
    }

    private val nameEdit by lazy { findViewById<EditText>(R.id.et_sb_create_name) }
    private val introductionEdit by lazy { findViewById<EditText>(R.id.et_sb_create_introduction) }
    private val coverView by lazy { findViewById<ImageView>(R.id.iv_sb_create_cover) }
    private val submitView by lazy { findViewById<View>(R.id.tv_sb_create_submit) }
    /**
     * 编辑的时候有
     */
    private var bean: GalbeNiaApi.SentenceBankBean? = null
    private var coverPath: String? = null

    override fun getLayoutId(): Int {
        return R.layout.sentence_bank_create_activity
    }

    override fun initData() {
        // An empty extra means create mode. Otherwise the extra is the bank's JSON, and a non-null
        // bean puts every later step in edit mode.
        if (TextUtils.isEmpty(getString(SENTENCE_BANK_DATA))) setTitle(R.string.sentence_bank_create)
        else {
            setTitle(R.string.sentence_bank_edit)
            bean = GsonUtils().fromJson(getString(SENTENCE_BANK_DATA),
                GalbeNiaApi.SentenceBankBean::class.java)
            bean?.let {
                nameEdit.setText(it.name)
                introductionEdit.setText(it.introduceValue)
                ImageLoader.with(getContext()).load(it.imgValue).into(coverView)
            }
        }
    }

    override fun initView() {
        if (isPad(getContext())) {
            // On tablets the introduction block gets a fixed 300dp height. Copying through
            // MarginLayoutParams keeps the block's existing margins.
            val layout = findViewById<View>(R.id.ll_sb_create_introduction_body)!! as LinearLayout
            val params = LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams(layout.layoutParams))
            params.height = dpToPx(getActivity(), 300f)
            layout.layoutParams = params
        }
        setOnClickListener(coverView, submitView)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_sb_create_cover -> ImageSelectActivity.start(this, object : ImageSelectActivity.Callback {
                override fun onSelected(data: MutableList<String>) {
                    // Only the first selected image is used. The path is kept so submit can upload
                    // it later.
                    coverPath = data[0]
                    ImageLoader.with(this@SentenceBankCreateActivity)
                        .load(data[0])
                        .transform(CombinedTransformation(FirstPassTransformation(), SecondPassTransformation()))
                        .into(coverView)
                }
            })

            R.id.tv_sb_create_submit -> {
                // currentFocus may be null when no field has focus.
                hideKeyboard(getActivity()!!.currentFocus)
                var name: String? = null
                // The trimmed name is stored through also so the unchanged-edit check below
                // compares the same trimmed text.
                if (TextUtils.isEmpty(nameEdit.text.toString().trim { it <= ' ' }.also { name = it })) {
                    nameEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
                    toast(R.string.sentence_bank_create_name_hint)
                    return@onClick
                }
                // The let block always yields Unit, never null. So the elvis lambda runs only when
                // bean is null, which is create mode.
                bean?.let {
                    //更新
                    if (!TextUtils.isEmpty(coverPath)) uploadCover(true)
                    else {
                        // If nothing changed and no new cover was picked, the screen closes
                        // without a request or setResult, so the caller gets no callback.
                        if (name == bean?.name &&
                            introductionEdit.text.toString().trim { it <= ' ' } == bean?.introduceValue
                        ) return finish()
                        // Edit without a new cover resends the existing cover URL.
                        editSentenceBank(bean?.imgValue)
                    }
                // 创建
                } ?: {
                    if (!TextUtils.isEmpty(coverPath)) uploadCover(false)
                    else {
                        // Create mode cannot submit without a cover. Edit mode can, because it
                        // already has one.
                        coverView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
                        toast(R.string.sentence_bank_cover_choose_hint)
                    }
                }.invoke()
            }
        }
    }

    private fun cropImage(cropFile: File) {
        ImageCropActivity.start(this, cropFile, 5, 6, object : ImageCropActivity.Callback {
            override fun onCropResult(details: String) {
                val file = cropFile
                val fileUri = if (file is ContentFile) file.contentUri else Uri.fromFile(file)
                coverPath = cropFile.path
                ImageLoader.with(this@SentenceBankCreateActivity).load(fileUri).into(coverView)
            }

            override fun onFileCropped(fileUri: Uri, fileName: String) {
                var file: File
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    file = ContentFile(getActivity(), fileUri, fileName)
                } else {
                    try {
                        file = File(URI(fileUri.toString()))
                    } catch (e: URISyntaxException) {
                        e.printStackTrace()
                        file = File(fileUri.toString())
                    }
                }
                val fileUriToUse = if (file is ContentFile) file.contentUri else Uri.fromFile(file)
                coverPath = file.path
                ImageLoader.with(this@SentenceBankCreateActivity).load(fileUriToUse).into(coverView)
            }
        })
    }

    private fun uploadCover(isEdit: Boolean) {
        showDialog()
        // A random UUID key means every upload writes a new object. coverPath is non-empty here
        // because both callers check it.
        Uploader.instance().upload(Uploader.BUCKET, UUID.randomUUID().toString() + ".png",
            coverPath, Uploader.TOKEN, object : Uploader.Callback {
            override fun onProgress(info: UploadRequest?, sent: Long, total: Long) {
                // Every uploader callback hops to the UI thread before touching views, toasts or
                // the dialog.
                runOnUiThread { ProgressLogger.log(total, sent) }
            }

            override fun onSuccess(info: UploadRequest?, response: UploadResult?) {
                runOnUiThread {
                    // The URL is protocol, then bucket, then a dot, the domain, a slash and the
                    // key. Bucket b with key k.png gives PROTOCOL + "b." + DOMAIN + "/k.png".
                    val furl = Uploader.PROTOCOL + info?.getBucketName() + '.' + Uploader.DOMAIN + '/' + info?.getObjectKey()
                    if (isEdit) editSentenceBank(furl) else createSentenceBank(furl)
                }
            }

            override fun onFailure(info: UploadRequest?, clientException: UploadClientException?, serviceException: UploadServiceException?) {
                runOnUiThread {
                    toast(R.string.upload_fail)
                    hideDialog()
                }
            }
        })
    }

    private fun createSentenceBank(coverUrl: String) {
        val requester = HttpClient
            .with(this)
            .send(SentenceBankCreateApi()
                .setName(nameEdit.text.toString())
                .setInfo(if (TextUtils.isEmpty(introductionEdit.text.toString())) ""
                else introductionEdit.text.toString())
                .setImg(coverUrl)) as StudyRelearnRequest
        requester.execute(object : HttpCallback<HttpData<Int>>(this) {
            override fun onSucceed(data: HttpData<Int>?) {
                toast(R.string.create_success)
                data?.data?.let {
                    // Create mode returns the new id as a string. Edit mode returns the whole bean
                    // as JSON.
                    setResult(RESULT_OK, Intent().putExtra(SENTENCE_BANK_DATA, data.data.toString()))
                    finish()
                }
            }
        })
    }

    private fun editSentenceBank(coverUrl: String?) {
        val requester = HttpClient
            .with(this)
            .send(SentenceBankEditApi()
                .setName(nameEdit.text.toString())
                .setInfo(if (TextUtils.isEmpty(introductionEdit.text.toString())) ""
                else introductionEdit.text.toString())
                .setImg(coverUrl)
                .setBookId(bean!!.bookIdValue.toString()))
                    as StudyRelearnRequest
        requester.execute(object : HttpCallback<HttpData<Any>>(this@SentenceBankCreateActivity) {
            override fun onSucceed(data: HttpData<Any>?) {
                toast(R.string.operation_success)
                // The edited fields are written back into the bean before it is serialized as the
                // result.
                bean?.let {currentBean ->
                    currentBean.name = nameEdit.text.toString()
                    currentBean.introduce = introductionEdit.text.toString()
                    currentBean.img = coverUrl
                    setResult(RESULT_OK, Intent().putExtra(SENTENCE_BANK_DATA,
                                GsonUtils().toJson(currentBean)))
                    finish()
                }
            }
        })
    }
}
