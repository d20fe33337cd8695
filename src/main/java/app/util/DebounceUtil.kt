package app.util

import android.os.SystemClock

/**
 * Tells repeated taps apart: a call within [INTERVAL] ms of the previous one is "fast".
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
}
