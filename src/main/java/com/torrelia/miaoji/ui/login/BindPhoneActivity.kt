/*
 * Screen that binds a phone number by SMS code. Clicks reach onClick. The countdown view checks
 * the phone and requests a code through GetCodeApi, and starts counting only after that request
 * succeeds. The complete button checks both fields, then postBindPhone sends BindPhoneApi and, on
 * success, opens the home screen and closes this one. Back presses are ignored, so a successful
 * bind is the only way forward shown here.
 */
package com.torrelia.miaoji.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpCallback
import com.hjq.shape.view.ShapeButton
import com.lib.widget.view.ClearEditText
import com.lib.widget.view.CountdownView
import com.lib.widget.view.RegexEditText
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.GetCodeApi
import com.torrelia.miaoji.http.api.login.BindPhoneApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.home.HomeActivity
import com.bumptech.glide.Glide
import app.util.InputTextWatcher
import com.torrelia.miaoji.http.HttpClient

class BindPhoneActivity : BaseActivity() {

    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, BindPhoneActivity::class.java)
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws on Android, so the flag is added only in that case.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Each view is looked up lazily on first access, which must come after the layout from
     * getLayoutId is set; the values are null if the id is absent.
     */
    private val ivLoginBg: ImageView? by lazy { findViewById(R.id.iv_login_bg) }
    private val etBindPhonePhone: ClearEditText? by lazy { findViewById(R.id.et_bind_phone_phone) }
    private val etBindPhoneCode: RegexEditText? by lazy { findViewById(R.id.et_bind_phone_code) }
    private val cvBindPhoneCountdown: CountdownView? by lazy { findViewById(R.id.cv_bind_phone_countdown) }
    private val btnBindPhoneComplete: ShapeButton? by lazy { findViewById(R.id.btn_bind_phone_complete) }

    override fun getLayoutId(): Int {
        return R.layout.bind_phone_activity
    }

    override fun loadBackground() {
        // The non-null assertion throws if the layout has no iv_login_bg.
        Glide.with(getContext()).load(R.drawable.login_other_bg_vague).into(ivLoginBg!!)
    }

    override fun initView() {
        btnBindPhoneComplete?.let {
            // Both input fields are registered with the complete button as the main view, but only
            // when that button exists.
            InputTextWatcher.with(this).addView(etBindPhonePhone).addView(etBindPhoneCode).setMain(it).build()
        }
        setOnClickListener(cvBindPhoneCountdown, btnBindPhoneComplete)
    }

    /**
     * Without a call to super, the back key does nothing on this screen.
     */
    override fun onBackPressed() {
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            // If the phone field were null, its text would become the string "null" of length 4,
            // which fails the 11-character check like any wrong-length input.
            R.id.cv_bind_phone_countdown -> {
                // 检测手机号
                if (etBindPhonePhone?.getText().toString().length != 11) {
                    etBindPhonePhone?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(R.string.common_phone_input_error)
                    return
                }
                val api = GetCodeApi()
                api.setPhone(etBindPhonePhone?.getText().toString())
                // Request type 3 is sent with the phone number.
                api.setType(3)
                HttpClient.get(this)
                    .api(api)
                    .request(object : HttpCallback<HttpData<Void>>(this) {

                        override fun onSucceed(data: HttpData<Void>) {
                            this@BindPhoneActivity.toast(R.string.common_code_send_hint)
                            // The countdown starts only in the success callback, so a failed
                            // request leaves it unstarted.
                            cvBindPhoneCountdown?.start()
                        }
                    })
            }

            // The phone is checked before the code, and the code length must equal the
            // sms_code_length resource; the first failing field shakes and shows its own toast.
            R.id.btn_bind_phone_complete -> {
                // 检测手机号
                if (etBindPhonePhone?.getText().toString().length != 11) {
                    etBindPhonePhone?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(R.string.common_phone_input_error)
                    return
                }
                // 检测验证码
                if (etBindPhoneCode?.getText().toString().length != resources.getInteger(R.integer.sms_code_length)) {
                    etBindPhoneCode?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    toast(R.string.common_code_error_hint)
                    return
                }
                // The keyboard is hidden before the request so it does not stay over the next
                // screen.
                hideKeyboard(getCurrentFocus())
                postBindPhone()
            }
            else -> {}
        }
    }

    private fun postBindPhone() {
        val api = BindPhoneApi()
        api.setPhone(etBindPhonePhone?.text.toString())
        api.setCode(etBindPhoneCode?.text.toString())
        HttpClient.post(this)
            .api(api)
            .request(object : HttpCallback<HttpData<Void>>(this) {

                override fun onSucceed(data: HttpData<Void>) {
                    // The non-null assertion throws if getActivity returns null.
                    val activity = this@BindPhoneActivity.getActivity()!!
                    HomeActivity.startWithFragment(activity)
                    // Finishing after starting the home screen removes this screen from the back
                    // stack.
                    this@BindPhoneActivity.finish()
                }
            })
    }
}
