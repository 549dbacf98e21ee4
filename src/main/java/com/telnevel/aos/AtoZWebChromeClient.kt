/*
 * Hands WebView file-input requests to an optional FileChooserListener, and falls back to default
 * WebChromeClient handling when either the path callback or the listener is missing.
 */
package com.telnevel.aos

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class AtoZWebChromeClient(
    fileChooser: FileChooserListener? = null
):WebChromeClient() {
    private val callback: FileChooserListener? = fileChooser

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {

        filePathCallback?: return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        // Without a listener the WebView's default handling is used as well.
        callback?:return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)

        callback.selectFileChooser(filePathCallback, fileChooserParams)

        // Returning true tells WebView the request is handled, so the listener must eventually
        // invoke filePathCallback.
        return true
    }
}
