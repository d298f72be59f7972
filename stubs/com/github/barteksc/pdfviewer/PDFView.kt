// Stand-in for barteksc's PDF viewer (com.github.barteksc.pdfviewer.PDFView): it renders nothing.
// load() reads the file and reports the number of pages it holds, found by reading the PDF's
// objects as text.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun fromFile(file: File): Configurator = Configurator(file)

    inner class Configurator(private val file: File) {
        private var onLoadCompleteListener: OnLoadCompleteListener? = null

        fun defaultPage(defaultPage: Int): Configurator = this

        fun enableAnnotationRendering(annotationRendering: Boolean): Configurator = this

        fun onLoad(onLoadCompleteListener: OnLoadCompleteListener): Configurator {
            this.onLoadCompleteListener = onLoadCompleteListener
            return this
        }

        fun spacing(spacing: Int): Configurator = this

        /**
         * Loads the document later on the main thread, as the viewer does, and then tells the
         * listener its page count. A file that cannot be read or is no PDF is only logged.
         */
        fun load() {
            val listener = onLoadCompleteListener
            Handler(Looper.getMainLooper()).post {
                try {
                    val text = String(file.readBytes(), Charsets.ISO_8859_1)
                    if (!text.startsWith("%PDF-")) {
                        Log.e(TAG, "Not a PDF: $file")
                    } else {
                        listener?.loadComplete(countPages(text))
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Cannot read $file", e)
                }
            }
        }
    }

    companion object {
        private const val TAG = "PDFView"

        /**
         * Counts the page objects ("/Type /Page", not "/Pages"). Pages kept in compressed object
         * streams cannot be seen that way; then the largest /Count of the page tree, its root's,
         * is the number of pages.
         */
        private fun countPages(text: String): Int {
            val pages = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
            if (pages > 0) {
                return pages
            }
            return Regex("/Count\\s+(\\d+)").findAll(text).map { it.groupValues[1].toInt() }.maxOrNull() ?: 0
        }
    }
}
