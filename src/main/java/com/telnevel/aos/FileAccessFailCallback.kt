/*
 * Single-method callback that reports which file could not be accessed and why.
 */
package com.telnevel.aos

fun interface FileAccessFailCallback {
    fun onFail(fileName: String, throwable: Throwable)
}
