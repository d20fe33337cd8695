/*
 * Runs the login screen, where a user signs in with a phone number and SMS code or through WeChat,
 * or goes to the password login screen. initView builds the clickable agreement text and registers
 * the clickable views, and onClick then routes each tap by view id. The agreement flag is shared
 * state that must be set before either login path continues. SMS login goes from validation in
 * onClick to submitSmsLogin. WeChat login goes from PlatformAuthHelper.login to onAuthSuccess and
 * then loginWithWeChat. Both success callbacks store the token under "token" in CacheStore and
 * "userToken" in PrefsStore, wait 500 ms, open the next screen and finish this one.
 */
package com.torrelia.miaoji.ui.login

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.lib.widget.view.ClearEditText
import com.lib.widget.view.CountdownView
import com.lib.widget.view.RegexEditText
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.GetCodeApi
import com.torrelia.miaoji.http.api.HtmlApi
import com.torrelia.miaoji.http.api.login.LoginApi
import com.torrelia.miaoji.http.api.login.SmsCodeLoginApi
import com.torrelia.miaoji.http.api.login.WeChatLoginApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.browser.BrowserActivity
import com.torrelia.miaoji.ui.home.HomeActivity
import com.torrelia.miaoji.http.CacheStore
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.auth.Platform
import com.torrelia.miaoji.auth.PlatformAuth
import com.torrelia.miaoji.auth.PlatformAuthHelper
import com.torrelia.miaoji.http.HttpCallback
import app.common.base.BaseActivity
import com.bumptech.glide.Glide
import app.util.InputTextWatcher
import com.torrelia.miaoji.store.PrefsStore

/**
 *    desc   : 登录界面
 */
class LoginActivity : BaseActivity(), PlatformAuth.Listener {

    companion object {
        /**
         * A context that is not an Activity, such as the application context, cannot start an
         * activity in an existing task, so FLAG_ACTIVITY_NEW_TASK is added only in that case.
         */
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Each view is looked up with findViewById the first time it is read, not when the activity is
     * constructed, because no layout exists at that point.
     */
    private val bgImage: ImageView? by lazy { findViewById(R.id.iv_login_bg) }
    private val phoneInput: ClearEditText? by lazy { findViewById(R.id.et_login_phone) }
    private val codeInput: RegexEditText? by lazy { findViewById(R.id.et_login_code) }
    private val countdownView: CountdownView? by lazy { findViewById(R.id.cv_login_countdown) }
    private val agreementCheckBox: AppCompatImageView? by lazy { findViewById(R.id.ck_login_agreement) }
    private val agreementText: AppCompatTextView? by lazy { findViewById(R.id.tv_login_agreement) }
    private val loginButton: AppCompatButton? by lazy { findViewById(R.id.btn_login) }
    private val wechatIcon: AppCompatImageView? by lazy { findViewById(R.id.iv_login_wechat) }
    private val pwdIcon: AppCompatImageView? by lazy { findViewById(R.id.iv_login_pwd) }

    /**
     * Starts false on each new instance and flips on every tap of the agreement image. Both the
     * SMS login button and the WeChat icon check it before doing anything.
     */
    private var agreementChecked: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.login_activity
    }

    override fun loadBackground() {
        Glide.with(getContext()).load(R.drawable.login_other_bg_vague).into(bgImage!!)
    }

    override fun initView() {
        loginButton?.let {
            // Hands the phone and code inputs to InputTextWatcher with the login button as the
            // main view. This is skipped if the button view was not found.
            InputTextWatcher.with(this)
                .addView(phoneInput).addView(codeInput).setMain(it).build()
        }

        val clickText = getString(R.string.login_hint)
        val userAgreement = getString(R.string.login_user_agreement)
        val privacy = getString(R.string.login_privacy)

        val ss = SpannableString(clickText)
        val span1 = AgreementSpan()
        val span2 = PrivacySpan()
        ss.setSpan(span1, clickText.indexOf(userAgreement), clickText.indexOf(userAgreement) + userAgreement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(span2, clickText.indexOf(privacy), clickText.indexOf(privacy) + privacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, touches on the text never reach the ClickableSpan onClick
        // handlers.
        agreementText!!.movementMethod = LinkMovementMethod.getInstance()
        agreementText!!.text = ss

        // Makes this activity the click handler for these views, and onClick below tells them
        // apart by id.
        setOnClickListener(
            countdownView,
            agreementCheckBox,
            loginButton,
            wechatIcon,
            pwdIcon
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every activity result to PlatformAuthHelper so the third-party auth flow can
        // finish and call back into the PlatformAuth.Listener methods here.
        PlatformAuthHelper.handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cv_login_countdown -> {
                val phone: String = phoneInput?.text.toString()
                // The only check on the phone number is that it has exactly 11 characters. Any
                // other length shakes the input, shows a toast and sends no request.
                if (phone.length != 11) {
                    phoneInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(R.string.common_phone_input_error)
                    return
                }

                // 获取验证码接口
                HttpClient.get(this)
                    .api(GetCodeApi().apply {
                        setPhone(phoneInput?.text.toString())
                        setType(6)
                    })
                    .request(object : HttpCallback<HttpData<Void?>>(this) {
                        override fun onSucceed(data: HttpData<Void?>) {
                            toast(R.string.common_code_send_hint)
                            // The countdown starts only after the code request succeeds, so a
                            // failed request does not start it.
                            countdownView?.start()
                        }
                    })
            }
            R.id.ck_login_agreement -> {
                agreementChecked = !agreementChecked
                // Swaps the checkbox icon to match the new value of agreementChecked.
                agreementCheckBox?.setImageResource(if (agreementChecked) R.drawable.checkbox_checked_ic else R.drawable.compound_normal_ic)
            }
            R.id.btn_login -> {
                // Checks run in order: phone length, then code length against the sms_code_length
                // resource, then the agreement. The first failure shakes the view that caused it,
                // shows a toast and stops.
                if (phoneInput?.text.toString().length != 11) {
                    //如果手机号输入有误的话，就强提示用户
                    phoneInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(R.string.common_phone_input_error)
                    return
                }
                if (codeInput?.text.toString().length != resources.getInteger(R.integer.sms_code_length)) {
                    //如果短信验证码输入有误的话，就强提示用户
                    codeInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(R.string.common_code_error_hint)
                    return
                }

                if (!agreementChecked) {
                    agreementText?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(getString(R.string.login_agreement_hint))
                    return
                }

                // The keyboard is hidden before the request starts, and submitSmsLogin reads the
                // current text of both inputs.
                hideKeyboard(currentFocus)
                submitSmsLogin()
            }
            R.id.iv_login_pwd -> {
                LoginPwdActivity.start(getContext())
            }
            R.id.iv_login_wechat -> {
                if (!agreementChecked) {
                    agreementText?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(getString(R.string.login_agreement_hint))
                } else {
                    PlatformAuthHelper.login(this, Platform.WECHAT, this)
                }
            }
            else -> {

            }
        }
    }

    private fun submitSmsLogin() {
        // Posts the phone, code and device id. Only success is handled here; failures are left to
        // HttpCallback.
        HttpClient.post(this)
            .api(SmsCodeLoginApi().apply {
                setPhone(phoneInput?.text.toString())
                setCode(codeInput?.text.toString())
                setDeviceId(this@LoginActivity.getDeviceId(getContext()))
            })
            .request(object : HttpCallback<HttpData<LoginApi.Bean?>>(this@LoginActivity) {
                override fun onSucceed(data: HttpData<LoginApi.Bean?>) {
                    val bean = data.data
                    CacheStore.getInstance().put("token", bean?.token)
                    PrefsStore.put("userToken", bean?.token)
                    // Navigation waits 500 ms, then finish removes this screen from the back
                    // stack. If needCompleteInfo() returns true, CompleteInfoActivity opens with
                    // bean.info. In every other case, including a null bean, the home screen
                    // opens.
                    postDelayed({
                        if (bean?.needCompleteInfo() == true) {
                            CompleteInfoActivity.start(activity!!, bean.info)
                        } else {
                            HomeActivity.startWithFragment(activity!!)
                        }
                        finish()
                    }, 500)
                }
            })
    }

    override fun onAuthSuccess(platform: Platform?, result: PlatformAuth.AuthResult?) {
        // The auth callback can arrive while the activity is closing, so no login request is
        // started at that point.
        if (isFinishing || isDestroyed) {
            return
        }

        // Only a WeChat result leads to a server login; a result from any other platform is
        // ignored.
        if (platform == Platform.WECHAT) {
            loginWithWeChat(result)
        }
    }

    // 通过微信登录
    private fun loginWithWeChat(result: PlatformAuth.AuthResult?) {
        // Sends the openId, accessToken and unionId from the auth result along with the device id.
        // Any of them is null when result is null.
        HttpClient.post(this)
            .api(WeChatLoginApi().apply {
                setOpenId(result?.openId)
                setAccessToken(result?.accessToken)
                setUnionId(result?.unionId)
                setDeviceId(this@LoginActivity.getDeviceId(getContext()))
            })
            .request(object : HttpCallback<HttpData<LoginApi.Bean?>>(this@LoginActivity) {
                override fun onSucceed(data: HttpData<LoginApi.Bean?>) {
                    val bean = data.data
                    CacheStore.getInstance().put("token", bean?.token)
                    PrefsStore.put("userToken", bean?.token)
                    postDelayed({
                        // TextUtils.isEmpty is true for both null and "". An account with no phone
                        // is sent to BindPhoneActivity before it can reach the home screen.
                        if (TextUtils.isEmpty(bean?.phone)) {
                            BindPhoneActivity.start(activity!!)
                        } else {
                            HomeActivity.startWithFragment(activity!!)
                        }
                        finish()
                    }, 500)
                }
            })
    }

    override fun onAuthError(platform: Platform?, t: Throwable) {
        // Shows the throwable's message after a fixed prefix.
        toast("第三方登录出错：" + t.message)
    }

    override fun onAuthStart(platform: Platform?) {
        // The qualified super names PlatformAuth.Listener as the supertype whose implementation is
        // called.
        super<PlatformAuth.Listener>.onAuthStart(platform)
    }

    override fun onAuthCancel(platform: Platform?) {
        super<PlatformAuth.Listener>.onAuthCancel(platform)
    }

    override fun onDestroy() {
        super.onDestroy()
        // 释放第三方登录资源
        PlatformAuthHelper.release(this)
    }

    /**
     * Opens the user agreement URL from HtmlApi in BrowserActivity, started from the context of
     * the TextView that was tapped.
     */
    class AgreementSpan : ClickableSpan() {

        override fun onClick(widget: View) {
            BrowserActivity.start(widget.context, HtmlApi.userAgreementUrl())
        }

        @SuppressLint("ResourceAsColor")
        override fun updateDrawState(paint: TextPaint) {
            super.updateDrawState(paint)
            // A span has no context of its own, so the color comes from PrefsStore.appContext. The
            // underline is turned off after the default link styling is applied.
            paint.color = ContextCompat.getColor(PrefsStore.appContext, R.color.common_blue_color)
            paint.isUnderlineText = false
        }
    }

    /**
     * Uses the same styling as AgreementSpan but opens the privacy URL.
     */
    class PrivacySpan : ClickableSpan() {

        override fun onClick(widget: View) {
            BrowserActivity.start(widget.context, HtmlApi.privacyUrl())
        }

        @SuppressLint("ResourceAsColor")
        override fun updateDrawState(paint: TextPaint) {
            super.updateDrawState(paint)
            // Sets the same blue, without underline, as the user agreement link so the two links
            // look the same.
            paint.color = ContextCompat.getColor(PrefsStore.appContext, R.color.common_blue_color)
            paint.isUnderlineText = false
        }
    }
}
