/*
 * Carries an HTTP status code and message, both built into the Throwable message.
 */
package com.telnevel.aos.common

class ResponseException(var httpCode: Int, val msg: String) : Throwable("httpCode:$httpCode, msg:$msg")
