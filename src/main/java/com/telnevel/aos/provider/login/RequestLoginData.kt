/*
 * Login request body, where Gson writes each field under its uppercase key, such as LOGIN_ID.
 */
package com.telnevel.aos.provider.login

import com.google.gson.annotations.SerializedName

data class RequestLoginData(
    @SerializedName("LOGIN_ID")
    var id: String,
    @SerializedName("LOGIN_PW")
    var pw: String,
    @SerializedName("MOBILE_TOKEN")
    var token: String
)
