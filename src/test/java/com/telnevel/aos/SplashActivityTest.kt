/*
 * Runs SplashActivity against the test server to check its update prompt and its auto-login.
 * server.version sets the version the server reports, whether that update is forced, and
 * optionally the APK path; a newer version opens a dialog. When no version is set, the saved user
 * decides the next screen: auto-login opens MainActivity and anything else opens LoginActivity.
 */
package com.telnevel.aos

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.daimajia.numberprogressbar.NumberProgressBar
import com.google.firebase.messaging.FirebaseMessaging
import com.telnevel.aos.provider.login.UserData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.io.File

class SplashActivityTest : ServerTest() {
    private fun start() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun updateDownloadsApkAndOpensInstaller() {
        // The bytes run 0, 1, ..., 255, 0, ..., so any byte out of place in the download fails the
        // comparison.
        val apk = ByteArray(5000) { it.toByte() }
        File(server.dir, "files/apk").mkdirs()
        File(server.dir, "files/apk/app.apk").writeBytes(apk)
        server.version(3, false)
        val splash = start()

        val dialog = latestDialog()
        assertEquals("새로운 버전(3)이 있습니다. 업데이트 하시겠습니까?", message(dialog))
        assertEquals("나중에", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // Accepting downloads the APK into temp.apk and opens it through the file provider.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val installer = nextStarted(splash)
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.telnevel.aos.fileprovider/files/temp.apk", installer.data.toString())
        assertArrayEquals(apk, File(splash.getExternalFilesDir(null), "temp.apk").readBytes())
        val progress = splash.findViewById<NumberProgressBar>(R.id.progress)!!
        assertEquals(View.VISIBLE, progress.visibility)
        // Once the whole file has arrived, the progress bar stays shown at 100.
        assertEquals(100, progress.progress)
    }

    @Test
    fun updateChoices() {
        // forced: no later
        server.version(3, true)
        start()
        val forced = latestDialog()
        assertEquals("새로운 버전(3)이 있습니다. 다운로드가 시작됩니다.", message(forced))
        // A forced update hides the later button.
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        // the APK is missing on the server
        server.version(3, false, "apk/missing.apk")
        start()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "업데이트 파일을 다운로드 받지 못했습니다. 관리자에게 문의해주세요." }

        // later: on to login
        val splash = start()
        // Declining the update goes on to LoginActivity.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(splash).component!!.className)
    }

    @Test
    fun autoLoginOpensMainWithTokenSent() {
        pref.putUserInfo(UserData("user1", "홍길동", true, "pass1", null, null))
        val splash = start()

        val main = nextStarted(splash)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("https://wms.client.example/bm/client/main/main.do", main.getStringExtra("mobileMain"))
        // MainActivity starts as a new task that clears the splash screen from the stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, pref.getString("token"))
        // The FCM token is stored and is sent with the login ID in the login request.
        assertTrue(server.log.contains("login LOGIN_ID=user1 MOBILE_TOKEN=$token"))
        assertTrue(pref.session!!.cookieSet.single().startsWith("JSESSIONID="))
    }

    @Test
    fun refusedOrMissingAutoLoginGoesToLogin() {
        pref.putUserInfo(UserData("user1", "홍길동", true, "wrong", null, null))
        assertEquals(LoginActivity::class.java.name, nextStarted(start()).component!!.className)
        // The wrong password is still sent to the server, and the refusal leads to the login
        // screen.
        assertTrue(server.log.any { it.startsWith("login LOGIN_ID=user1") })

        pref.removeUserInfo()
        // With no saved user, the login screen opens too.
        assertEquals(LoginActivity::class.java.name, nextStarted(start()).component!!.className)
    }
}
