package app.util

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * A file behind a content Uri (scoped storage), copied into the app's cache so it can be read by path.
 */
class ContentFile(context: Context?, val contentUri: Uri, fileName: String) :
    File(context?.cacheDir, fileName) {

    init {
        context?.contentResolver?.openInputStream(contentUri)?.use { input ->
            outputStream().use { input.copyTo(it) }
        }
    }
}
