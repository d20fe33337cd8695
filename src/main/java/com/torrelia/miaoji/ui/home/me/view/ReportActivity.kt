/*
 * Collects feedback text, an optional phone number and up to three photos, then posts them to the
 * feedback API. Photos are chosen through ImageSelectActivity after a storage permission request
 * and kept in photoAdapter. A footer "add" view is removed when three photos are held and inflated
 * again when a deletion drops the count back to two. On commit, photos are first uploaded to OSS
 * in parallel, with their URLs collected by position; the upload that completes last then calls
 * submitFeedback with all URLs joined. Without photos, submitFeedback is called directly, and a
 * successful post shows a toast and finishes the activity.
 */
package com.torrelia.miaoji.ui.home.me.view

import android.Manifest
import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lib.widget.layout.WrapRecyclerView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.me.FeedbackApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.select.view.ImageSelectActivity
import app.common.ui.PermissionListener
import app.common.base.RecyclerAdapter
import app.mine.PhotoAdapter
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.ClientException
import com.torrelia.miaoji.http.HttpClient
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.torrelia.miaoji.http.HttpCallback
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.OssUploader
import java.util.ArrayList
import java.util.Arrays
import java.util.UUID

class ReportActivity : BaseActivity() {
    private val contentEdit by lazy { findViewById<EditText>(R.id.et_feedback_content) }
    private val feedbackRecycler by lazy { findViewById<WrapRecyclerView>(R.id.rv_feedback) }
    private val phoneEdit by lazy { findViewById<EditText>(R.id.et_feedback_phone) }
    private val commitButton by lazy { findViewById<TextView>(R.id.btn_feedback_commit) }

    private var photoAdapter: PhotoAdapter? = null
    /**
     * Holds the current footer view, and is replaced whenever a new footer is inflated.
     */
    private var addPhotoView: View? = null
    /**
     * Counts the uploads that have finished during one uploadPhotos run and is cleared when it
     * starts and after submitting. It holds URLs in completion order, so mediaArray, not this
     * list, supplies the submitted order.
     */
    private val selectedUrls = ArrayList<String>()

    override fun getLayoutId(): Int = R.layout.report_activity

    @SuppressLint("ClickableViewAccessibility")
    override fun initView() {
        photoAdapter = PhotoAdapter(this).apply {
            setOnChildClickListener(R.id.iv_photo_select_delete, object : RecyclerAdapter.OnItemChildClickListener{
                override fun onItemChildClick(recyclerView: RecyclerView?, childView: View?, position: Int) {
                    photoAdapter!!.removeItem(position)
                    photoAdapter!!.notifyDataSetChanged()
                    // A count of two right after a removal means the list just dropped from three,
                    // and the footer was removed at three, so a fresh footer is inflated and
                    // wired. At lower counts the existing footer is still attached and only needs
                    // to be made visible.
                    if(photoAdapter!!.getCount() == 2){
                        addPhotoView = feedbackRecycler!!.addFooterView(R.layout.addphoto_fooder)
                        val hPictureImageView = addPhotoView as ImageView
                        hPictureImageView .setImageResource(R.drawable.btn_upload_image_gray)
                        // The current count is passed so the picker limit becomes 3 minus the
                        // photos already held.
                        addPhotoView?.setOnClickListener { pickPhotos(photoAdapter!!.getCount()) }
                    }
                    addPhotoView?.setVisibility(View.VISIBLE)
                }
            })
        }

        feedbackRecycler!!.setAdapter(photoAdapter)
        addPhotoView = feedbackRecycler!!.addFooterView(R.layout.addphoto_fooder)
        val hPictureImageView = addPhotoView as ImageView
        hPictureImageView .setImageResource(R.drawable.btn_upload_image_gray)
        addPhotoView?.setOnClickListener { pickPhotos(photoAdapter!!.getCount()) }
        // Parent interception is blocked only while the text can scroll and is released on
        // ACTION_UP. Returning false lets the EditText still handle the touch itself.
        contentEdit!!.setOnTouchListener { v, event ->
            if (contentEdit!!.canScrollVertically(1) || contentEdit!!.canScrollVertically(-1)) {
                // 内容可滚动时，禁止父布局拦截输入框的滑动事件
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }
    }

    override fun initData() {
        commitButton!!.setOnClickListener {
            // An empty content field stops the commit with a toast before anything is uploaded or
            // posted.
            if (contentEdit!!.text.toString().isEmpty()) {
                toast("请输入反馈内容！")
                return@setOnClickListener
            }
            hideKeyboard(getActivity()!!.currentFocus)
            // With photos, the final upload callback submits the feedback. Without photos, the
            // empty string passed here is sent as null images.
            if (photoAdapter!!.getCount() > 0) {
                uploadPhotos()
            } else {
                submitFeedback("")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(getActivity()!!.currentFocus)
    }


    /**
     * 图片选择
     */
    fun pickPhotos(selectedCount: Int) {
        hideKeyboard(getActivity()!!.currentFocus)
        requestPermissionsWithDialog(this, "获取相册需要存储权限", object : PermissionListener {
            override fun onGranted() {
                // For example, with one photo already chosen the picker allows two more.
                ImageSelectActivity.start(this@ReportActivity, 3 - selectedCount, object : ImageSelectActivity.OnSelectListener {
                    override fun onSelected(data: MutableList<String>) {
                        val items = ArrayList<PhotoAdapter.Item>()
                        val list = data
                        run {
                            var i = 0
                            val n = list.size
                            while (i < n) {
                                items.add(PhotoAdapter.Item(list[i], true))
                                i++
                            }
                        }
                        // The new items are added after a 500 ms delay. Reaching three photos
                        // removes the footer so no more can be added.
                        postDelayed({
                            photoAdapter!!.addData(items)
                            if (photoAdapter!!.getCount() == 3) {
                                feedbackRecycler!!.removeFooterView(addPhotoView!!)
                                photoAdapter!!.notifyDataSetChanged()
                            }
                        }, 500)
                    }
                })
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun submitFeedback(imgUrls: String?) {
        val content = contentEdit?.text.toString()
        val phone = phoneEdit?.text.toString()
        HttpClient.post(this)
            .api(FeedbackApi()
                .setContent(content)
                .setImages(if (TextUtils.isEmpty(imgUrls)) null else imgUrls)
                .setPhone(if (TextUtils.isEmpty(phone)) null else phone))
            .request(object : HttpCallback<HttpData<Any>>(this){
                override fun onSucceed(data: HttpData<Any>?) {
                    toast("提交反馈成功")
                    finish()
                }
            })
    }

    fun uploadPhotos() {
        showDialog()
        selectedUrls.clear()
        // Each upload writes its URL into its own slot through the captured index, so the joined
        // string follows adapter order. For example, photos A, B and C finishing in the order C,
        // A, B still give A,B,C.
        val mediaArray = arrayOfNulls<String>(photoAdapter!!.getCount())
        var i = 0
        val n = photoAdapter!!.getCount()
        while (i < n) {
            val photo = photoAdapter!!.getItem(i).getPath()
            val index = i
            OssUploader.getInstance().upload(OssUploader.BUCKET,
                UUID.randomUUID().toString() + ".png", photo, OssUploader.UPLOAD_CONFIG,
                object: OssUploader.UploadListener{
                    override fun onProgress(request: PutObjectRequest?, current: Long, total: Long) {}

                    override fun onSuccess(request: PutObjectRequest, result: PutObjectResult?) {
                        // Results are posted to the UI thread, so mediaArray and selectedUrls are
                        // changed only on the main thread.
                        runOnUiThread(Runnable {
                            // The public URL is built as prefix, then bucket name, then "." and
                            // the domain, then "/" and the object key.
                            val mediaUrl = OssUploader.URL_PREFIX + request.getBucketName() + "." + OssUploader.DOMAIN + "/" + request.getObjectKey()
                            mediaArray[index] = mediaUrl
                            selectedUrls.add(mediaUrl)
                            // Submission happens when the number of finished uploads equals the
                            // photo count, so with three photos the third success submits.
                            if (selectedUrls.size == photoAdapter!!.getCount()) {
                                submitFeedback(joinWithComma(Arrays.asList(*mediaArray)))
                                selectedUrls.clear()
                            }
                        })
                    }

                    override fun onFailure(request: PutObjectRequest?, info: ClientException?, error: ServiceException?) {
                        runOnUiThread(Runnable {
                            // A failure never adds to selectedUrls, so this run can no longer
                            // reach the photo count and does not submit. The user has to commit
                            // again, which clears selectedUrls and uploads every photo anew.
                            toast(localize(getString(R.string.upload_fail)))
                            hideDialog()
                        })
                    }
                })
            i++
        }
    }


}
