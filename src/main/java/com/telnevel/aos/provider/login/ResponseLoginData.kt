/*
 * Login response pairing a mobileMain string with the returned UserData.
 */
package com.telnevel.aos.provider.login

data class ResponseLoginData(
    var mobileMain: String,
    var loginData: UserData
)
