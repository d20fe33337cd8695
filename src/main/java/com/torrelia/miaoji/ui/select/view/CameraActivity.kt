/*
 * Runs the system camera for a photo or video and reports the outcome to a caller through
 * OnCameraListener. A caller uses launch or launchWithPermission, which asks for storage and
 * camera permissions with a dialog and then calls actionStart. actionStart creates a timestamped
 * target file, passes it and the video flag as extras to this activity, and waits for its result.
 * initData builds the capture intent, points EXTRA_OUTPUT at the file and forwards the camera's
 * result code. Result code -2 carries an error message under KEY_ERROR, RESULT_OK with an existing
 * file becomes onSuccess, and anything else becomes onCancel.
 */
package com.torrelia.miaoji.ui.select.view

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.torrelia.miaoji.aop.Log
import com.torrelia.miaoji.aop.Permissions
import app.common.base.BaseActivity
import app.common.ui.PermissionListener
import com.torrelia.miaoji.R
import app.util.PermissionUtils
import app.AppConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return 0
    }

    override fun initView() {
    }

    override fun initData() {
        // 启动一个系统相机
        val intent = Intent()
        // KEY_VIDEO is set by actionStart and chooses between the video and image capture actions.
        intent.action = if (getBoolean(KEY_VIDEO)) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
        // 判断一下能否启动相机以及是否已有权限
        if (intent.resolveActivity(packageManager) != null && PermissionUtils.hasPermissions(this, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)) {
            // KEY_FILE holds the File that actionStart put in as a Serializable extra.
            val file = getExtra(KEY_FILE) as File?
            if (file == null) {
                // -2 表示出错，错误信息放在 KEY_ERROR 中
                setResult(-2, Intent().putExtra(KEY_ERROR, getString(R.string.camera_image_error)))
                finish()
                return
            }

            val uri: Uri?
            uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7.0 及以上需要通过 FileProvider 共享文件
                FileProvider.getUriForFile(this, "${AppConfig.getPackageName()}.provider", file)
            } else {
                Uri.fromFile(file)
            }
            // These grants let the camera app write through the content Uri passed below.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            startActivityForResult(intent, object : BaseActivity.ResultCallback {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // Only a successful capture is handed to the media scanner, so the new file
                    // appears in media queries.
                    if (resultCode == RESULT_OK) {
                        // 通知媒体库扫描新文件
                        MediaScannerConnection.scanFile(applicationContext, arrayOf(file.path), null, null)
                    }
                    // The code is passed on without data; actionStart decides success by checking
                    // its own file, not by reading an intent.
                    setResult(resultCode)
                    finish()
                }
            })

        } else {
            // 无法启动相机或缺少存储和相机权限
            setResult(-2, Intent().putExtra(KEY_ERROR, getString(R.string.camera_launch_fail)))
            finish()
        }

    }

    companion object {
        /**
         * These keys are shared by the launch extras and the error result intent.
         */
        const val KEY_FILE: String = "file"
        const val KEY_VIDEO: String = "video"
        const val KEY_ERROR: String = "error"

        /**
         * Targets DCIM/Camera, creating it when missing; if mkdirs fails, the external storage
         * root is used. Names take the form IMG_yyyyMMdd_HHmmss.jpg or VID_yyyyMMdd_HHmmss.mp4.
         */
        fun createOutputFile(video: Boolean): File {
            var dir: File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
            if (!dir.exists() || !dir.isDirectory) {
                if (!dir.mkdirs()) {
                    dir = Environment.getExternalStorageDirectory()
                }
            }
            val name: String = ((if (video) "VID" else "IMG") + '_' + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                    ) + if (video) ".mp4" else ".jpg"
            return File(dir, name)
        }

        fun launch(activity: BaseActivity, listener: OnCameraListener?) {
            // launch always asks for a photo, never a video.
            CameraActivity.launchWithPermission(activity, false, listener)
        }

        fun launchWithPermission(activity: BaseActivity, video: Boolean, listener: OnCameraListener?) {
            // onGranted is the only path that continues to actionStart; nothing is called when
            // permission is refused.
            activity.requestPermissionsWithDialog(activity, "拍照需要存储权限以及相机权限",
                object : PermissionListener{
                    override fun onGranted() {
                        CameraActivity.actionStart(activity, video, listener)
                    }

                }, READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE,android.Manifest.permission.CAMERA)
        }

        @Log
        @Permissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        fun actionStart(activity: BaseActivity, video: Boolean, listener: OnCameraListener?) {
            // @Permissions: ask for them first (no weaver runs); the user taps again once they are granted.
            if (!PermissionUtils.requestPermissions(activity, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)) return
            // The file is created before launch and captured by the callback below, so the result
            // is checked against the same path.
            val file: File = createOutputFile(video)

            val intent: Intent =
                    Intent(activity, CameraActivity::class.java)
            intent.putExtra(KEY_FILE, file)
            intent.putExtra(KEY_VIDEO, video)
            activity.startActivityForResult(intent, object : BaseActivity.ResultCallback {

                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // With no listener the result is dropped, though the camera has already run.
                    if (listener == null) {
                        return
                    }
                    when (resultCode) {
                        -2 -> {
                            val error: String? = data?.getStringExtra(KEY_ERROR)
                            // A missing error extra falls back to the generic unknown-error
                            // string.
                            listener.onError(error ?: activity.getString(R.string.common_unknown_error))

                        }
                        Activity.RESULT_OK -> {
                            // RESULT_OK alone is not enough: if no file was written at the path,
                            // the outcome is reported as a cancel.
                            if (file.isFile) {
                                listener.onSuccess(file)
                            } else {
                                listener.onCancel()
                            }

                        }
                        else -> {
                            listener.onCancel()
                        }
                    }
                }
            })
        }
    }

    /**
     * Receives the outcome of actionStart; onCancel has an empty default body, so implementers may
     * leave it out.
     */
    interface OnCameraListener {
        fun onError(details: String)
        fun onSuccess(file: File)
        fun onCancel() {}
    }
}
