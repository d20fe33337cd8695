/*
 * Shows loading, empty, error or custom states on a StatusLayout supplied by the implementer's
 * getStatusLayout, and hides them again. Every default fetches the layout first and silently
 * returns when it is null. Resource-based states resolve their icon and text, then route through
 * host.showStatus, so overriding showStatus changes how all of them are drawn. Loading skips that
 * path and goes straight to showStatusIcon.
 */
package app.common.ui

import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import com.torrelia.miaoji.R
import com.torrelia.miaoji.widget.StatusLayout
import androidx.annotation.StringRes
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.core.content.ContextCompat

interface StatusViewHost {
    fun getStatusLayout(): StatusLayout?

    fun showStatus(icon: Drawable?, text: CharSequence?, listener: StatusLayout.OnRetryListener?) {
        StatusViewHostDefaults.showCustomStatus(this, icon, text, listener)
    }

    fun showErrorState(listener: StatusLayout.OnRetryListener?) {
        StatusViewHostDefaults.showErrorWithNetworkCheck(this, listener)
    }

    fun showStatusRes(@DrawableRes iconRes: Int, @StringRes textRes: Int,
        listener: StatusLayout.OnRetryListener?) {
        StatusViewHostDefaults.showStatusWithIconAndText(this, iconRes, textRes, listener)
    }

    fun showEmpty() {
        StatusViewHostDefaults.showEmpty(this)
    }

    fun showLoading(@RawRes resId: Int = R.raw.loading) {
        StatusViewHostDefaults.showLoadingDefault(this, resId)
    }

    fun clearStatus() {
        StatusViewHostDefaults.hideStatusIfShown(this)
    }

    object StatusViewHostDefaults {
        /**
         * reset runs before the three setters. The icon, text and listener are passed through as
         * given, nulls included.
         */
        fun showCustomStatus(host: StatusViewHost, icon: Drawable?, text: CharSequence?,
            listener: StatusLayout.OnRetryListener?) {
            val statusLayout = host.getStatusLayout()
            if (statusLayout == null) {
                return
            }
            statusLayout.reset()
            statusLayout.setIcon(icon)
            statusLayout.setText(text)
            statusLayout.setOnRetryListener(listener)
        }

        fun showStatusWithIconAndText(host: StatusViewHost, @DrawableRes iconRes: Int,
            @StringRes textRes: Int, listener: StatusLayout.OnRetryListener?) {
            val statusLayout = host.getStatusLayout()
            if (statusLayout == null) {
                return
            }
            val icon = ContextCompat.getDrawable(statusLayout.context, iconRes)
            val text = statusLayout.context.getString(textRes)
            host.showStatus(icon, text, listener)
        }

        /**
         * Used for loading. It shows the raw resource as the icon with empty text and no retry
         * listener, and it bypasses showStatus.
         */
        fun showStatusIcon(host: StatusViewHost, @RawRes iconRes: Int) {
            val statusLayout = host.getStatusLayout()
            if (statusLayout == null) {
                return
            }
            statusLayout.reset()
            statusLayout.setIconRes(iconRes)
            statusLayout.setText("")
            statusLayout.setOnRetryListener(null)
        }

        /**
         * Chooses the message from connectivity. With no ConnectivityManager, or with a connected
         * active network, it shows the request error. With no active network, or one that is not
         * connected, it shows the network error. The retry listener is passed in every case.
         */
        fun showErrorWithNetworkCheck(host: StatusViewHost,
            listener: StatusLayout.OnRetryListener?) {
            val statusLayout = host.getStatusLayout() ?: return
            val connectivityManager = ContextCompat.getSystemService(statusLayout.context, ConnectivityManager::class.java)
            if (connectivityManager == null) {
                host.showStatusRes(R.drawable.status_error_ic, R.string.status_layout_error_request,
                    listener)
                return
            }
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo == null || !networkInfo.isConnected) {
                host.showStatusRes(
                    R.drawable.status_network_ic,
                    R.string.status_layout_error_network,
                    listener
                )
                return
            }
            host.showStatusRes(R.drawable.status_error_ic, R.string.status_layout_error_request,
                listener)
        }

        /**
         * Passes a null listener, so the empty state offers no retry action.
         */
        fun showEmpty(host: StatusViewHost) {
            host.showStatusRes(R.drawable.status_empty_ic, R.string.status_layout_no_data, null)
        }

        fun showLoadingDefault(host: StatusViewHost, @RawRes resId: Int) {
            StatusViewHostDefaults.showStatusIcon(host, resId)
        }

        /**
         * Hides the layout only while isShowing is true, so the call does nothing when no state is
         * shown.
         */
        fun hideStatusIfShown(host: StatusViewHost) {
            val statusLayout = host.getStatusLayout() ?: return
            if (statusLayout.isShowing) {
                statusLayout.hide()
            }
        }
    }
}
