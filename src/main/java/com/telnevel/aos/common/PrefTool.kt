/*
 * Process-wide preference store in file "ZIN__ATOZ" that keeps the signed-in user and a session
 * record as JSON objects. getInstance creates the single instance on the first call under a lock
 * and keeps that first context; contexts passed on later calls are ignored.
 */
package com.telnevel.aos.common

import android.content.Context
import com.telnevel.aos.provider.login.SessionData
import com.telnevel.aos.provider.login.UserData

class PrefTool private constructor(context: Context) : BasePrefTool(context, "_ATOZ") {

    companion object {
        private const val PREF_KEY_SESSION = "s"
        private const val KEY_AUTO_LOGIN = "al"
        private const val KEY_USER = "u"

        private var instance: PrefTool? = null

        @Synchronized fun getInstance(context: Context): PrefTool = instance ?: PrefTool(context).also {
            instance = it
        }

    }

    fun putUserInfo(user: UserData) {
        putObject(KEY_USER, user)
    }

    val userInfo: UserData?
        get() = getObject(KEY_USER, UserData::class.java)

    fun removeUserInfo() = remove(KEY_USER)

    /**
     * The URL and value set are saved together as one SessionData object under a single key.
     */
    fun setSession(url: String, value: HashSet<String>) {
        val sessionData = SessionData(url, value)
        putObject(PREF_KEY_SESSION, sessionData)
    }

    val session: SessionData?
        get() = getObject(PREF_KEY_SESSION, SessionData::class.java)

    fun removeSession() {
        remove(PREF_KEY_SESSION)
    }
}
