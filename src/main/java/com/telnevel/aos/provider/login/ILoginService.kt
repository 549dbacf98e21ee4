/*
 * Declares a Retrofit call that posts login credentials to the login endpoint and returns a
 * wrapped response.
 */
package com.telnevel.aos.provider.login

import com.telnevel.aos.provider.ApiResult
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ILoginService {
    @POST("api/login.do")
    fun login(@Body param: RequestLoginData): Call<ApiResult<ResponseLoginData>>
}
