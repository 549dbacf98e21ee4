/*
 * Single-method hook that returns a file name built from download request details.
 */
package com.telnevel.aos

fun interface FileNameExtraction {
    fun onRequest(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long): String
}
