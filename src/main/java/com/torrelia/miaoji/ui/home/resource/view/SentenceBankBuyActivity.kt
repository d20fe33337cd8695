/*
 * Purchase screen for one sentence bank, launched with its integer id in the intent extras. On
 * start it fetches the bank's details, keeps the bean in sentenceBank, and fills in the title,
 * price and cover image. Tapping buy sends a payment order for that bank. When the server answers,
 * the screen hands the returned prepay id and nonce to the WeChat SDK. A "paySuccess" event
 * carrying 1 closes the screen.
 */
package com.torrelia.miaoji.ui.home.resource.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.PaySentenceBankApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankDetailApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi.SentenceBankBean
import com.torrelia.miaoji.http.model.HttpData
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpClient
import com.torrelia.miaoji.http.HttpCallback
import com.bumptech.glide.Glide
import com.torrelia.miaoji.auth.Platform
import com.torrelia.miaoji.auth.WechatChecker
import com.torrelia.miaoji.aop.SingleClick
import app.util.DebounceUtil

/**
 *    @desc   : 句库购买界面
 */

class SentenceBankBuyActivity : BaseActivity() {

    companion object Launcher {

        //记录句库ID
        const val SENTENCE_BANK_ID_KEY = "sentenceBankId"

        fun start(context: Context, sentenceBankId: Int) {
            val intent = Intent(context, SentenceBankBuyActivity::class.java)
            intent.putExtra(SENTENCE_BANK_ID_KEY, sentenceBankId)
            // Starting an activity from a non-Activity context, such as the application context,
            // needs FLAG_ACTIVITY_NEW_TASK, so the flag is added only then.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val buyImageView: ImageView? by lazy { findViewById(R.id.iv_sb_buy) }
    private val titleView: TextView? by lazy { findViewById(R.id.tv_sb_buy_title) }
    private val priceView: TextView? by lazy { findViewById(R.id.tv_sb_buy_price) }

    //当前的句库
    var sentenceBank: SentenceBankBean? = null

    private val buyButton: Button? by lazy { findViewById(R.id.btn_buy_sentence_buynow) }

    override fun getLayoutId(): Int {
        return R.layout.sentence_bank_buy_activity
    }

    override fun initData() {
        loadSentenceBank()

        LiveEventBus.get<Int>("paySuccess")
            .observe(this) { integer: Int? ->
                if (integer != null && 1 == integer) {
                    finish()
                }
            }

    }

    override fun initView() {
        setOnClickListener(buyButton)
    }


    /**
     * 获取句库详情
     * */
    private fun loadSentenceBank() {
        // getInt reads the id that start stored, and the detail API takes it as a string.
        val sBankId = getInt(SENTENCE_BANK_ID_KEY)
        HttpClient.get(this)
            .api(SentenceBankDetailApi().setBookId(sBankId.toString()))
            .request(object : HttpCallback<HttpData<SentenceBankBean>>(this) {
                override fun onSucceed(data: HttpData<SentenceBankBean>?) {
                    data?.let {
                        it.getData()?.let { sentenceBankBean ->
                            sentenceBank = sentenceBankBean
                            // The price gets a yuan prefix, e.g. price 9.9 shows as "￥9.9".
                            priceView?.text = "￥${sentenceBankBean.price}"
                            titleView?.text = sentenceBankBean.name
                            // buyImageView is unwrapped with !!, so the layout must provide
                            // iv_sb_buy for the cover to load.
                            Glide.with(getContext())
                                .load(sentenceBankBean.image)
                                .into(buyImageView!!)

                        }
                    }

                }
            })
    }


    /**
     * 请求支付
     * */
    fun requestPayment(wx: Boolean) {
        // The local val captures the bean used for the order; a null field means the details have
        // not loaded yet.
        val sentenceBank = sentenceBank ?: return
        HttpClient.post(this)
            .api(
                PaySentenceBankApi()
                    .setIsIpad(if (wx) 1 else 0)
                    .setPayExiconId(sentenceBank.bookIdValue)
            )
            .request(object : HttpCallback<HttpData<PaySentenceBankApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<PaySentenceBankApi.Bean>?) {
                    // Only the false branch launches WeChat payment; with wx true, the order is
                    // placed but nothing more happens on success.
                    if (!wx) {
                        // The WeChat check runs after the order is created, so a missing WeChat
                        // app shows a toast and no pay request is sent.
                        if (!WechatChecker.isInstalled(getContext(), Platform.WECHAT)) {
                            showToastRes(R.string.wechat_is_not_installed)
                            return
                        }
                        // 向微信注册当前的应用
                        data?.let {
                            it.getData()?.let { payBean ->
                                val api = WXAPIFactory.createWXAPI(
                                    this@SentenceBankBuyActivity,
                                    "YOUR_WECHAT_APP_ID",
                                    false
                                )
                                // The app is registered with the SDK under the same app id used to
                                // create the API before sendReq is called.
                                api.registerApp("YOUR_WECHAT_APP_ID")
                                api.sendReq(
                                    buildPayRequest(
                                        payBean.prepay_id,
                                        payBean.nonce_str
                                    )
                                )
                            }
                        }

                    }

                }
            })

    }


    @SingleClick
    override fun onClick(view: View) {
        // Taps that isFastClick flags return before any payment request is sent.
        if (DebounceUtil.isFastClick()) return
        if (view.id == R.id.btn_buy_sentence_buynow) {
            requestPayment(false)
        }
    }

}
