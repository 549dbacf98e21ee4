/*
 * Single-method callback receiving WebView's file-path callback and chooser params for a custom
 * picker.
 */
package com.telnevel.aos

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

fun interface FileChooserListener {
    fun selectFileChooser(filePathCallback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?)
}
