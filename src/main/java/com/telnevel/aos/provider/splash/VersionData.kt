/*
 * Gson-mapped version record holding the server's version code, an optional force flag and the APK
 * download URL.
 */
package com.telnevel.aos.provider.splash

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class VersionData(
    @Expose
    @SerializedName("VERSION_CODE")
    val versionCode: Long,

    @Expose
    @SerializedName("FORCE")
    var force: Boolean?,

    @Expose
    @SerializedName("DOWNLOAD_URL")
    val apkFileUrl: String
)
