package app.common.util

import com.google.gson.Gson

/**
 * The app's one Gson instance.
 */
object JsonHelper {

    private val gson = Gson()

    @JvmStatic
    fun getSingletonGson(): Gson = gson
}
