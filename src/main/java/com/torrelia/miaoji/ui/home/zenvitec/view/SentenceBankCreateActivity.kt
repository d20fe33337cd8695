/*
 * Lets the user create a new sentence bank or edit an existing one, then hands the outcome back to
 * the screen that opened it. The caller opens it through start with a JSON string: an empty string
 * means create, and any other string is parsed by initData into bean and used to fill the form. A
 * non-null bean is what later sends submit down the edit path. A cover the user picks is stored as
 * a local path in coverPath, uploaded to object storage by uploadCover, and the resulting URL goes
 * to createSentenceBank or editSentenceBank. Each of those sends one POST request and, on success,
 * sets an OK result and finishes.
 */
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

import app.common.base.BaseActivity
import app.common.base.BaseActivity as ActivityContext
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.torrelia.miaoji.http.HttpCallback
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import app.util.ContentFile
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.ProgressHelper
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.load.MultiTransformation
import com.torrelia.miaoji.http.OssUploader

import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID

/**
 * 创建语句库
 */
class SentenceBankCreateActivity : BaseActivity() {

    companion object {
        /**
         * Extra key used both for the input JSON and for the string returned in the result intent.
         */
        const val SENTENCE_BANK_DATA = "sentenceBankData"

        /**
         * isEdit is not passed to the screen; it is only captured for the callback, while the
         * screen picks its mode from data alone. A create result arrives as the response integer
         * in text form, and an edit result arrives as the updated bean's JSON.
         */
        fun start(activity: ActivityContext, isEdit: Boolean, data: String, listener: CreateListener?) {
            val intent = Intent(activity, SentenceBankCreateActivity::class.java)
            intent.putExtra(SENTENCE_BANK_DATA, data)
            activity.startActivityForResult(intent, object : ActivityContext.ResultCallback {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // A plain back press comes back with no intent and reaches onCancel; an OK
                    // result without its data reaches neither onCreated nor onCancel.
                    if (listener == null) return
                    if (resultCode == Activity.RESULT_OK) {
                        val resultData = data?.getStringExtra(SENTENCE_BANK_DATA)
                        if (resultData != null) listener.onCreated(isEdit, resultData)
                    } else listener.onCancel()
                }
            })
        }
    }

    /**
     * Receives the outcome of start; onCancel has an empty default, so a caller may implement only
     * onCreated.
     */
    interface CreateListener {
        fun onCreated(isEdit: Boolean, data: String)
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
    /**
     * Local path of a newly picked or cropped cover. It stays null until one is chosen, and a
     * non-empty value makes submit upload the cover first.
     */
    private var coverPath: String? = null

    override fun getLayoutId(): Int {
        return R.layout.sentence_bank_create_activity
    }

    override fun initData() {
        // An empty extra means create mode, and bean stays null.
        if (TextUtils.isEmpty(getString(SENTENCE_BANK_DATA))) setTitle(R.string.sentence_bank_create)
        else {
            setTitle(R.string.sentence_bank_edit)
            // In edit mode the JSON is parsed into bean, whose fields fill the form and whose img
            // is shown as the current cover.
            bean = Gson().fromJson(getString(SENTENCE_BANK_DATA),
                GalbeNiaApi.SentenceBankBean::class.java)
            bean?.let {
                nameEdit.setText(it.name)
                introductionEdit.setText(it.introduce)
                Glide.with(getContext()).load(it.img).into(coverView)
            }
        }
    }

    override fun initView() {
        if (isTablet(getContext())) {
            val layout = findViewById<View>(R.id.ll_sb_create_introduction_body)!! as LinearLayout
            // Copying the existing margin params keeps the margins, so only the height changes, to
            // 300dp on tablets.
            val params = LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams(layout.layoutParams as ViewGroup.MarginLayoutParams))
            params.height = dpToPx(getActivity(), 300f)
            layout.layoutParams = params
        }
        setOnClickListener(coverView, submitView)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_sb_create_cover -> ImageSelectActivity.start(this, object : ImageSelectActivity.OnSelectListener {
                override fun onSelected(data: MutableList<String>) {
                    // Only the first selected path is kept, and it is shown at once, before any
                    // upload happens.
                    coverPath = data[0]
                    Glide.with(this@SentenceBankCreateActivity)
                        .load(data[0])
                        .transform(MultiTransformation(CenterCrop(), FitCenter()))
                        .into(coverView)
                }
            })

            R.id.tv_sb_create_submit -> {
                hideKeyboard(getActivity()!!.currentFocus)
                var name: String? = null
                // Characters up to and including the space are trimmed from both ends, so a name
                // made only of blanks counts as empty; the trimmed copy is also kept in name for
                // the unchanged check below.
                if (TextUtils.isEmpty(nameEdit.text.toString().trim { it <= ' ' }.also { name = it })) {
                    nameEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
                    toast(R.string.sentence_bank_create_name_hint)
                    return@onClick
                }
                // A non-null bean means edit mode. The elvis block runs only when bean is null,
                // because every edit branch returns Unit rather than null.
                bean?.let {
                    //更新
                    if (!TextUtils.isEmpty(coverPath)) uploadCover(true)
                    else {
                        // If nothing changed and no new cover was picked, the screen closes
                        // without a request or setResult, so the caller gets only onCancel.
                        if (name == bean?.name &&
                            introductionEdit.text.toString().trim { it <= ' ' } == bean?.introduce
                        ) return finish()
                        // Editing without a new cover sends the existing image URL again.
                        editSentenceBank(bean?.img)
                    }
                // 创建
                } ?: {
                    // Create mode needs a cover, so without one the cover view shakes and no
                    // request is sent.
                    if (!TextUtils.isEmpty(coverPath)) uploadCover(false)
                    else {
                        coverView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
                        toast(R.string.sentence_bank_cover_choose_hint)
                    }
                }.invoke()
            }
        }
    }

    private fun cropImage(cropFile: File) {
        // If cropping fails, the uncropped file is kept as the cover, shown through its content
        // URI when it is a ContentFile.
        ImageCropActivity.start(this, cropFile, 5, 6, object : ImageCropActivity.OnCropListener {
            override fun onError(details: String) {
                val file = cropFile
                val fileUri = if (file is ContentFile) file.contentUri else Uri.fromFile(file)
                coverPath = cropFile.path
                Glide.with(this@SentenceBankCreateActivity).load(fileUri).into(coverView)
            }

            override fun onSuccess(fileUri: Uri, fileName: String) {
                var file: File
                // From Android Q on, the returned URI is wrapped in a ContentFile; on older
                // versions it is turned into a plain File.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    file = ContentFile(getActivity(), fileUri, fileName)
                } else {
                    try {
                        file = File(URI(fileUri.toString()))
                    } catch (e: URISyntaxException) {
                        e.printStackTrace()
                        // If the URI string cannot be parsed, it is used as a path as it stands.
                        file = File(fileUri.toString())
                    }
                }
                val fileUriToUse = if (file is ContentFile) file.contentUri else Uri.fromFile(file)
                coverPath = file.path
                Glide.with(this@SentenceBankCreateActivity).load(fileUriToUse).into(coverView)
            }
        })
    }

    private fun uploadCover(isEdit: Boolean) {
        showDialog()
        // Each upload gets a fresh UUID key with a .png suffix, so each upload goes to a new
        // object key.
        OssUploader.getInstance().upload(OssUploader.BUCKET, UUID.randomUUID().toString() + ".png",
            coverPath, OssUploader.UPLOAD_CONFIG, object : OssUploader.UploadListener {
            override fun onProgress(info: PutObjectRequest?, sent: Long, total: Long) {
                // Upload callbacks are switched onto the UI thread before they touch views or the
                // progress display.
                runOnUiThread { ProgressHelper.showProgress(total, sent) }
            }

            override fun onSuccess(info: PutObjectRequest?, response: PutObjectResult?) {
                runOnUiThread {
                    // The URL is protocol, then bucket, then a dot, the domain, a slash and the
                    // key. Bucket b with key k.png gives URL_PREFIX + "b." + DOMAIN + "/k.png".
                    val furl = OssUploader.URL_PREFIX + info?.getBucketName() + '.' + OssUploader.DOMAIN + '/' + info?.getObjectKey()
                    // isEdit, passed in from submit, decides which request receives the uploaded
                    // URL.
                    if (isEdit) editSentenceBank(furl) else createSentenceBank(furl)
                }
            }

            override fun onFailure(info: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                runOnUiThread {
                    // On failure coverPath is kept, so pressing submit again retries the upload.
                    toast(R.string.upload_fail)
                    hideDialog()
                }
            }
        })
    }

    private fun createSentenceBank(coverUrl: String) {
        val requester = HttpClient
            .post(this)
            .api(SentenceBankCreateApi()
                .setName(nameEdit.text.toString())
                .setInfo(if (TextUtils.isEmpty(introductionEdit.text.toString())) ""
                else introductionEdit.text.toString())
                .setImg(coverUrl))
        requester.request(object : HttpCallback<HttpData<Int>>(this) {
            override fun onSucceed(data: HttpData<Int>?) {
                toast(R.string.create_success)
                // The result carries the response integer as text, so 42 becomes "42". If that
                // integer is missing, the screen stays open after the toast.
                data?.data?.let {
                    setResult(RESULT_OK, Intent().putExtra(SENTENCE_BANK_DATA, data.data.toString()))
                    finish()
                }
            }
        })
    }

    private fun editSentenceBank(coverUrl: String?) {
        val requester = HttpClient
            .post(this)
            .api(SentenceBankEditApi()
                .setName(nameEdit.text.toString())
                .setInfo(if (TextUtils.isEmpty(introductionEdit.text.toString())) ""
                else introductionEdit.text.toString())
                .setImg(coverUrl)
                .setBookId(bean!!.bookIdValue.toString()))
        requester.request(object : HttpCallback<HttpData<Any>>(this@SentenceBankCreateActivity) {
            override fun onSucceed(data: HttpData<Any>?) {
                toast(R.string.operation_success)
                bean?.let {currentBean ->
                    currentBean.name = nameEdit.text.toString()
                    currentBean.introduce = introductionEdit.text.toString()
                    // coverUrl is null only when bean.img was already null, so in that case img
                    // stays as it was.
                    currentBean.img = coverUrl ?: currentBean.img
                    // The updated bean is returned as JSON, the same format the caller passed in,
                    // with name and introduction as typed rather than trimmed.
                    setResult(RESULT_OK, Intent().putExtra(SENTENCE_BANK_DATA,
                                Gson().toJson(currentBean)))
                    finish()
                }
            }
        })
    }
}
