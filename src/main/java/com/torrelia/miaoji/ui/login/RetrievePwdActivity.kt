/*
 * Password reset screen: it is opened through start with a result callback, sends an SMS code for
 * the phone, and on commit posts the phone, code and new password to ResetPasswordApi. A
 * successful reset returns RESULT_OK with the phone and password as extras, which start's callback
 * hands to OnRetrieveListener.onSuccess; any other ending calls onCancel. Both buttons share one
 * click handler, which checks the phone first.
 */
package com.torrelia.miaoji.ui.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import app.common.base.BaseActivity
import com.lib.widget.view.ClearEditText
import com.lib.widget.view.CountdownView
import com.lib.widget.view.PasswordEditText
import com.lib.widget.view.RegexEditText
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.api.GetCodeApi
import com.torrelia.miaoji.http.api.login.ResetPasswordApi
import com.torrelia.miaoji.http.model.HttpData

/**
 * 找回密码: sets a new password with an SMS code, then hands the phone and the new password back.
 */
class RetrievePwdActivity : BaseActivity() {

    companion object {
        private const val INTENT_KEY_PHONE = "phone"
        private const val INTENT_KEY_PASSWORD = "password"

        fun start(activity: BaseActivity, phone: String?, password: String?, listener: OnRetrieveListener?) {
            val intent = Intent(activity, RetrievePwdActivity::class.java)
            intent.putExtra(INTENT_KEY_PHONE, phone)
            activity.startActivityForResult(intent, object : BaseActivity.ResultCallback {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // Without a listener the result is dropped; with one, a missing result intent
                    // counts as a cancel, just like pressing back.
                    if (listener == null) return
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        listener.onSuccess(data.getStringExtra(INTENT_KEY_PHONE), data.getStringExtra(INTENT_KEY_PASSWORD))
                    } else {
                        listener.onCancel()
                    }
                }
            })
        }
    }

    interface OnRetrieveListener {
        fun onSuccess(phone: String?, password: String?)
        /**
         * Default no-op, so implementers only need to write onSuccess.
         */
        fun onCancel() {}
    }

    private val phoneInput: ClearEditText? by lazy { findViewById(R.id.et_retrieve_pwd_phone) }
    private val codeInput: RegexEditText? by lazy { findViewById(R.id.et_retrieve_pwd_code) }
    private val countdownView: CountdownView? by lazy { findViewById(R.id.cv_retrieve_pwd_countdown) }
    private val passwordInput: PasswordEditText? by lazy { findViewById(R.id.et_retrieve_pwd_password) }
    private val commitButton: Button? by lazy { findViewById(R.id.btn_retrieve_pwd_commit) }

    override fun getLayoutId(): Int = R.layout.retrieve_pwd_activity

    override fun initView() {
        setOnClickListener(countdownView, commitButton)
    }

    override fun initData() {
        // The phone from start prefills the field; a null extra leaves it empty.
        phoneInput?.setText(getString(INTENT_KEY_PHONE))
    }

    override fun onClick(view: View) {
        val phone = phoneInput?.text.toString()
        // This check runs for both buttons, so neither a code request nor a reset goes out unless
        // the phone has exactly 11 characters; "138" and a 12-digit entry both fail.
        if (phone.length != 11) {
            phoneInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
            toast(R.string.common_phone_input_error)
            return
        }
        when (view.id) {
            R.id.cv_retrieve_pwd_countdown -> {
                val api = GetCodeApi()
                api.setPhone(phone)
                api.setType(2)
                HttpClient.get(this).api(api).request(object : HttpCallback<HttpData<Void>>(this) {
                    override fun onSucceed(data: HttpData<Void>?) {
                        toast(R.string.common_code_send_hint)
                        // The countdown starts only after the server accepts the request, so a
                        // failed send leaves the button free to tap again.
                        countdownView?.start()
                    }
                })
            }
            R.id.btn_retrieve_pwd_commit -> {
                // Length is the only check on the code here; whether the code is correct is left
                // to the server.
                if (codeInput?.text.toString().length != resources.getInteger(R.integer.sms_code_length)) {
                    codeInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(R.string.common_code_error_hint)
                    return
                }
                // The login screen accepts only passwords of this length.
                val password = passwordInput?.text.toString()
                if (password.length != resources.getInteger(R.integer.sms_code_length)) {
                    passwordInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(R.string.common_password_input_fail)
                    return
                }
                // The keyboard is hidden only once all checks pass, so a failed check leaves it
                // open for correction.
                hideKeyboard(currentFocus)
                val api = ResetPasswordApi()
                api.setPhone(phone)
                api.setCode(codeInput?.text.toString())
                api.setPassword(password)
                HttpClient.post(this).api(api).request(object : HttpCallback<HttpData<Void>>(this) {
                    override fun onSucceed(data: HttpData<Void>?) {
                        toast(R.string.retrieve_pwd_success)
                        // The same keys that start's callback reads carry the phone and password
                        // back, so onSuccess receives exactly what was sent to the server.
                        setResult(RESULT_OK, Intent().putExtra(INTENT_KEY_PHONE, phone).putExtra(INTENT_KEY_PASSWORD, password))
                        finish()
                    }
                })
            }
        }
    }
}
