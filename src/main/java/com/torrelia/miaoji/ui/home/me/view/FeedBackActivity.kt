/*
 * Feedback form: a tap on the commit button checks the text, sends it with the optional phone
 * through FeedbackApi, and closes the screen once the server reports success.
 */
package com.torrelia.miaoji.ui.home.me.view

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import app.common.base.BaseActivity
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.api.me.FeedbackApi
import com.torrelia.miaoji.http.model.HttpData

/**
 * 意见反馈: the text-only counterpart of ReportActivity.
 */
class FeedBackActivity : BaseActivity() {

    private val contentEdit: EditText? by lazy { findViewById(R.id.et_feedback_content) }
    private val phoneEdit: EditText? by lazy { findViewById(R.id.et_feedback_phone) }
    private val commitButton: View? by lazy { findViewById(R.id.btn_feedback_commit) }

    override fun getLayoutId(): Int = R.layout.feedback_activity

    override fun initView() {
        setOnClickListener(commitButton)
    }

    override fun onClick(view: View) {
        // Only surrounding spaces are dropped, so "  hi " is sent as "hi", and a field of blanks
        // counts as empty and is refused.
        val content = contentEdit?.text.toString().trim()
        if (content.isEmpty()) {
            toast("请输入反馈内容！")
            return
        }
        val phone = phoneEdit?.text.toString().trim()
        hideKeyboard(currentFocus)
        // No images are attached from this screen, and a blank phone is sent as null rather than
        // as an empty string.
        HttpClient.post(this)
            .api(FeedbackApi().setContent(content).setImages(null).setPhone(if (TextUtils.isEmpty(phone)) null else phone))
            .request(object : HttpCallback<HttpData<Any>>(this) {
                override fun onSucceed(data: HttpData<Any>?) {
                    toast("提交反馈成功")
                    finish()
                }
            })
    }
}
