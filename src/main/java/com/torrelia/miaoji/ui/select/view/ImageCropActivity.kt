/*
 * Headless crop step: start passes a file path and an aspect ratio, and initData does the whole
 * crop on launch. It finishes with either RESULT_OK, carrying the new file's Uri and name, or
 * RESULT_ERROR, carrying the exception message. start's callback maps these results to
 * OnCropListener.
 */
package com.torrelia.miaoji.ui.select.view

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.common.base.BaseActivity
import java.io.File
import java.io.FileOutputStream

/**
 * 裁剪图片 (no screen of its own): cuts the largest centred part of the source image with the given
 * aspect ratio and saves it as a JPEG. When that fails, the listener gets the reason instead, and
 * callers then keep the uncropped source.
 */
class ImageCropActivity : BaseActivity() {

    companion object {
        private const val INTENT_KEY_FILE = "file"
        private const val INTENT_KEY_ASPECT_X = "aspectX"
        private const val INTENT_KEY_ASPECT_Y = "aspectY"
        private const val INTENT_KEY_URI = "fileUri"
        private const val INTENT_KEY_NAME = "fileName"
        private const val INTENT_KEY_ERROR = "error"
        private const val RESULT_ERROR = -2

        fun start(activity: BaseActivity, file: File, aspectX: Int, aspectY: Int, listener: OnCropListener?) {
            val intent = Intent(activity, ImageCropActivity::class.java)
            intent.putExtra(INTENT_KEY_FILE, file.path)
            intent.putExtra(INTENT_KEY_ASPECT_X, aspectX)
            intent.putExtra(INTENT_KEY_ASPECT_Y, aspectY)
            activity.startActivityForResult(intent, object : BaseActivity.ResultCallback {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    if (listener == null) return
                    val uri: Uri? = data?.getParcelableExtra(INTENT_KEY_URI)
                    // A cancel, or any result without a Uri, calls neither listener method.
                    if (resultCode == Activity.RESULT_OK && uri != null) {
                        listener.onSuccess(uri, data.getStringExtra(INTENT_KEY_NAME) ?: "")
                    } else if (resultCode == RESULT_ERROR) {
                        // A failure with no exception message reaches onError as an empty string.
                        listener.onError(data?.getStringExtra(INTENT_KEY_ERROR) ?: "")
                    }
                }
            })
        }
    }

    interface OnCropListener {
        /** The image could not be cropped; [details] says why. */
        fun onError(details: String)

        fun onSuccess(fileUri: Uri, fileName: String)
    }

    override fun getLayoutId(): Int = 0

    override fun initData() {
        try {
            val path = getString(INTENT_KEY_FILE)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass reads only the dimensions; if the file cannot be read they stay unset, and
            // the full decode below returns null.
            BitmapFactory.decodeFile(path, bounds)
            // Large photos are decoded at a reduced size, at most about 2048 px a side.
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            // Example: for a 4000×3000 photo, 4000 > 2048, so the sample size doubles to 2; 2000
            // then stops the loop, giving about 2000×1500.
            while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2
            val source = BitmapFactory.decodeFile(path, options) ?: throw IllegalArgumentException("无法读取图片")
            // Ratios below 1, such as 0, become 1, so the divisions below never divide by zero.
            val aspectX = getInt(INTENT_KEY_ASPECT_X).coerceAtLeast(1)
            val aspectY = getInt(INTENT_KEY_ASPECT_Y).coerceAtLeast(1)
            var width = source.width
            // The full width is tried first and the height is derived from the ratio; if that
            // height exceeds the image, the full height is used instead. For 2000×1500 at 1:1,
            // 2000 exceeds 1500, so the crop is 1500×1500; at 16:9 it is 2000×1125.
            var height = width * aspectY / aspectX
            if (height > source.height) {
                height = source.height
                width = height * aspectX / aspectY
            }
            // Centring: in the 1:1 case the crop starts at x = (2000-1500)/2 = 250 and y = 0.
            val cropped = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
            val file = File(getExternalFilesDir(null) ?: cacheDir, "CROP_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(INTENT_KEY_URI, Uri.fromFile(file)).putExtra(INTENT_KEY_NAME, file.name))
        } catch (e: Exception) {
            setResult(RESULT_ERROR, Intent().putExtra(INTENT_KEY_ERROR, e.message))
        }
        finish()
    }
}
