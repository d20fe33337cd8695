package app.util

import android.os.SystemClock

/**
 * Tells repeated taps apart: a call within [INTERVAL] ms of the previous one is "fast". Presses that
 * must come twice (back to exit) keep a timer of their own: the second within [INTERVAL] ms is allowed.
 */
object DebounceUtil {

    private const val INTERVAL = 1000L

    private var lastTime = -INTERVAL

    @JvmStatic
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val fast = now - lastTime < INTERVAL
        lastTime = now
        return fast
    }

    private var lastPressTime = -INTERVAL

    @JvmStatic
    fun isAllowed(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val allowed = now - lastPressTime < INTERVAL
        lastPressTime = now
        return allowed
    }
}
