// Stand-in for esafirm's ImagePicker (com.esafirm.imagepicker.features.ImagePicker): picks one
// image with the system's chooser (ACTION_GET_CONTENT, image/*). A picked content URI is copied to
// the app's cache folder, so that the caller gets a file path it can read.
package com.esafirm.imagepicker.features

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.webkit.MimeTypeMap
import com.esafirm.imagepicker.model.Image
import java.io.File
import java.io.IOException

class ImagePicker private constructor(private val fragment: Fragment) {

    /** The system's chooser returns after the first pick whatever this asks. */
    fun returnAfterFirst(returnAfterFirst: Boolean): ImagePicker = this

    /** The system's chooser is asked for one image only. */
    fun single(): ImagePicker = this

    fun start(requestCode: Int) {
        context = fragment.requireContext().applicationContext
        val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
        fragment.startActivityForResult(intent, requestCode)
    }

    companion object {
        /** The application that started the last pick; it reads the picked content. */
        private var context: Context? = null

        @JvmStatic
        fun create(fragment: Fragment): ImagePicker = ImagePicker(fragment)

        /** The picked image of a chooser result, or null when the result holds none. */
        @JvmStatic
        fun getImages(data: Intent?): List<Image>? {
            val uri = data?.data ?: return null
            val path = if (uri.scheme == "file") uri.path else copyToCache(uri)
            return if (path != null) listOf(Image(path)) else null
        }

        private fun copyToCache(uri: Uri): String? {
            val context = context ?: return null
            val resolver = context.contentResolver
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
            val file = File(context.cacheDir,
                    "image_" + System.currentTimeMillis() + if (extension != null) ".$extension" else "")
            try {
                val input = resolver.openInputStream(uri) ?: return null
                input.use { file.outputStream().use { output -> input.copyTo(output) } }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
            return file.path
        }
    }
}
