package com.torrelia.miaoji.app

import android.app.Application
import android.content.Context
import android.os.Process
import app.toast.ToastUtils
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.torrelia.miaoji.store.PrefsStore
import com.torrelia.miaoji.ui.crash.RestartActivity

/**
 * The application: sets up the stores and toasts, the refresh lists' header and footer, and restarts
 * the app after a crash.
 */
class AppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        PrefsStore.init(this)
        ToastUtils.init(this)
        // Lists whose layout has no header or footer of its own get the classic ones.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ -> ClassicsHeader(context) }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ -> ClassicsFooter(context) }
        installCrashHandler()
    }

    /**
     * An uncaught exception restarts the app (RestartActivity opens the splash with a hint). A second
     * crash within a minute goes to the system's handler instead, so a crash at launch does not loop.
     */
    private fun installCrashHandler() {
        val systemHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val prefs = getSharedPreferences("crash", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val lastCrash = prefs.getLong("crashTime", 0)
            prefs.edit().putLong("crashTime", now).commit()
            if (now - lastCrash < 60_000 && systemHandler != null) {
                systemHandler.uncaughtException(thread, throwable)
                return@setDefaultUncaughtExceptionHandler
            }
            throwable.printStackTrace()
            RestartActivity.startRestart(this)
            Process.killProcess(Process.myPid())
        }
    }
}
