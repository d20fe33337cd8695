package app

/**
 * Build settings: application id, version and the server's address.
 */
object AppConfig {

    private const val APPLICATION_ID = "com.torrelia.miaoji"
    private const val VERSION_NAME = "1.0.0"
    private const val DEFAULT_HOST_URL = "http://127.0.0.1:8080/"

    @JvmStatic
    fun getPackageName(): String = APPLICATION_ID

    @JvmStatic
    fun getVersionName(): String = VERSION_NAME

    /** System property "miaoji.host" if set, else this machine; always ends in "/". */
    @JvmStatic
    fun getHostUrl(): String {
        val host = System.getProperty("miaoji.host") ?: DEFAULT_HOST_URL
        return if (host.endsWith("/")) host else "$host/"
    }
}
