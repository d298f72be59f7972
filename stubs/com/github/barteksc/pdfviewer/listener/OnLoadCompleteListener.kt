// Stand-in for barteksc's PDF viewer OnLoadCompleteListener: told the page count once a document
// has loaded.
package com.github.barteksc.pdfviewer.listener

interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}
