/*
 * Retrofit calls that take full URLs: one parses a version record, and the other streams an APK
 * body.
 */
package com.telnevel.aos.provider.splash

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

internal interface ISplashService {

    @GET
    fun getVersionData(@Url versionFileUrl: String): Call<VersionData>

    @Streaming
    @GET
    fun downloadApk(@Url apkFileUrl: String): Call<ResponseBody>
}
