/*
 * Runs the login and account flows from the app's start up to the home screen, driving real
 * screens under Robolectric and checking them against the server's answers and the saved token.
 * The helpers build each step: me switches home to the me tab and looks up its views, openLogin
 * goes there through settings, smsLogin and submit carry a phone through the SMS screen, and
 * weChat plays WeChat's side of an authorisation. installWeChat must run before weChat, otherwise
 * the WeChat button only reports that WeChat is missing. Login state is shared through
 * PrefsStore's "userToken": tests read it to check a login and remove it to act logged out without
 * going through the UI. Avatar tests put a real JPEG on disk and then compare it with what the
 * server serves back.
 */
package com.torrelia.miaoji.login

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import app.mine.MineFragment
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.torrelia.miaoji.AppRun
import com.torrelia.miaoji.AppRun.click
import com.torrelia.miaoji.AppRun.result
import com.torrelia.miaoji.AppRun.row
import com.torrelia.miaoji.AppRun.tap
import com.torrelia.miaoji.AppRun.toast
import com.torrelia.miaoji.R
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

/** Login and account, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.str(id: Int) = getString(id)
    /**
     * The application is read from RuntimeEnvironment on each access, not kept in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The me tab's view [id] of [home]. */
    private fun me(home: Activity, id: Int): View {
        // Switches the pager without animation, and settles so the me fragment is attached and
        // laid out before its views are looked up.
        home.findViewById<ViewPager>(R.id.vp_home_pager).setCurrentItem(2, false)
        AppRun.settle()
        // Takes the first MineFragment in the activity's fragment manager; requireView throws if
        // its view was not created.
        val mine = (home as FragmentActivity).supportFragmentManager.fragments.first { it is MineFragment }
        return mine.requireView().findViewById(id)
    }

    /** Home's me tab → settings (needs login) → LoginActivity. */
    private fun openLogin(home: Activity = AppRun.launch()): Activity {
        // While logged out, the settings button leads to login, so this click ends on
        // LoginActivity.
        me(home, R.id.iv_mine_setting).performClick()
        return AppRun.follow(home)
    }

    /** WeChat, a stand-in app installed on the device with WeChat's certificate, so that the SDK sends it requests. */
    private fun installWeChat() {
        // Reads the SDK's private static WX_APP_SIGNATURE by reflection; isAccessible is set
        // before get(null) can read it.
        val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        // Registers the package com.tencent.mm with that signature in the shadow package manager,
        // so the SDK finds WeChat installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"; signatures = arrayOf(Signature(certificate.apply { isAccessible = true }.get(null) as String)) })
    }

    /**
     * Taps [login]'s WeChat button; WeChat answers the request the SDK sent it as WeChat does, through the app's
     * WXEntryActivity with the SDK's message extras: [code] and, on success, an authorisation code. Returns the screen reached.
     */
    private fun weChat(login: Activity, code: Int = BaseResp.ErrCode.ERR_OK, authCode: String = ""): Activity {
        click(login, R.id.iv_login_wechat)
        // The SDK's request leaves as an intent to the com.tencent.mm package; checking the next
        // started intent confirms it was sent there.
        assertEquals("com.tencent.mm", AppRun.next()!!.component!!.packageName)
        // The answer carries the given error code, the authorisation code and the app's package
        // name as its state.
        val resp = SendAuth.Resp().apply { errCode = code; this.code = authCode; state = login.packageName }
        // The message is sent from a context of the com.tencent.mm package, so it comes from
        // WeChat's package and goes to the app.
        MMessageActV2.send(app.createPackageContext("com.tencent.mm", 0), MMessageActV2.Args().apply {
            targetPkgName = login.packageName
            content = "weixin://sendresp"
            // The bundle holds the response's own fields plus the SDK's token key.
            bundle = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        // The screen that received the answer is already finishing once it has handled it; what
        // follows it is read from login after 500 ms.
        assertTrue(AppRun.open()!!.isFinishing)
        AppRun.advance(500)
        return AppRun.follow(login)
    }

    /** SMS login of a fresh [phone] up to the screen it leads to. */
    private fun smsLogin(login: Activity, phone: String): Activity {
        // Same order as a user: phone, request a code, type the code the server issued, tick the
        // agreement, submit.
        login.type(R.id.et_login_phone, phone)
        click(login, R.id.cv_login_countdown)
        login.type(R.id.et_login_code, AppRun.server.smsCode(phone))
        click(login, R.id.ck_login_agreement)
        return submit(login, R.id.btn_login)
    }

    /** Taps the login button [id] of [screen]: the next screen opens 500 ms after the server's answer. Returns it. */
    private fun submit(screen: Activity, id: Int): Activity {
        // opens = false because the tap itself starts nothing; the server answers first.
        tap(screen.findViewById(id), opens = false)
        AppRun.advance(500)
        return AppRun.follow(screen)
    }

    /** A small JPEG on disk, in a folder whose path has no dot. */
    private fun jpeg(dir: File = java.nio.file.Files.createTempDirectory("img").toFile()): File =
        File(dir, "p1.jpg").apply {
            // mkdirs is needed when a caller passes a folder that may not exist yet, such as a
            // media path.
            parentFile!!.mkdirs()
            // An 8×8 bitmap compressed to JPEG at quality 90 gives a small, valid image file.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }

    /** The avatar the server holds for the logged-in user, fetched from its URL. */
    private fun serverAvatarBytes(): Int {
        // The user's info is fetched straight over HTTP with the saved token, outside the app.
        val info = URL(AppRun.server.baseUrl() + "user/token/info?token=" + PrefsStore.getString("userToken")).readText()
        val url = com.google.gson.JsonParser.parseString(info).asJsonObject["data"].asJsonObject["avatar"].asString
        // The avatar URL must lie under the server's oss path; the URL itself is the failure
        // message.
        assertTrue(url, url.startsWith(AppRun.server.baseUrl() + "oss/miaoji.oss/"))
        // Returns the byte count so callers can compare it with the file that was picked.
        return URL(url).readBytes().size
    }

    /** Home (logged in) → me tab → settings. */
    private fun openSettings(home: Activity): Activity {
        me(home, R.id.iv_mine_setting).performClick()
        // Logged in, the settings button opens SettingActivity itself rather than login, which is
        // asserted here.
        return AppRun.follow(home).also { assertEquals(SettingActivity::class.java, it.javaClass) }
    }

    @Test
    fun smsLoginNewUserCompletesInfoThenHomeShowsUser() {
        val phone = "13800000001"
        val login = openLogin()
        assertEquals(LoginActivity::class.java, login.javaClass)
        // Checks in order: phone, code length, agreement.
        click(login, R.id.btn_login)
        assertEquals(login.str(R.string.common_phone_input_error), toast())
        login.type(R.id.et_login_phone, phone)
        // A three-digit code fails the length check even before a code has been requested.
        login.type(R.id.et_login_code, "123")
        click(login, R.id.btn_login)
        assertEquals(login.str(R.string.common_code_error_hint), toast())
        click(login, R.id.cv_login_countdown)
        assertEquals(login.str(R.string.common_code_send_hint), toast())
        // Once a code has been sent, the countdown button is disabled.
        assertFalse(login.findViewById<View>(R.id.cv_login_countdown).isEnabled)
        login.type(R.id.et_login_code, AppRun.server.smsCode(phone))
        click(login, R.id.btn_login)
        assertEquals(login.str(R.string.login_agreement_hint), toast())
        click(login, R.id.ck_login_agreement)
        val info = submit(login, R.id.btn_login)
        // The token is saved as soon as the server accepts the code, before the profile is
        // completed.
        assertFalse(PrefsStore.getString("userToken").isNullOrEmpty())
        assertEquals(CompleteInfoActivity::class.java, info.javaClass)
        info.type(R.id.et_complete_info_name, "小明")
        val home = click(info, R.id.iv_complete_info_end)!!
        assertEquals(HomeActivity::class.java, home.javaClass)
        assertEquals("小明", (me(home, R.id.tv_mine_name) as TextView).text.toString())
        // A logged-in user's me tab does not show the login prompt.
        assertTrue(me(home, R.id.tv_mine_go_login).visibility != View.VISIBLE)
    }

    @Test
    fun passwordResetHandsBackPhoneAndPasswordThenPasswordLogin() {
        val phone = "13800000002"
        val home = AppRun.login(phone)
        // Removing the token logs out without the UI; the account stays on the server for the
        // password login below.
        PrefsStore.remove("userToken")
        val sms = openLogin(home)
        val pwd = click(sms, R.id.iv_login_pwd)!!
        assertEquals(LoginPwdActivity::class.java, pwd.javaClass)
        pwd.type(R.id.et_login_pwd_phone, phone)
        val r = click(pwd, R.id.tv_login_pwd_retrieve)!!
        assertEquals(RetrievePwdActivity::class.java, r.javaClass)
        // The phone typed on the password screen is handed on to the reset screen.
        assertEquals(phone, r.findViewById<EditText>(R.id.et_retrieve_pwd_phone).text.toString())
        click(r, R.id.cv_retrieve_pwd_countdown)
        assertEquals(r.str(R.string.common_code_send_hint), toast())
        r.type(R.id.et_retrieve_pwd_code, AppRun.server.smsCode(phone))
        r.type(R.id.et_retrieve_pwd_password, "654321")
        click(r, R.id.btn_retrieve_pwd_commit)
        assertEquals(r.str(R.string.retrieve_pwd_success), toast())
        assertTrue(r.isFinishing)
        // Delivers the reset screen's result to the password screen, which fills in the new
        // password from it.
        result(pwd, r)
        assertEquals("654321", pwd.findViewById<EditText>(R.id.et_login_pwd_password).text.toString())
        click(pwd, R.id.ck_login_pwd_agreement)
        assertEquals(HomeActivity::class.java, submit(pwd, R.id.btn_login_pwd).javaClass)
        assertFalse(PrefsStore.getString("userToken").isNullOrEmpty())
    }

    @Test
    fun weChatLoginWithoutAppToastsAndNewAccountBindsPhone() {
        val login = openLogin()
        click(login, R.id.ck_login_agreement)
        // WeChat's package is not installed yet, so the tap only shows a toast.
        click(login, R.id.iv_login_wechat)
        assertEquals("第三方登录出错：未安装微信", toast())
        // With WeChat: a cancelled answer leaves the screen as it was; a new account binds a phone, then goes home.
        installWeChat()
        // A cancelled answer leaves login as the current screen, still open.
        assertTrue(weChat(login, BaseResp.ErrCode.ERR_USER_CANCEL) === login && !login.isFinishing)
        // An authorisation code the server has not seen makes a new account, which must bind a
        // phone.
        val bind = weChat(login, authCode = "wx-code-a")
        assertEquals(BindPhoneActivity::class.java, bind.javaClass)
        val phone = "13800000003"
        bind.type(R.id.et_bind_phone_phone, phone)
        click(bind, R.id.cv_bind_phone_countdown)
        bind.type(R.id.et_bind_phone_code, AppRun.server.smsCode(phone))
        val home = click(bind, R.id.btn_bind_phone_complete)!!
        assertEquals(HomeActivity::class.java, home.javaClass)
        // The same WeChat account now has a phone: straight home.
        PrefsStore.remove("userToken")
        val again = openLogin(home)
        click(again, R.id.ck_login_agreement)
        // The same authorisation code now maps to an account with a phone, so it goes straight
        // home.
        assertEquals(HomeActivity::class.java, weChat(again, authCode = "wx-code-a").javaClass)
    }

    @Test
    fun completeInfoWithAlbumAvatarUploadsAndSaves() {
        // Reading the media store's images needs READ_MEDIA_IMAGES granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Inserts an image row; the provider chooses the file path, read back from the DATA column
        // below.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "p1.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        })!!
        val picked = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); File(it.getString(0)) }
        // The JPEG is written in the same folder and then renamed onto the path the row points to.
        jpeg(picked.parentFile!!).renameTo(picked)
        // The row's SIZE is set to the real file length after the file exists.
        app.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.SIZE, picked.length()) }, null, null)
        val info = smsLogin(openLogin(), "13800000004")
        assertEquals(CompleteInfoActivity::class.java, info.javaClass)
        // An empty nickname is refused.
        click(info, R.id.iv_complete_info_end)
        assertEquals(info.str(R.string.common_name_input_error), toast())
        val select = click(info, R.id.tv_complete_info_album)!!
        assertEquals(ImageSelectActivity::class.java, select.javaClass)
        tap(row(select, R.id.rv_image_select_list, 0))
        result(info, select)
        info.type(R.id.et_complete_info_name, "相册用户")
        info.findViewById<View>(R.id.iv_complete_info_end).performClick()
        // settle runs until the complete-info screen finishes, covering the upload and save.
        AppRun.settle { info.isFinishing }
        assertEquals(HomeActivity::class.java, AppRun.follow(info).javaClass)
        // The avatar the server serves back has exactly as many bytes as the picked file.
        assertEquals(picked.length().toInt(), serverAvatarBytes())
    }

    @Test
    fun completeInfoWithCameraPhoto() {
        AppRun.storage()
        val info = smsLogin(openLogin(), "13800000005")
        // First tap: the reason, then the system asks for the permissions.
        click(info, R.id.tv_complete_info_cream)
        // The first tap shows a reason dialog; confirming it makes the screen ask the system for
        // its permissions.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ui_confirm).performClick()
        val asked = shadowOf(info).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.CAMERA))
        // Grants every permission that was asked for, not only CAMERA.
        shadowOf(app).grantPermissions(*asked)
        AppRun.next() // the system's permission screen
        // Once granted, a tap opens the camera screen; with no camera app it closes and says so.
        val none = click(info, R.id.tv_complete_info_cream)!!
        result(info, none)
        assertEquals(info.str(R.string.camera_launch_fail), toast())
        // With one, it hands the system camera a file to write, and the photo it wrote becomes the avatar.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Shoot" } })
        val cam = click(info, R.id.tv_complete_info_cream) as CameraActivity
        val shoot = shadowOf(cam).nextStartedActivityForResult.also { AppRun.next() }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.action)
        // The camera screen passes the file for the photo in its own intent under KEY_FILE; the
        // JPEG is written there as the camera app would.
        val photo = cam.intent.getSerializableExtra(CameraActivity.KEY_FILE) as File
        jpeg(photo.parentFile!!).renameTo(photo)
        // Delivers RESULT_OK for the capture, after which the camera screen finishes and hands the
        // file to complete info.
        shadowOf(cam).receiveResult(shoot.intent, Activity.RESULT_OK, null)
        assertTrue(cam.isFinishing)
        result(info, cam)
        AppRun.advance(1000)
        info.type(R.id.et_complete_info_name, "相机用户")
        info.findViewById<View>(R.id.iv_complete_info_end).performClick()
        AppRun.settle { info.isFinishing }
        assertEquals(HomeActivity::class.java, AppRun.follow(info).javaClass)
        // Only a non-empty avatar is checked here, not its exact size.
        assertTrue(serverAvatarBytes() > 0)
    }

    @Test
    fun agreementAndPrivacyLinksOpenServerPages() {
        val login = openLogin()
        fun open(from: Activity, text: Int, index: Int): String {
            val view = from.findViewById<TextView>(text)
            // Spans are sorted by where they start in the text, so index 0 is the first link and 1
            // the second.
            val spans = (view.text as Spanned).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java).sortedBy { t.getSpanStart(it) } }
            // updateDrawState paints the TextPaint with the link's style; its color must be
            // common_blue_color.
            assertEquals(from.getColor(R.color.common_blue_color), android.text.TextPaint().also { spans[index].updateDrawState(it) }.color)
            spans[index].onClick(view)
            val browser = AppRun.follow(from)
            assertEquals(BrowserActivity::class.java, browser.javaClass)
            // The browser's WebView records the last URL it loaded, which must be the server page.
            return shadowOf(browser.findViewById<WebView>(R.id.wv_browser_view)).lastLoadedUrl
        }
        val base = AppRun.server.baseUrl()
        assertEquals(base + "html/agreement", open(login, R.id.tv_login_agreement, 0))
        assertEquals(base + "html/privacy", open(login, R.id.tv_login_agreement, 1))
        val pwd = click(login, R.id.iv_login_pwd)!!
        assertEquals(base + "html/agreement", open(pwd, R.id.tv_login_pwd_agreement, 0))
        assertEquals(base + "html/privacy", open(pwd, R.id.tv_login_pwd_agreement, 1))
        // The privacy page is also fetched directly and must be an HTML page with a heading.
        assertTrue(URL(base + "html/privacy").readText().contains("<h2>"))
    }

    @Test
    fun settingsModifyInfoThenLogout() {
        val home = AppRun.login("13800000006", "改名前")
        val settings = openSettings(home)
        val modify = click(settings, R.id.sb_setting_account)!!
        assertEquals(ModifyInfoActivity::class.java, modify.javaClass)
        assertEquals("改名前", modify.findViewById<EditText>(R.id.et_modify_info_name).text.toString())
        modify.type(R.id.et_modify_info_name, "改名后")
        click(modify, R.id.btn_modify_info_save)
        assertTrue(modify.isFinishing)
        // Saving closes both the edit screen and settings, back to home with the new name.
        assertTrue(settings.isFinishing)
        assertEquals("改名后", (me(home, R.id.tv_mine_name) as TextView).text.toString())

        val again = openSettings(home)
        // The token is kept before logging out so the server's answer for it can be checked
        // afterwards.
        val token = PrefsStore.getString("userToken")
        val login = click(again, R.id.sb_setting_exit)!!
        // Exit clears the saved token and opens login at once.
        assertNull(PrefsStore.getString("userToken"))
        assertEquals(View.VISIBLE, me(home, R.id.tv_mine_go_login).visibility)
        assertEquals(LoginActivity::class.java, login.javaClass)
        // The old token, sent to the server after logout, gets an answer that contains 1001.
        assertTrue(URL(AppRun.server.baseUrl() + "user/token/info?token=$token").readText().contains("1001"))
        // A known user signing in again by SMS goes straight home.
        assertEquals(HomeActivity::class.java, smsLogin(login, "13800000006").javaClass)
    }

    @Test
    fun settingsLogOffDeletesAccount() {
        val phone = "13800000007"
        val home = AppRun.login(phone)
        val settings = openSettings(home)
        val logOff = click(settings, R.id.sb_setting_account_write_off)!!
        assertEquals(LogOffActivity::class.java, logOff.javaClass)
        assertEquals(phone, logOff.findViewById<TextView>(R.id.tv_log_off_account).text.toString())
        // Confirming the log-off returns home with a success toast and no saved token.
        assertEquals(HomeActivity::class.java, click(logOff, R.id.btn_log_off_commit)!!.javaClass)
        assertEquals(logOff.str(R.string.log_off_success), toast())
        assertNull(PrefsStore.getString("userToken"))
        assertEquals(View.VISIBLE, me(home, R.id.tv_mine_go_login).visibility)
        // The account is gone: the same phone signs up as a new user.
        assertEquals(CompleteInfoActivity::class.java, smsLogin(openLogin(home), phone).javaClass)
    }

    @Test
    fun loginErrorsKeepTheScreen() {
        val login = openLogin()
        // A wrong code: the server's reason, no token, no next screen.
        login.type(R.id.et_login_phone, "13800000008")
        click(login, R.id.cv_login_countdown)
        // The typed code never matches the real one: if the server issued 000000 the test types
        // 111111, otherwise 000000.
        login.type(R.id.et_login_code, if (AppRun.server.smsCode("13800000008") == "000000") "111111" else "000000")
        click(login, R.id.ck_login_agreement)
        click(login, R.id.btn_login)
        assertEquals("验证码错误", toast())
        assertNull(PrefsStore.getString("userToken"))
        // Password login: phone, password length, agreement in that order, then the server's answer.
        val pwd = click(login, R.id.iv_login_pwd)!!
        click(pwd, R.id.btn_login_pwd)
        assertEquals(pwd.str(R.string.common_phone_input_error), toast())
        pwd.type(R.id.et_login_pwd_phone, "13900000001")
        // 12345 has five characters, too short for a password, so the length check fails.
        pwd.type(R.id.et_login_pwd_password, "12345")
        click(pwd, R.id.btn_login_pwd)
        assertEquals(pwd.str(R.string.common_password_input_fail), toast())
        pwd.type(R.id.et_login_pwd_password, "000000")
        click(pwd, R.id.btn_login_pwd)
        assertEquals(pwd.str(R.string.login_agreement_hint), toast())
        // The WeChat button on the password screen checks the agreement too, before anything else.
        click(pwd, R.id.iv_login_pwd_wechat)
        assertEquals(pwd.str(R.string.login_agreement_hint), toast())
        click(pwd, R.id.ck_login_pwd_agreement)
        click(pwd, R.id.btn_login_pwd)
        // With every check passed, the server's refusal for an unknown account is shown and no
        // token is saved.
        assertEquals("账号或密码错误", toast())
        assertNull(PrefsStore.getString("userToken"))
        // Reset: checks, then an unknown number is refused and nothing is handed back.
        pwd.type(R.id.et_login_pwd_phone, "13800000009")
        val r = click(pwd, R.id.tv_login_pwd_retrieve)!!
        // The reset screen checks the code first (empty here), then the password, then asks the
        // server.
        click(r, R.id.btn_retrieve_pwd_commit)
        assertEquals(r.str(R.string.common_code_error_hint), toast())
        r.type(R.id.et_retrieve_pwd_code, "123456")
        click(r, R.id.btn_retrieve_pwd_commit)
        assertEquals(r.str(R.string.common_password_input_fail), toast())
        r.type(R.id.et_retrieve_pwd_password, "123456")
        click(r, R.id.btn_retrieve_pwd_commit)
        assertEquals("该手机号未注册", toast())
        assertFalse(r.isFinishing)
        // The failed reset hands nothing back: the password field keeps 000000.
        result(pwd, r)
        assertEquals("000000", pwd.findViewById<EditText>(R.id.et_login_pwd_password).text.toString())
        // Quick login goes back to the SMS screen.
        click(pwd, R.id.tv_login_pwd_phone_quick)
        assertTrue(pwd.isFinishing)
    }

    @Test
    fun bindPhoneRulesAndSkippingCompleteInfo() {
        val login = openLogin()
        click(login, R.id.ck_login_agreement)
        installWeChat()
        val bind = weChat(login, authCode = "wx-code-b")
        assertEquals(BindPhoneActivity::class.java, bind.javaClass)
        // Back does not close the bind screen; the phone must be bound first.
        bind.onBackPressed()
        assertFalse(bind.isFinishing)
        click(bind, R.id.btn_bind_phone_complete)
        assertEquals(bind.str(R.string.common_phone_input_error), toast())
        // A phone that belongs to another account is refused.
        bind.type(R.id.et_bind_phone_phone, "13900000002")
        click(bind, R.id.cv_bind_phone_countdown)
        click(bind, R.id.btn_bind_phone_complete)
        assertEquals(bind.str(R.string.common_code_error_hint), toast())
        bind.type(R.id.et_bind_phone_code, AppRun.server.smsCode("13900000002"))
        click(bind, R.id.btn_bind_phone_complete)
        // The code is right but the phone belongs to another account, so the server refuses it and
        // the screen stays.
        assertEquals("该手机号已绑定其他账号", toast())
        assertFalse(bind.isFinishing)
        // A new SMS user may skip completing the profile, and is asked again next time.
        PrefsStore.remove("userToken")
        // Starts login from the bind screen, whose token was removed above.
        LoginNavigator.start(bind, true)
        val info = smsLogin(AppRun.follow(bind), "13800000010")
        val home = click(info, R.id.tv_complete_info_skip)!!
        assertEquals(HomeActivity::class.java, home.javaClass)
        PrefsStore.remove("userToken")
        // Skipping left the profile incomplete, so the next SMS login leads to complete info
        // again.
        assertEquals(CompleteInfoActivity::class.java, smsLogin(openLogin(home), "13800000010").javaClass)
    }
}
