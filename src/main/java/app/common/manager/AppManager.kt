package app.common.manager

import android.app.Activity

/**
 * Knows the screens that are open (BaseActivity adds and removes itself), so the app can close them all.
 */
class AppManager private constructor() {

    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /** Finishes every open screen. */
    fun finishAll() {
        for (activity in ArrayList(activities)) {
            if (!activity.isFinishing) activity.finish()
        }
        activities.clear()
    }

    companion object {
        @JvmStatic
        val instance: AppManager by lazy { AppManager() }
    }
}
