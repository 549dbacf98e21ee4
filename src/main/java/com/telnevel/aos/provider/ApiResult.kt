/*
 * Generic response wrapper holding status code, message, timestamp and a typed payload.
 */
package com.telnevel.aos.provider

class ApiResult<T> (var statusCode: Int, var responseMessage: String, var timeStamp : String, var data : T)
