package com.torrelia.miaoji.store

import android.content.Context
import android.content.SharedPreferences

/**
 * Values kept across launches (login token, user id, splash ad, one-time hints) in SharedPreferences.
 * The Application calls [init] first.
 */
object PrefsStore {

    private lateinit var prefs: SharedPreferences

    /** The application context, for services that need one without a screen. */
    lateinit var appContext: Context
        private set

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
        prefs = appContext.getSharedPreferences("miaoji", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun get(key: String): Any? = prefs.all[key]

    /** Stores a String, Int, Long, Float or Boolean; null removes the key. */
    @JvmStatic
    fun put(key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    @JvmStatic
    fun getString(key: String): String? = get(key) as? String

    @JvmStatic
    fun putString(key: String, value: String?) = put(key, value)

    @JvmStatic
    fun getBoolean(key: String): Boolean? = get(key) as? Boolean

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = put(key, value)

    @JvmStatic
    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
