package app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    /** Whether every permission is granted ("install unknown apps" is a special app access). */
    @JvmStatic
    fun hasPermissions(context: Context, vararg permissions: String): Boolean = permissions.all {
        if (it == Manifest.permission.REQUEST_INSTALL_PACKAGES) {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
        } else {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * True when all are granted; otherwise asks for them (the system dialog, or the settings page for
     * "install unknown apps") and returns false.
     */
    @JvmStatic
    fun requestPermissions(activity: Activity, vararg permissions: String): Boolean {
        if (hasPermissions(activity, *permissions)) return true
        if (Manifest.permission.REQUEST_INSTALL_PACKAGES in permissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName)))
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(*permissions), 0)
        }
        return false
    }
}
