package com.telnevel.aos.provider

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 *
 * RetrofitProvider 객체 제공 클래스
 *
 *
 */
object RetrofitProvider {

    /**
     * All timeouts are in seconds: 20 s to connect, 300 s (5 min) for each read and write.
     */
    private const val CONNECT_TIMEOUT = 20L
    private const val WRITE_TIMEOUT = 300L
    private const val READ_TIMEOUT = 300L

    /**
     * 레트로핏(Retrofit) 객체 정의
     */
    fun getInstance(baseUrl: String) : Retrofit {
        // Every call builds a new Retrofit and OkHttpClient; nothing here is cached between calls.
        return Retrofit.Builder()
            .client(getHttpConfig())
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * OKHttp 관련 설정 작업
     */
    private fun getHttpConfig(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor().apply {
                // BASIC level logs only the request line and the response code, no headers or bodies.
                this.level = HttpLoggingInterceptor.Level.BASIC
            })
            .build()
    }

}
