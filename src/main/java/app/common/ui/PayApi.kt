/*
 * Gathers login, payment signing, permission, layout and string helpers as default interface
 * methods, each of which forwards to the matching PayApiDefaults function with the implementer as
 * its first argument. Several defaults call back through that argument, so overriding isLoggedIn,
 * createPaySign, createSign or showPermissionDialog also changes requireLogin, buildPayRequest or
 * requestPermissionsWithDialog. A pay request goes from createSignedPayRequest to createPaySign,
 * which builds a sorted parameter map, and then to createSign, which joins and signs it. Apart
 * from the user token read from PrefsStore, no state is shared.
 */
package app.common.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import com.torrelia.miaoji.R
import com.tencent.mm.opensdk.modelpay.PayReq
import app.common.base.BaseDialog
import me.jessyan.autosize.utils.AutoSizeUtils
import app.common.base.BaseActivity
import app.util.PermissionUtils
import com.torrelia.miaoji.ui.login.LoginNavigator
import com.torrelia.miaoji.store.PrefsStore
import app.util.SignUtils
import app.common.dialog.MessageDialog
import java.util.SortedMap
import java.util.TreeMap
import kotlin.math.pow
import kotlin.math.sqrt

interface PayApi {
    fun requireLogin(context: BaseActivity): Boolean {
        return PayApiDefaults.requireLoginOrRedirect(this, context)
    }

    fun isLoggedIn(): Boolean {
        return PayApiDefaults.hasUserToken(this)
    }

    fun getChannel(context: Context?): String? {
        return PayApiDefaults.getChannelFromManifest(this, context)
    }

    fun buildPayRequest(prepay_id: String?, nonce_str: String?): PayReq? {
        return PayApiDefaults.createSignedPayRequest(this, prepay_id, nonce_str)
    }

    fun createPaySign(prepayId: String?, nonceStr: String?, timeStamp: String?): String? {
        return PayApiDefaults.createPayRequest(this, prepayId, nonceStr, timeStamp)
    }

    fun createSign(characterEncoding: String?, parameters: SortedMap<Any, Any>): String {
        return PayApiDefaults.buildSignString(this, characterEncoding, parameters)
    }

    fun dpToPx(context: Context?, value: Float): Int {
        return PayApiDefaults.dpToPx(this, context, value)
    }

    fun requestPermissionsWithDialog(context: Context, hint: String, listener: PermissionListener, vararg permissions: String) {
        PayApiDefaults.requestPermissions(this, context, hint, listener, *permissions)
    }

    fun showPermissionDialog(context: Context, hint: String, listener: PermissionListener) {
        PayApiDefaults.showConfirmDialog(this, context, hint, listener)
    }

    fun isTablet(context: Context): Boolean {
        return PayApiDefaults.isTablet(this, context)
    }

    fun joinWithComma(list: List<String>?): String {
        return PayApiDefaults.joinWithComma(this, list)
    }

    fun getVideoSnapshotUrl(context: Context?, imgUrl: String): String? {
        return PayApiDefaults.getVideoSnapshotUrl(this, context, imgUrl)
    }

    object PayApiDefaults {
        fun hasUserToken(api: PayApi): Boolean {
            return !TextUtils.isEmpty(PrefsStore.getString("userToken"))
        }

        /**
         * Returns true when logged in. Otherwise it opens the login screen through LoginNavigator
         * and returns false, so callers should stop on false. The check goes through
         * api.isLoggedIn, so an override of that method decides the outcome.
         */
        fun requireLoginOrRedirect(api: PayApi, context: BaseActivity): Boolean {
            var isLogin = true
            if (!api.isLoggedIn()) {
                LoginNavigator.start(context, true)
                isLogin = false
            }
            return isLogin
        }

        /**
         * Returns null only for a null context. A non-empty channel value is returned from inside
         * the let block, which leaves the whole function because let is inline. A missing bundle,
         * an empty value, a null PackageManager or NameNotFoundException all fall through to
         * "debug".
         */
        fun getChannelFromManifest(api: PayApi, context: Context?): String? {
            if (context == null) return null
            try {
                val pm: PackageManager? = context.packageManager
                pm?.let {
                    val appInfo: ApplicationInfo = it.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    )
                    if (appInfo.metaData != null &&
                        !TextUtils.isEmpty(appInfo.metaData.getString("UMENG_CHANNEL"))
                    ) {
                        return appInfo.metaData.getString("UMENG_CHANNEL")!!
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return "debug"
        }

        /**
         * The timestamp is System.currentTimeMillis in milliseconds as a decimal string. The same
         * timestamp, prepay id and nonce go to createPaySign, so the signature covers the values
         * set on this request. The appId and partnerId values are repeated in createPayRequest,
         * and both copies must match.
         */
        fun createSignedPayRequest(api: PayApi, prepayId: String?, nonceStr: String?): PayReq {
            val payReq = PayReq()
            payReq.appId = "YOUR_WECHAT_APP_ID"
            // 商户号
            payReq.partnerId = "YOUR_MCH_ID"
            // 预支付码
            payReq.prepayId = prepayId
            payReq.nonceStr = nonceStr
            payReq.timeStamp = java.lang.Long.toString(System.currentTimeMillis())
            payReq.packageValue = "Sign=WXPay"
            payReq.sign = api.createPaySign(prepayId, nonceStr, payReq.timeStamp)
            return payReq
        }

        /**
         * Only the returned signature string matters to callers. The PayReq here just holds the
         * field values. The TreeMap orders the keys alphabetically as appid, noncestr, package,
         * partnerid, prepayid, timestamp.
         */
        fun createPayRequest(api: PayApi, prepayId: String?, nonceStr: String?, timeStamp: String?): String {
            val payReq = PayReq()
            payReq.appId = "YOUR_WECHAT_APP_ID"
            // 商户号
            payReq.partnerId = "YOUR_MCH_ID"
            // 预支付码
            payReq.prepayId = prepayId
            payReq.packageValue = "Sign=WXPay"
            payReq.nonceStr = nonceStr
            payReq.timeStamp = timeStamp
            val signParams: SortedMap<Any, Any> = TreeMap()
            signParams["appid"] = payReq.appId
            signParams["noncestr"] = payReq.nonceStr
            signParams["package"] = payReq.packageValue
            signParams["partnerid"] = payReq.partnerId
            signParams["prepayid"] = payReq.prepayId
            signParams["timestamp"] = payReq.timeStamp
            val sign = api.createSign("UTF-8", signParams)
            signParams["sign"] = sign
            return sign
        }

        fun isTablet(api: PayApi, context: Context): Boolean {
            val isTabletLayout = (context.resources.configuration.screenLayout and
                    Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val defaultDisplay = windowManager.defaultDisplay
            val displayMetrics = DisplayMetrics()
            defaultDisplay.getMetrics(displayMetrics)
            // The diagonal is sqrt((width/xdpi)^2 + (height/ydpi)^2). For example, 1080x1920 at
            // 400 dpi on both axes gives 2.7 and 4.8 inches and sqrt(30.33) ≈ 5.5. That is below
            // 7, so only the screen size class could make such a device count as a tablet.
            val mInches = sqrt(
                (displayMetrics.widthPixels / displayMetrics.xdpi).toDouble().pow(2.0) +
                        (displayMetrics.heightPixels / displayMetrics.ydpi).toDouble().pow(2.0)
            )
            val isPhysicalSize = mInches >= 7.0
            return isTabletLayout || isPhysicalSize
        }

        /**
         * Null and empty lists both give "", and ["a","b","c"] gives "a,b,c". Items are appended
         * as they are.
         */
        fun joinWithComma(api: PayApi, list: List<String>?): String {
            if (list == null) return ""
            val builder = StringBuilder()
            var isFirst = true
            for (item in list) {
                if (isFirst) {
                    isFirst = false
                } else {
                    builder.append(",")
                }
                builder.append(item)
            }
            return builder.toString()
        }

        /**
         * Appends the processing query to imgUrl unchanged and ignores context. The result is
         * never null, although the interface method's type allows null.
         */
        fun getVideoSnapshotUrl(api: PayApi, context: Context?, imgUrl: String): String {
            return "$imgUrl?x-oss-process=video/snapshot,t_1000,m_fast"
        }

        fun dpToPx(api: PayApi, context: Context?, value: Float): Int {
            return AutoSizeUtils.dp2px(context, value)
        }

        /**
         * Confirm reports listener.onGranted and cancel reports listener.onCancel. The dialog
         * itself requests no permission.
         */
        fun showConfirmDialog(api: PayApi, context: Context, hint: String, listener: PermissionListener) {
            MessageDialog.MessageDialogBuilder(context)
                .setMessage(hint)
                .setConfirm(context.getString(R.string.common_confirm))
                .setCancel(context.getString(R.string.common_cancel))
                .setListener(object : MessageDialog.MessageDialogListener {
                    override fun onCancel(dialog: BaseDialog?) {
                        listener.onCancel()
                    }

                    override fun onConfirm(dialog: BaseDialog?) {
                        listener.onGranted()
                    }
                })
                .show()
        }

        /**
         * If PermissionUtils reports the permissions as held, onGranted fires at once and no
         * dialog appears. Otherwise the hint goes through api.showPermissionDialog, so an override
         * of that method replaces the dialog.
         */
        fun requestPermissions(api: PayApi, context: Context, hint: String,
            listener: PermissionListener, vararg permissions: String) {
            if (PermissionUtils.hasPermissions(context, *permissions)) {
                listener.onGranted()
                return
            }
            api.showPermissionDialog(context, hint, listener)
        }

        // Joins the non-empty parameters in key order, appends the API key and upper-cases the signature
        fun buildSignString(api: PayApi, characterEncoding: String?,
            parameters: SortedMap<Any, Any>): String {
            // Iteration follows the map's own order. For example, appid=A, noncestr=N,
            // package=Sign=WXPay, partnerid=P, prepayid=X, timestamp=T becomes
            // "appid=A&noncestr=N&package=Sign=WXPay&partnerid=P&prepayid=X&timestamp=T&" before
            // the key part.
            val sb = StringBuffer()
            val es: Set<Map.Entry<Any, Any>> = parameters.entries
            for (entry in es) {
                // Each key is cast to String, so a non-String key throws ClassCastException. Null
                // values drop out here rather than appearing as "null".
                val k: String = entry.key as String
                val v = entry.value
                if ((null != v) && ("" != v) && ("sign" != k) && ("key" != k)) {
                    sb.append(
                        "$k="
                                + v + "&"
                    )
                }
            }
            sb.append("key=YOUR_WX_API_KEY")
            return SignUtils.sign(sb.toString(), characterEncoding)
                .uppercase()
        }
    }
}
