package com.torrelia.miaoji.login

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.mine.MineFragment
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.R
import com.torrelia.miaoji.auth.Platform
import com.torrelia.miaoji.auth.PlatformAuth
import com.torrelia.miaoji.store.PrefsStore
import com.torrelia.miaoji.ui.browser.BrowserActivity
import com.torrelia.miaoji.ui.home.HomeActivity
import com.torrelia.miaoji.ui.home.me.view.LogOffActivity
import com.torrelia.miaoji.ui.home.me.view.ModifyInfoActivity
import com.torrelia.miaoji.ui.home.me.view.SettingActivity
import com.torrelia.miaoji.ui.login.BindPhoneActivity
import com.torrelia.miaoji.ui.login.CompleteInfoActivity
import com.torrelia.miaoji.ui.login.LoginActivity
import com.torrelia.miaoji.ui.login.LoginNavigator
import com.torrelia.miaoji.ui.login.LoginPwdActivity
import com.torrelia.miaoji.ui.login.RetrievePwdActivity
import com.torrelia.miaoji.ui.select.view.CameraActivity
import com.torrelia.miaoji.ui.select.view.ImageSelectActivity
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** Issue 8: login and account jobs, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); AppRun.settle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun Activity.str(id: Int) = getString(id)

    /** The me tab's view [id] of [home]. */
    private fun me(home: Activity, id: Int): View {
        home.findViewById<ViewPager>(R.id.vp_home_pager).setCurrentItem(2, false)
        AppRun.settle()
        val mine = (home as FragmentActivity).supportFragmentManager.fragments.first { it is MineFragment }
        return mine.requireView().findViewById(id)
    }

    /** Home's me tab → settings (needs login) → LoginActivity. */
    private fun openLogin(home: Activity = AppRun.launch()): Activity {
        me(home, R.id.iv_mine_setting).performClick()
        return AppRun.follow(home)
    }

    /** What [from] last started for a result (taken off the started list too). */
    private fun takeForResult(from: Activity) = shadowOf(from).nextStartedActivityForResult.also { shadowOf(from).nextStartedActivity }

    /** Opens what [from] started for a result, lets [act] drive it, hands its result back to [from]. */
    private fun forResult(from: Activity, act: (Activity) -> Unit): Activity {
        val req = takeForResult(from)
        val to = AppRun.start(req.intent)
        act(to)
        shadowOf(from).receiveResult(req.intent, shadowOf(to).resultCode, shadowOf(to).resultIntent)
        AppRun.settle()
        return to
    }

    /** SMS login of a fresh [phone] up to the screen it leads to. */
    private fun smsLogin(login: Activity, phone: String): Activity {
        login.type(R.id.et_login_phone, phone)
        login.click(R.id.cv_login_countdown)
        login.type(R.id.et_login_code, AppRun.server.smsCode(phone))
        login.click(R.id.ck_login_agreement)
        login.click(R.id.btn_login)
        AppRun.advance(500)
        return AppRun.follow(login)
    }

    /** A small JPEG on disk, in a folder whose path has no dot. */
    private fun jpeg(dir: File = java.nio.file.Files.createTempDirectory("i8img").toFile()): File =
        File(dir, "p1.jpg").apply {
            parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }

    /** The avatar the server holds for the logged-in user, fetched from its URL. */
    private fun serverAvatarBytes(): Int {
        val info = URL(AppRun.server.baseUrl() + "user/token/info?token=" + PrefsStore.getString("userToken")).readText()
        val url = com.google.gson.JsonParser.parseString(info).asJsonObject["data"].asJsonObject["avatar"].asString
        assertTrue(url, url.startsWith(AppRun.server.baseUrl() + "oss/miaoji.oss/"))
        return URL(url).readBytes().size
    }

    /** Home (logged in) → me tab → settings. */
    private fun openSettings(home: Activity): Activity {
        me(home, R.id.iv_mine_setting).performClick()
        return AppRun.follow(home).also { assertEquals(SettingActivity::class.java, it.javaClass) }
    }

    @Test
    fun smsLoginNewUserCompletesInfoThenHomeShowsUser() {
        val phone = "13800000001"
        val login = openLogin()
        assertEquals(LoginActivity::class.java, login.javaClass)
        // Checks in order: phone, code length, agreement.
        login.click(R.id.btn_login)
        assertEquals(login.str(R.string.common_phone_input_error), toast())
        login.type(R.id.et_login_phone, phone)
        login.type(R.id.et_login_code, "123")
        login.click(R.id.btn_login)
        assertEquals(login.str(R.string.common_code_error_hint), toast())
        login.click(R.id.cv_login_countdown)
        assertEquals(login.str(R.string.common_code_send_hint), toast())
        assertFalse(login.findViewById<View>(R.id.cv_login_countdown).isEnabled)
        login.type(R.id.et_login_code, AppRun.server.smsCode(phone))
        login.click(R.id.btn_login)
        assertEquals(login.str(R.string.login_agreement_hint), toast())
        login.click(R.id.ck_login_agreement)
        login.click(R.id.btn_login)
        assertFalse(PrefsStore.getString("userToken").isNullOrEmpty())
        AppRun.advance(500)
        val info = AppRun.follow(login)
        assertEquals(CompleteInfoActivity::class.java, info.javaClass)
        info.type(R.id.et_complete_info_name, "小明")
        info.click(R.id.iv_complete_info_end)
        val home = AppRun.follow(info)
        assertEquals(HomeActivity::class.java, home.javaClass)
        assertEquals("小明", (me(home, R.id.tv_mine_name) as TextView).text.toString())
        assertTrue(me(home, R.id.tv_mine_go_login).visibility != View.VISIBLE)
    }

    @Test
    fun passwordResetHandsBackPhoneAndPasswordThenPasswordLogin() {
        val phone = "13800000002"
        val home = AppRun.login(phone)
        PrefsStore.remove("userToken")
        val sms = openLogin(home)
        sms.click(R.id.iv_login_pwd)
        val pwd = AppRun.follow(sms)
        assertEquals(LoginPwdActivity::class.java, pwd.javaClass)
        pwd.type(R.id.et_login_pwd_phone, phone)
        pwd.click(R.id.tv_login_pwd_retrieve)
        val retrieve = forResult(pwd) { r ->
            assertEquals(RetrievePwdActivity::class.java, r.javaClass)
            assertEquals(phone, r.findViewById<EditText>(R.id.et_retrieve_pwd_phone).text.toString())
            r.click(R.id.cv_retrieve_pwd_countdown)
            assertEquals(r.str(R.string.common_code_send_hint), toast())
            r.type(R.id.et_retrieve_pwd_code, AppRun.server.smsCode(phone))
            r.type(R.id.et_retrieve_pwd_password, "654321")
            r.click(R.id.btn_retrieve_pwd_commit)
            assertEquals(r.str(R.string.retrieve_pwd_success), toast())
        }
        assertTrue(retrieve.isFinishing)
        assertEquals("654321", pwd.findViewById<EditText>(R.id.et_login_pwd_password).text.toString())
        pwd.click(R.id.ck_login_pwd_agreement)
        pwd.click(R.id.btn_login_pwd)
        AppRun.advance(500)
        assertEquals(HomeActivity::class.java, AppRun.follow(pwd).javaClass)
        assertFalse(PrefsStore.getString("userToken").isNullOrEmpty())
    }

    @Test
    fun weChatLoginWithoutAppToastsAndNewAccountBindsPhone() {
        val login = openLogin()
        login.click(R.id.ck_login_agreement)
        login.click(R.id.iv_login_wechat)
        assertEquals("第三方登录出错：未安装微信", toast())
        (login as PlatformAuth.Listener).onAuthSuccess(Platform.WECHAT, PlatformAuth.AuthResult("wx-i8-a", "u-i8-a", "at", "微信用户"))
        AppRun.settle()
        AppRun.advance(500)
        val bind = AppRun.follow(login)
        assertEquals(BindPhoneActivity::class.java, bind.javaClass)
        val phone = "13800000003"
        bind.type(R.id.et_bind_phone_phone, phone)
        bind.click(R.id.cv_bind_phone_countdown)
        bind.type(R.id.et_bind_phone_code, AppRun.server.smsCode(phone))
        bind.click(R.id.btn_bind_phone_complete)
        val home = AppRun.follow(bind)
        assertEquals(HomeActivity::class.java, home.javaClass)
        // The same WeChat account now has a phone: straight home.
        PrefsStore.remove("userToken")
        val again = openLogin(home)
        (again as PlatformAuth.Listener).onAuthSuccess(Platform.WECHAT, PlatformAuth.AuthResult("wx-i8-a", "u-i8-a", "at", "微信用户"))
        AppRun.settle()
        AppRun.advance(500)
        assertEquals(HomeActivity::class.java, AppRun.follow(again).javaClass)
    }

    @Test
    fun completeInfoWithAlbumAvatarUploadsAndSaves() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val app = RuntimeEnvironment.getApplication()
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "p1.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        })!!
        val picked = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); File(it.getString(0)) }
        jpeg(picked.parentFile!!).renameTo(picked)
        app.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.SIZE, picked.length()) }, null, null)
        val info = smsLogin(openLogin(), "13800000004")
        assertEquals(CompleteInfoActivity::class.java, info.javaClass)
        // An empty nickname is refused.
        info.click(R.id.iv_complete_info_end)
        assertEquals(info.str(R.string.common_name_input_error), toast())
        info.click(R.id.tv_complete_info_album)
        forResult(info) { select ->
            assertEquals(ImageSelectActivity::class.java, select.javaClass)
            val list = select.findViewById<RecyclerView>(R.id.rv_image_select_list)
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        }
        info.type(R.id.et_complete_info_name, "相册用户")
        info.click(R.id.iv_complete_info_end)
        AppRun.settle { info.isFinishing }
        assertEquals(HomeActivity::class.java, AppRun.follow(info).javaClass)
        assertEquals(picked.length().toInt(), serverAvatarBytes())
    }

    @Test
    fun completeInfoWithCameraPhoto() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Shoot" } })
        // One storage root as on a device; FileProvider caches its roots per JVM, each test has its own folder.
        ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory("DCIM").parentFile!!.toPath())
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        val info = smsLogin(openLogin(), "13800000005")
        // First tap: the reason, then the system asks for the permissions; once granted, a tap opens the camera.
        info.click(R.id.tv_complete_info_cream)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ui_confirm).performClick()
        val asked = shadowOf(info).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.CAMERA))
        shadowOf(app).grantPermissions(*asked)
        shadowOf(info).nextStartedActivity // the system's permission screen
        info.click(R.id.tv_complete_info_cream)
        val camera = forResult(info) { cam ->
            assertEquals(CameraActivity::class.java, cam.javaClass)
            val shoot = takeForResult(cam)
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.action)
            val photo = cam.intent.getSerializableExtra(CameraActivity.KEY_FILE) as File
            jpeg(photo.parentFile!!).renameTo(photo)
            shadowOf(cam).receiveResult(shoot.intent, Activity.RESULT_OK, null)
        }
        assertTrue(camera.isFinishing)
        AppRun.advance(1000)
        info.type(R.id.et_complete_info_name, "相机用户")
        info.click(R.id.iv_complete_info_end)
        AppRun.settle { info.isFinishing }
        assertEquals(HomeActivity::class.java, AppRun.follow(info).javaClass)
        assertTrue(serverAvatarBytes() > 0)
    }

    @Test
    fun agreementAndPrivacyLinksOpenServerPages() {
        val login = openLogin()
        fun open(from: Activity, text: Int, index: Int): String {
            val view = from.findViewById<TextView>(text)
            val spans = (view.text as Spanned).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java).sortedBy { t.getSpanStart(it) } }
            assertEquals(from.getColor(R.color.common_blue_color), android.text.TextPaint().also { spans[index].updateDrawState(it) }.color)
            spans[index].onClick(view)
            val browser = AppRun.follow(from)
            assertEquals(BrowserActivity::class.java, browser.javaClass)
            return shadowOf(browser.findViewById<WebView>(R.id.wv_browser_view)).lastLoadedUrl
        }
        val base = AppRun.server.baseUrl()
        assertEquals(base + "html/agreement", open(login, R.id.tv_login_agreement, 0))
        assertEquals(base + "html/privacy", open(login, R.id.tv_login_agreement, 1))
        login.click(R.id.iv_login_pwd)
        val pwd = AppRun.follow(login)
        assertEquals(base + "html/agreement", open(pwd, R.id.tv_login_pwd_agreement, 0))
        assertEquals(base + "html/privacy", open(pwd, R.id.tv_login_pwd_agreement, 1))
        assertTrue(URL(base + "html/privacy").readText().contains("<h2>"))
    }

    @Test
    fun settingsModifyInfoThenLogout() {
        val home = AppRun.login("13800000006", "改名前")
        val settings = openSettings(home)
        settings.click(R.id.sb_setting_account)
        val modify = AppRun.follow(settings)
        assertEquals(ModifyInfoActivity::class.java, modify.javaClass)
        assertEquals("改名前", modify.findViewById<EditText>(R.id.et_modify_info_name).text.toString())
        modify.type(R.id.et_modify_info_name, "改名后")
        modify.click(R.id.btn_modify_info_save)
        assertTrue(modify.isFinishing)
        assertTrue(settings.isFinishing)
        assertEquals("改名后", (me(home, R.id.tv_mine_name) as TextView).text.toString())

        val again = openSettings(home)
        val token = PrefsStore.getString("userToken")
        again.click(R.id.sb_setting_exit)
        assertNull(PrefsStore.getString("userToken"))
        val cache = com.torrelia.miaoji.http.CacheStore::class.java.getDeclaredField("mValues").apply { isAccessible = true }
        assertNull((cache.get(com.torrelia.miaoji.http.CacheStore.getInstance()) as Map<*, *>)["token"])
        assertEquals(View.VISIBLE, me(home, R.id.tv_mine_go_login).visibility)
        val login = AppRun.follow(again)
        assertEquals(LoginActivity::class.java, login.javaClass)
        assertTrue(URL(AppRun.server.baseUrl() + "user/token/info?token=$token").readText().contains("1001"))
        // A known user signing in again by SMS goes straight home.
        assertEquals(HomeActivity::class.java, smsLogin(login, "13800000006").javaClass)
    }

    @Test
    fun settingsLogOffDeletesAccount() {
        val phone = "13800000007"
        val home = AppRun.login(phone)
        val settings = openSettings(home)
        settings.click(R.id.sb_setting_account_write_off)
        val logOff = AppRun.follow(settings)
        assertEquals(LogOffActivity::class.java, logOff.javaClass)
        assertEquals(phone, logOff.findViewById<TextView>(R.id.tv_log_off_account).text.toString())
        logOff.click(R.id.btn_log_off_commit)
        assertEquals(logOff.str(R.string.log_off_success), toast())
        assertNull(PrefsStore.getString("userToken"))
        assertEquals(View.VISIBLE, me(home, R.id.tv_mine_go_login).visibility)
        assertEquals(HomeActivity::class.java, AppRun.follow(logOff).javaClass)
        // The account is gone: the same phone signs up as a new user.
        assertEquals(CompleteInfoActivity::class.java, smsLogin(openLogin(home), phone).javaClass)
    }

    @Test
    fun loginErrorsKeepTheScreen() {
        val login = openLogin()
        // The server refuses the number: the countdown stays usable.
        login.type(R.id.et_login_phone, "23800000000")
        login.click(R.id.cv_login_countdown)
        assertEquals("手机号格式错误", toast())
        assertTrue(login.findViewById<View>(R.id.cv_login_countdown).isEnabled)
        // A wrong code: the server's reason, no token, no next screen.
        login.type(R.id.et_login_phone, "13800000008")
        login.click(R.id.cv_login_countdown)
        login.type(R.id.et_login_code, if (AppRun.server.smsCode("13800000008") == "000000") "111111" else "000000")
        login.click(R.id.ck_login_agreement)
        login.click(R.id.btn_login)
        assertEquals("验证码错误", toast())
        assertNull(PrefsStore.getString("userToken"))
        // Password login: phone, password length, agreement in that order, then the server's answer.
        login.click(R.id.iv_login_pwd)
        val pwd = AppRun.follow(login)
        pwd.click(R.id.btn_login_pwd)
        assertEquals(pwd.str(R.string.common_phone_input_error), toast())
        pwd.type(R.id.et_login_pwd_phone, "13900000001")
        pwd.type(R.id.et_login_pwd_password, "12345")
        pwd.click(R.id.btn_login_pwd)
        assertEquals(pwd.str(R.string.common_password_input_fail), toast())
        pwd.type(R.id.et_login_pwd_password, "000000")
        pwd.click(R.id.btn_login_pwd)
        assertEquals(pwd.str(R.string.login_agreement_hint), toast())
        pwd.click(R.id.iv_login_pwd_wechat)
        assertEquals(pwd.str(R.string.login_agreement_hint), toast())
        pwd.click(R.id.ck_login_pwd_agreement)
        pwd.click(R.id.btn_login_pwd)
        assertEquals("账号或密码错误", toast())
        assertNull(PrefsStore.getString("userToken"))
        // Reset: checks, then an unknown number is refused and nothing is handed back.
        pwd.type(R.id.et_login_pwd_phone, "13800000009")
        pwd.click(R.id.tv_login_pwd_retrieve)
        forResult(pwd) { r ->
            r.click(R.id.btn_retrieve_pwd_commit)
            assertEquals(r.str(R.string.common_code_error_hint), toast())
            r.type(R.id.et_retrieve_pwd_code, "123456")
            r.click(R.id.btn_retrieve_pwd_commit)
            assertEquals(r.str(R.string.common_password_input_fail), toast())
            r.type(R.id.et_retrieve_pwd_password, "123456")
            r.click(R.id.btn_retrieve_pwd_commit)
            assertEquals("该手机号未注册", toast())
            assertFalse(r.isFinishing)
        }
        assertEquals("000000", pwd.findViewById<EditText>(R.id.et_login_pwd_password).text.toString())
        // Quick login goes back to the SMS screen.
        pwd.click(R.id.tv_login_pwd_phone_quick)
        assertTrue(pwd.isFinishing)
    }

    @Test
    fun bindPhoneRulesAndSkippingCompleteInfo() {
        val login = openLogin()
        login.click(R.id.ck_login_agreement)
        (login as PlatformAuth.Listener).onAuthSuccess(Platform.WECHAT, PlatformAuth.AuthResult("wx-i8-b", "u-i8-b", "at", ""))
        AppRun.settle()
        AppRun.advance(500)
        val bind = AppRun.follow(login)
        assertEquals(BindPhoneActivity::class.java, bind.javaClass)
        bind.onBackPressed()
        assertFalse(bind.isFinishing)
        bind.click(R.id.btn_bind_phone_complete)
        assertEquals(bind.str(R.string.common_phone_input_error), toast())
        // A phone that belongs to another account is refused.
        bind.type(R.id.et_bind_phone_phone, "13900000002")
        bind.click(R.id.cv_bind_phone_countdown)
        bind.click(R.id.btn_bind_phone_complete)
        assertEquals(bind.str(R.string.common_code_error_hint), toast())
        bind.type(R.id.et_bind_phone_code, AppRun.server.smsCode("13900000002"))
        bind.click(R.id.btn_bind_phone_complete)
        assertEquals("该手机号已绑定其他账号", toast())
        assertFalse(bind.isFinishing)
        // A new SMS user may skip completing the profile, and is asked again next time.
        PrefsStore.remove("userToken")
        LoginNavigator.start(bind, true)
        val info = smsLogin(AppRun.follow(bind), "13800000010")
        info.click(R.id.tv_complete_info_skip)
        val home = AppRun.follow(info)
        assertEquals(HomeActivity::class.java, home.javaClass)
        PrefsStore.remove("userToken")
        assertEquals(CompleteInfoActivity::class.java, smsLogin(openLogin(home), "13800000010").javaClass)
    }
}
