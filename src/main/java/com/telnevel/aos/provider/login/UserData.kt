/*
 * User record where autoLogin defaults to false and the password, token and macAddr may be null.
 */
package com.telnevel.aos.provider.login

data class UserData (
    var userId: String, // 사번
    var userName: String, // 사원 이름
    var autoLogin: Boolean = false,
    var USER_PW: String?,
    var MOBILE_TOKEN: String?,
    var macAddr: String?
)
