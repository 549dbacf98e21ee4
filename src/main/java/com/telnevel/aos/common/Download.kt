/*
 * Download progress states: started, percent done, saved path, or failure.
 */
package com.telnevel.aos.common

sealed class Download {
    object Start : Download()
    class Ing(val percent: Int) : Download()
    class End(val path: String) : Download()
    class Error(val t: Throwable) : Download()
}
