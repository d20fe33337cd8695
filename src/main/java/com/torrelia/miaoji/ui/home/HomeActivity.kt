/*
 * 主界面 hosts three fragments in a ViewPager, driven by a RecyclerView tab bar. initView builds the
 * tabs and initData builds the pages; both use the same positions 0–2, and the hard-coded index
 * checks below rely on that order. initData then replays the launch intent to pick the first page,
 * subscribes to two event bus channels, caches splash ad data and checks for an app update. The
 * update dialog either installs an APK already in Downloads that passes size, package and
 * signature checks, or hands the download to ApkDownloader. Back press backgrounds the task and
 * finishes every managed activity 300 ms later.
 */
package com.torrelia.miaoji.ui.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.zenvitec.home.ZenviTecFragment
import app.mine.MineFragment
import app.galbenia.GalbeNiaFragment
import app.common.adapter.NavigationAdapter as TabAdapter
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.login.SplashAdApi
import com.torrelia.miaoji.http.api.me.AppVersionApi
import com.torrelia.miaoji.http.model.HttpData
import app.common.util.JsonHelper
import app.common.base.BaseDialog
import app.common.base.FragmentAdapter
import app.common.ui.ThemeConfig
import com.torrelia.miaoji.http.HttpClient
import androidx.core.content.ContextCompat
import com.torrelia.miaoji.aop.Permissions
import okhttp3.Call
import com.torrelia.miaoji.http.HttpCallback
import app.common.base.BaseActivity
import app.common.base.BaseFragment
import app.common.manager.AppManager
import app.ApkDownloader
import app.AppConfig
import app.util.DebounceUtil
import com.torrelia.miaoji.store.PrefsStore
import app.task.ApkInfo
import app.util.PermissionUtils
import java.io.File

/**
 * 主界面
 */
class HomeActivity : BaseActivity(), TabAdapter.OnTabSelectedListener {

    private val pagerView: ViewPager? by lazy { findViewById(R.id.vp_home_pager) }
    private val navigationView: RecyclerView? by lazy { findViewById(R.id.rv_home_navigation) }

    private var tabAdapter: TabAdapter? = null
    private var fragmentAdapter: FragmentAdapter<BaseFragment<*>>? = null

    companion object {
        /**
         * LOGIN_REFRESH names the event bus channel posted on every intent, FRAGMENT_INDEX is the
         * saved-state key for the pager page, and FRAGMENT_CLASS is the intent extra naming the
         * page to open.
         */
        const val LOGIN_REFRESH = "loginRefresh"
        const val FRAGMENT_INDEX = "fragmentIndex"
        const val FRAGMENT_CLASS = "fragmentClass"

        /** Installs an update package already downloaded (HomeFileTask). */
        @JvmStatic
        fun startInstallIntent(activity: HomeActivity, apkFile: File, apkInfo: ApkInfo) {
            // The install still goes through installApk's permission step before any installer is
            // launched.
            activity.installApk(apkFile)
        }

        fun start(context: Context) {
            startWithFragment(context)
        }

        /**
         * The default class is ZenviTecFragment, which sits at adapter index 0, so a plain start
         * opens the first page.
         */
        fun startWithFragment(
            context: Context,
            fragmentClass: Class<out BaseFragment<*>>? = ZenviTecFragment::class.java,
        ) {
            val intent = Intent(context, HomeActivity::class.java)
            // A Class is Serializable, so it travels as a Serializable extra and is read back with
            // getSerializable in onNewIntent.
            intent.putExtra(FRAGMENT_CLASS, fragmentClass)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.home_activity

    override fun initView() {
        // Tab order must match the fragment order in initData, because a tab position is used
        // directly as the pager index.
        tabAdapter = TabAdapter(this).apply {
            addItem(TabAdapter.TabItem(getString(R.string.home_nav_index),
                ContextCompat.getDrawable(this@HomeActivity, R.drawable.home_clever_plan_selector)))
            addItem(TabAdapter.TabItem(getString(R.string.home_nav_sentence_res),
                ContextCompat.getDrawable(this@HomeActivity, R.drawable.home_sentence_res_selector)))
            addItem(TabAdapter.TabItem(getString(R.string.home_nav_me),
                ContextCompat.getDrawable(this@HomeActivity, R.drawable.home_me_selector)))
            setOnTabSelectedListener(this@HomeActivity)
        }

        navigationView?.adapter = tabAdapter
    }

    override fun initData() {
        // Page order is 0 ZenviTec, 1 GalbeNia, 2 Mine, matching the tabs and the indices used by
        // the cp events.
        fragmentAdapter = FragmentAdapter<BaseFragment<*>>(this).apply {
            addFragment(ZenviTecFragment.newInstance())
            addFragment(GalbeNiaFragment.newInstance())
            addFragment(MineFragment.newInstance())
        }
        pagerView?.adapter = fragmentAdapter

        // This is called by hand so the launch intent picks the first page and LOGIN_REFRESH fires
        // once. It must follow the adapter setup, because onNewIntent does nothing to the page
        // while fragmentAdapter is null.
        onNewIntent(intent)

        // 监听临时跳转
        LiveEventBus.get<Int>("cpRefresh").observe(this) { onCpRefreshEvent(it) }
        LiveEventBus.get<Int>("cpToResource").observe(this) { onCpToResourceEvent(it) }

        loadSplashAd()
        checkAppVersion()
    }

    private fun loadSplashAd() {
        HttpClient.get(this)
            .api(SplashAdApi())
            .request(object : HttpCallback<HttpData<ArrayList<SplashAdApi.Bean>>>(this) {
                override fun onSucceed(data: HttpData<ArrayList<SplashAdApi.Bean>>?) {
                    val ads = data?.data
                    // Only a non-empty list is written, so an empty or null response keeps
                    // whatever ad JSON was stored before.
                    if (ads != null && ads.size > 0) {
                        PrefsStore.put("splashAdData", JsonHelper.getSingletonGson().toJson(ads))
                    }
                }

                override fun onStart(call: Call?) {}

                override fun onEnd(call: Call?) {}
            })
    }

    private fun checkAppVersion() {
        HttpClient.get(this)
            .api(AppVersionApi())
            .request(object : HttpCallback<HttpData<AppVersionApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<AppVersionApi.Bean>?) {
                    // Missing data ends the check silently, with no dialog.
                    val bean = data?.data ?: return
                    // The dialog appears only when the server marks the version as not latest and
                    // also supplies a download URL.
                    if (!bean.isLatest && !TextUtils.isEmpty(bean.downloadUrl)) {
                        showUpdateDialog(bean)
                    }
                }

                // These overrides have empty bodies and do not call super, so a failed or running
                // version check shows nothing.
                override fun onFail(e: Exception?) {}

                override fun onStart(call: Call?) {}

                override fun onEnd(call: Call?) {}
            })
    }

    private fun showUpdateDialog(bean: AppVersionApi.Bean) {
        val builder = BaseDialog.BaseDialogBuilder<BaseDialog.BaseDialogBuilder<*>>(this)
        builder.setContentView(R.layout.update_dialog)
        builder.setBackground(ThemeConfig.dialogBackground())
        builder.setOnClickListener(R.id.tv_update_update, object : BaseDialog.OnClickListener<View> {
            override fun onClick(dialog: BaseDialog?, view: View) {
                dialog?.dismiss()
                // The dots are stripped from the version, so an app name "Foo" and version "1.2.3"
                // give "Foo123.apk".
                val apkName = "${builder.getString(R.string.app_name)}${bean.versionName.replace(Regex("\\."), "")}.apk"
                val apkDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val apkFile = File(apkDir, apkName)
                // A file in Downloads is reused only if it is at least the reported size and is
                // signed like this app; otherwise it is downloaded again.
                if (apkFile.exists() && bean.fileSize <= apkFile.length() && isOwnSignedArchive(apkFile)) {
                    installApk(apkFile)
                } else {
                    val downloader = ApkDownloader(this@HomeActivity)
                    downloader.download(bean.downloadUrl, apkName)
                    toast("已启动后台下载")
                }
            }
        })
        builder.setOnClickListener(R.id.tv_update_close, object : BaseDialog.OnClickListener<View> {
            override fun onClick(dialog: BaseDialog?, view: View) {
                dialog?.dismiss()
            }
        })
        builder.show()
    }

    /**
     * GET_SIGNATURES is deprecated, which is what the suppression covers.
     */
    @Suppress("DEPRECATION")
    private fun isOwnSignedArchive(apkFile: File): Boolean {
        return try {
            val archive = packageManager.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNATURES)
                ?: return false
            // An archive for a different package is rejected before its signatures are read.
            if (archive.packageName != packageName) return false
            val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val archiveSignatures = archive.signatures ?: return false
            val installedSignatures = installed.signatures ?: return false
            // The sets are compared so order does not matter. Empty archive signatures are
            // rejected, since two empty sets would otherwise count as equal. Any exception also
            // yields false.
            archiveSignatures.isNotEmpty() && archiveSignatures.toSet() == installedSignatures.toSet()
        } catch (e: Exception) {
            false
        }
    }

    @Permissions(Manifest.permission.REQUEST_INSTALL_PACKAGES)
    private fun installApk(apkFile: File) {
        // When requestPermissions returns false, nothing is launched in this call, so the user has
        // to tap update again.
        if (!PermissionUtils.requestPermissions(this, Manifest.permission.REQUEST_INSTALL_PACKAGES)) return
        val intent = createInstallIntent(apkFile)
        context.startActivity(intent)
    }

    private fun createInstallIntent(apkFile: File): Intent {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                context,
                AppConfig.getPackageName() + ".provider",
                apkFile
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(apkFile)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK is added unconditionally because the intent is started through context rather
        // than directly on the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
            .navigationBarColor(R.color.white)
    }

    override fun onBackPressed() {
        // When DebounceUtil.isAllowed() returns false, the press only shows the exit hint and the
        // app stays open.
        if (!DebounceUtil.isAllowed()) {
            toast(R.string.home_exit_hint)
            return
        }
        // With false, moveTaskToBack acts only if this activity is the task's root. The 300 ms
        // delay lets the task leave the screen before every activity is finished.
        moveTaskToBack(false)
        postDelayed({ exitApp() }, 300)
    }

    private fun exitApp() {
        AppManager.instance.finishAll()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapters and tab listener are cleared so the views and adapters stop referencing
        // this destroyed activity.
        pagerView?.adapter = null
        navigationView?.adapter = null
        tabAdapter?.setOnTabSelectedListener(null)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        fragmentAdapter?.let {
            // selectFragment ignores -1 and any index outside 0–2, so an unknown class leaves the
            // current page as it is.
            selectFragment(it.indexOf(getSerializable(FRAGMENT_CLASS)))
        }
        // This posts on every new intent, and also on first launch through initData.
        LiveEventBus.get<Int>(LOGIN_REFRESH).post(0)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getInt returns 0 when the key is absent, which falls back to the first page.
        selectFragment(savedInstanceState.getInt(FRAGMENT_INDEX))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pagerView?.let {
            outState.putInt(FRAGMENT_INDEX, it.currentItem)
        }
    }

    override fun onNavigationSelected(position: Int): Boolean {
        // Only positions 0–2 move the pager and return true; any other position returns false and
        // leaves the page unchanged.
        if ((position == 0) || (position == 1) || (position == 2)) {
            pagerView?.currentItem = position
            return true
        }
        return false
    }

    private fun selectFragment(fragmentIndex: Int) {
        if (fragmentIndex == -1) return
        when (fragmentIndex) {
            // Both the pager and the tab highlight are set, because a selection made from code
            // does not come through a tab tap.
            0, 1, 2 -> {
                pagerView?.currentItem = fragmentIndex
                tabAdapter?.selectTab(fragmentIndex)
            }
        }
    }

    private fun onCpRefreshEvent(integer: Int?) {
        // The event payload is ignored; a cpRefresh event only brings the first page forward when
        // another page is showing.
        if (pagerView?.currentItem != 0) {
            selectFragment(0)
        }
    }

    private fun onCpToResourceEvent(integer: Int?) {
        // This jumps to page 1 only when the tab bar has more than one item and page 1 is not
        // already current.
        if (tabAdapter?.itemCount!! > 1 && pagerView?.currentItem != 1) {
            selectFragment(1)
        }
    }
}
