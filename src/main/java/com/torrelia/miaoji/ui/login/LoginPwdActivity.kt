/*
 * Password and WeChat login screen. initView wires the inputs, the agreement text spans and the
 * click handlers, and onClick validates input before calling login(). WeChat login runs through
 * PlatformAuthHelper: onActivityResult forwards results to it, and onAuthSuccess then calls
 * wechatLogin(). Both request paths save the returned token under the same two keys, wait 500 ms,
 * open the next screen and finish. mAgreementChecked is shared state that gates both the password
 * and WeChat paths.
 */
package com.torrelia.miaoji.ui.login

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.lib.widget.view.ClearEditText
import com.lib.widget.view.PasswordEditText
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.login.LoginApi
import com.torrelia.miaoji.http.api.login.WeChatLoginApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.home.HomeActivity
import com.torrelia.miaoji.auth.PlatformAuth
import com.torrelia.miaoji.auth.PlatformAuthHelper
import com.torrelia.miaoji.auth.Platform
import com.torrelia.miaoji.http.CacheStore
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.HttpCallback
import app.common.base.BaseActivity
import com.bumptech.glide.Glide
import app.util.InputTextWatcher
import com.torrelia.miaoji.store.PrefsStore

/**
 * Acts as its own PlatformAuth.Listener, so the auth callbacks land back on this screen.
 */
class LoginPwdActivity : BaseActivity(), PlatformAuth.Listener {

    companion object {
        /**
         * Starts the screen with no extras; the phone and password fields begin empty.
         */
        fun start(context: Context) {
            val intent = Intent(context, LoginPwdActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val bgImage: ImageView? by lazy { findViewById(R.id.iv_login_bg) }

    private val phoneInput: ClearEditText? by lazy { findViewById(R.id.et_login_pwd_phone) }

    private val passwordInput: PasswordEditText? by lazy { findViewById(R.id.et_login_pwd_password) }

    private val agreementCheckBox: AppCompatImageView? by lazy { findViewById(R.id.ck_login_pwd_agreement) }

    private val agreementText: AppCompatTextView? by lazy { findViewById(R.id.tv_login_pwd_agreement) }

    private val loginButton: AppCompatButton? by lazy { findViewById(R.id.btn_login_pwd) }

    /** 是否同意协议 */
    private var mAgreementChecked = false

    override fun getLayoutId(): Int {
        return R.layout.login_pwd_activity
    }

    public override fun initView() {
        // The inputs are registered with InputTextWatcher against the login button as main view;
        // if the button is missing, nothing is registered.
        loginButton?.let {
            InputTextWatcher.with(this).addView(phoneInput)
                .addView(passwordInput)
                .setMain(it)
                .build()
        }

        // Each link span covers the first match of its phrase inside the hint string, from indexOf
        // to indexOf plus the phrase length.
        val agreementText = getString(R.string.login_pwd_hint)
        val userAgreement: String = getString(R.string.login_user_agreement)
        val privacy: String = getString(R.string.login_privacy)
        val spannableString = SpannableString(agreementText)
        spannableString.setSpan(
            LoginActivity.PrivacySpan(),
            agreementText.indexOf(privacy),
            agreementText.indexOf(privacy) + privacy.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            LoginActivity.AgreementSpan(),
            agreementText.indexOf(userAgreement),
            agreementText.indexOf(userAgreement) + userAgreement.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Without LinkMovementMethod the clickable spans would not receive taps.
        this.agreementText!!.movementMethod = LinkMovementMethod.getInstance()
        this.agreementText!!.setText(spannableString)

        // Taps on these five ids are routed into onClick below.
        setOnClickListener(
            R.id.ck_login_pwd_agreement, R.id.tv_login_pwd_phone_quick,
            R.id.tv_login_pwd_retrieve, R.id.btn_login_pwd, R.id.iv_login_pwd_wechat
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The auth helper gets the result here so a platform flow started from this screen can
        // complete.
        PlatformAuthHelper.handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun loadBackground() {
        // bgImage is dereferenced with !!, so the layout must contain iv_login_bg.
        Glide.with(context).load(R.drawable.login_other_bg_vague).into(bgImage!!)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_login_pwd -> {
                val phone = phoneInput?.text.toString()
                // The phone must be exactly 11 characters; for example, "1380013800" has 10 and is
                // rejected with a shake and a toast.
                if (phone.length != 11) {
                    phoneInput?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    toast(R.string.common_phone_input_error)
                    return
                }

                val password = passwordInput?.text.toString()
                // The password length must equal the integer resource sms_code_length, not merely
                // fall inside a range.
                if (password.length != resources.getInteger(R.integer.sms_code_length)) {
                    passwordInput?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    toast(R.string.common_password_input_fail)
                    return
                }

                // 检查用户是否同意协议
                if (!mAgreementChecked) {
                    // Checked after the input checks, so an unchecked agreement is only reported
                    // once both fields pass.
                    agreementText?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    toast(getString(R.string.login_agreement_hint))
                    return
                }

                // 隐藏软键盘
                hideKeyboard(currentFocus)

                // login() reads the fields again rather than taking the already-validated values.
                login()
            }
            R.id.tv_login_pwd_phone_quick -> {
                // Returns to the previous screen instead of starting a new one.
                onBackPressed()
            }
            R.id.tv_login_pwd_retrieve -> {
                val phone = phoneInput!!.text.toString()
                val pwd = passwordInput!!.text.toString()
                // The current phone and password are passed on, and onSuccess writes the returned
                // values back into the fields.
                RetrievePwdActivity.start(this,phone,pwd,object: RetrievePwdActivity.OnRetrieveListener {
                    override fun onSuccess(phone: String?, password: String?) {
                        phoneInput?.setText(phone)
                        passwordInput?.setText(password)
                        passwordInput?.requestFocus()
                        // Places the caret at the end of the restored password.
                        passwordInput?.text?.apply {
                            passwordInput?.setSelection(length)
                        }
                    }
                    override fun onCancel() {
                        super.onCancel()
                    }
                })
            }
            R.id.ck_login_pwd_agreement -> {
                // A plain toggle: each tap flips the flag and swaps the checkbox image to match.
                mAgreementChecked = !mAgreementChecked
                agreementCheckBox?.setImageResource(
                    if (mAgreementChecked) R.drawable.checkbox_checked_ic
                    else R.drawable.compound_normal_ic
                )
            }
            R.id.iv_login_pwd_wechat -> {
                // 判断用户是否同意协议
                if (!mAgreementChecked) {
                    agreementText?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    toast(getString(R.string.login_agreement_hint))
                    return
                }

                // Starts WeChat authorization; the result comes back through onAuthSuccess,
                // onAuthCancel or onAuthError.
                PlatformAuthHelper.login(this, Platform.WECHAT, this)
            }
        }
    }

    /**
     * 登录
     */
    private fun login() {
        // The device id is sent as the key alongside the phone and password.
        HttpClient.post(this)
            .api(LoginApi().apply {
                setPhone(phoneInput?.text.toString())
                setPassword(passwordInput?.text.toString())
                setKey(getDeviceId(context))
            })
            .request(object : HttpCallback<HttpData<LoginApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<LoginApi.Bean>) {
                    val bean = data.data
                    // 保存 Token 到缓存
                    CacheStore.getInstance().put("token", bean?.token)
                    // The same token goes into the in-memory cache under "token" and into
                    // preferences under "userToken".
                    PrefsStore.putString("userToken", bean?.token)
                    // Navigation waits 500 ms and then finishes this screen, so back does not
                    // return to login.
                    postDelayed({
                        // A new user goes to CompleteInfoActivity with bean.info; a null bean or
                        // an existing user goes to home.
                        if (bean != null && bean.isNewUser) {
                            // 完善个人信息
                            CompleteInfoActivity.start(activity!!, bean.info)
                        } else {
                            // 跳转到首页
                            HomeActivity.startWithFragment(activity!!)
                        }
                        finish()
                    },500)
                }
            })
    }

    /**
     * 微信登录
     */
    private fun wechatLogin(result: PlatformAuth.AuthResult?) {
        // Sends the openId, unionId and nickname from the auth result; if the result is null,
        // every field is null.
        HttpClient.post(this)
            .api(WeChatLoginApi().apply {
                setOpenId(result?.openId)
                setUnionId(result?.unionId)
                setNickname(result?.nickname)
                setDeviceId(getDeviceId(context))
            })
            .request(object : HttpCallback<HttpData<LoginApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<LoginApi.Bean>) {
                    val bean = data.data
                    // 保存 Token 到缓存
                    CacheStore.getInstance().put("token", bean?.token)
                    PrefsStore.putString("userToken", bean?.token)
                    postDelayed({
                        // An empty or null phone, which includes a null bean, leads to phone
                        // binding; otherwise the user goes to home.
                        if (TextUtils.isEmpty(bean?.phone)) {
                            BindPhoneActivity.Launcher.start(activity!!)
                        } else {
                            // 跳转到首页
                            HomeActivity.startWithFragment(activity!!)
                        }
                        finish()
                    },500)
                }
            })
    }

    override fun onAuthSuccess(platform: Platform?, result: PlatformAuth.AuthResult?) {
        // Auth can complete after this screen has begun closing, so in that case the result is
        // dropped.
        if (isFinishing || isDestroyed) {
            return
        }

        // 第三方授权成功，根据平台类型登录
        when(platform) {
            // Only WeChat is handled; any other platform, or null, is ignored.
            Platform.WECHAT -> {
                wechatLogin(result)
            }
            else -> {}
        }
    }

    override fun onAuthStart(platform: Platform?) {
        // Start and cancel only delegate to the listener interface's default behaviour.
        super<PlatformAuth.Listener>.onAuthStart(platform)
    }

    override fun onAuthCancel(platform: Platform?) {
        super<PlatformAuth.Listener>.onAuthCancel(platform)
    }

    override fun onAuthError(platform: Platform?, t: Throwable) {
        // Shows the throwable's message in a toast; if the message is null, the toast shows
        // "null".
        toast("第三方登录出错：${t.message}")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the auth helper's hold on this activity after the destroy.
        PlatformAuthHelper.release(this)
    }
}
