package app.util

import java.nio.charset.Charset
import java.security.MessageDigest

object SignUtils {

    /** MD5 of [text] (in [charset], default UTF-8) as lower-case hex: the WeChat Pay v2 signature. */
    @JvmStatic
    fun sign(text: String, charset: String?): String {
        val bytes = text.toByteArray(if (charset.isNullOrEmpty()) Charsets.UTF_8 else Charset.forName(charset))
        return MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
