/*
 * With no server to answer the version check, SplashActivity starts LoginActivity. The test then
 * builds that activity from the same intent and checks the version text it shows.
 */
package com.telnevel.aos

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startsAtLoginWhenVersionServerUnreachable() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        waitUntil { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals("Version(release) : 1.0.1", login.findViewById<TextView>(R.id.txtVersion)!!.text.toString())
    }
}
