/*
 * Shows the installed version name and, when the user taps the check-version row, fetches the
 * latest version info from the server. If a newer version with a download URL exists, an update
 * dialog is shown. An APK already in the public Downloads folder is installed straight away if it
 * is at least the expected size and has this app's package name. Otherwise a background download
 * is started under the same file name. Installing needs the install-packages permission and an
 * intent whose URI form depends on the Android version.
 */
package com.torrelia.miaoji.ui.home.me.view

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.me.AppVersionApi
import com.torrelia.miaoji.http.model.HttpData

import app.common.ui.AnimStyle
import com.torrelia.miaoji.aop.Permissions
import com.torrelia.miaoji.aop.SingleClick
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import app.ApkDownloader
import app.AppConfig
import app.util.DebounceUtil
import app.util.PermissionUtils
import app.common.base.BaseActivity
import app.common.base.BaseDialog

import java.io.File

class AboutActivity: BaseActivity(){
    /**
     * Looked up lazily on first access, so the layout from getLayoutId must already be set before
     * initData or initView touches them.
     */
    private val versionText: TextView? by lazy { findViewById(R.id.tv_about_version) }
    private val checkVersionLayout: FrameLayout? by lazy { findViewById(R.id.fl_about_check_version) }
    override fun getLayoutId(): Int {
        return R.layout.about_activity
    }
    override fun initData() {
        versionText!!.text = AppConfig.getVersionName()
    }
    override fun initView() {
        setOnClickListener(checkVersionLayout)
    }

    @SingleClick
    override fun onClick(view: View) {
        // Returns early on a rapid repeat tap, in addition to the @SingleClick annotation.
        if (DebounceUtil.isFastClick()) return
        when(view.id) {
            R.id.fl_about_check_version -> HttpClient.get(this).api(AppVersionApi()).request(object: HttpCallback<HttpData<AppVersionApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<AppVersionApi.Bean>?) {
                    data?.getData()?.let { appVersionBean ->
                        if (!appVersionBean.isLatestVersion) {
                            // A newer version that has no download URL shows no dialog and no
                            // toast.
                            if (!TextUtils.isEmpty(appVersionBean.downloadUrl)) {
                                showUpdateDialog(appVersionBean)
                            }
                        } else {
                            toast(R.string.update_no_update)
                        }
                    }
                }
            })
        }
    }
    private fun showUpdateDialog(appVersionBean: AppVersionApi.Bean) {
        val builder = BaseDialog.BaseDialogBuilder<BaseDialog.BaseDialogBuilder<*>>(this)
        builder.setContentView(R.layout.update_dialog)
        builder.setAnimStyle(AnimStyle.DIALOG)
        val updateClickListener = BaseDialog.OnClickListener<View> { dialog, view ->
            dialog?.dismiss()
            // The name is the app name followed by the version name with its dots removed; for
            // example, versionName "1.2.3" ends in "123.apk". The downloader is given this same
            // name, so a later tap finds the finished file and installs it.
            val apkName = builder.getString(R.string.app_name) + Regex("\\.").replace(appVersionBean.versionName, "") + ".apk"
            val apkFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName)
            // Install directly when a complete download is already present
            if (apkFile.exists() && appVersionBean.fileSize <= apkFile.length() && isOwnPackageArchive(apkFile)) {
                installApk(apkFile)
            } else {
                ApkDownloader(this).download(appVersionBean.downloadUrl, apkName)
                toast("已启动后台下载")
            }
        }
        builder.setOnClickListener(R.id.tv_update_update, updateClickListener)
        builder.setOnClickListener(R.id.tv_update_close, BaseDialog.OnClickListener<View> { dialog, view -> dialog?.dismiss() })
        builder.show()
    }
    private fun isOwnPackageArchive(file: File): Boolean {
        // A file the package manager cannot parse, such as an incomplete download, yields null and
        // counts as not ours, which leads to a fresh download.
        val info = getContext().packageManager.getPackageArchiveInfo(file.path, 0) ?: return false
        return info.packageName == AppConfig.getPackageName()
    }

    @Permissions(Manifest.permission.REQUEST_INSTALL_PACKAGES)
    private fun installApk(file: File) {
        // When requestPermissions returns false, nothing is installed on this call.
        if (!PermissionUtils.requestPermissions(this, Manifest.permission.REQUEST_INSTALL_PACKAGES)) return
        getContext().startActivity(getInstallIntent(file))
    }

    private fun getInstallIntent(file: File): Intent {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // From Android N, file URIs may not be passed to other apps. A FileProvider content URI
        // with authority package name plus ".provider" is used instead, along with URI grant
        // flags. Older versions use the plain file URI.
        val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            val uri = FileProvider.getUriForFile(getContext(), AppConfig.getPackageName() + ".provider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            uri
        } else {
            Uri.fromFile(file)
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
