/*
 * Drives LoginActivity against the stub server that ServerTest starts on fresh data. submit fills
 * in the id and password, sets the auto-login box and clicks login. The tests then read the
 * activity that was started next, the dialogs shown, and what was saved through pref.
 */
package com.telnevel.aos

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class LoginActivityTest : ServerTest() {
    private val mac = "00:11:22:33:44:55"
    /**
     * For the printer spinner to list mac, bonded-device listing needs BLUETOOTH_CONNECT and an
     * enabled adapter that holds the device.
     */
    private fun pairPrinter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac)))
    }

    private fun start() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.submit(id: String, pw: String, auto: Boolean = false) {
        findViewById<EditText>(R.id.txt_id)!!.setText(id)
        findViewById<EditText>(R.id.txt_pw)!!.setText(pw)
        findViewById<CheckBox>(R.id.chk_login)!!.isChecked = auto
        findViewById<View>(R.id.btn_login)!!.performClick()
    }

    @Test
    fun loginSavesUserAndOpensMain() {
        pairPrinter()
        pref.putString("userId", "user1")
        // A stored userId fills in the id field, and the one bonded printer becomes the spinner's
        // selection.
        val login = start()
        assertEquals("user1", login.findViewById<EditText>(R.id.txt_id)!!.text.toString())
        assertEquals(mac, login.findViewById<Spinner>(R.id.printer_spinner)!!.selectedItem.toString())

        login.submit("user1", "pass1", auto = true)
        val loading = login.findViewById<View>(R.id.loading)!!
        // The loading view shows while the login request runs and is hidden again once the next
        // activity has started.
        assertEquals(View.VISIBLE, loading.visibility)
        val main = nextStarted(login)
        assertEquals(View.GONE, loading.visibility)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("https://server.example/bm/client/main/main.do", main.getStringExtra("mobileMain"))
        assertTrue(login.isFinishing)

        val user = pref.userInfo!!
        // With the box ticked, both the password and auto-login are kept in the stored user.
        assertEquals(listOf("user1", "홍길동", "pass1", true), listOf(user.userId, user.userName, user.USER_PW, user.autoLogin))
        assertEquals("user1", pref.getString("userId"))
        assertEquals(mac, pref.getString("macAddr"))
        assertEquals("https://server.example/", pref.session!!.domain)
        assertTrue(pref.session!!.cookieSet.single().startsWith("JSESSIONID="))
        // The server's log line pairs the id with the token the app stored, and no app log message
        // may contain the password.
        assertTrue(server.log.contains("login LOGIN_ID=user1 MOBILE_TOKEN=${pref.getString("token")}"))
        assertFalse(ShadowLog.getLogs().any { "pass1" in it.msg })
    }

    @Test
    fun printerListedOnceBluetoothAllowed() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac)))
        val login = start()
        val spinner = login.findViewById<Spinner>(R.id.printer_spinner)!!
        // Without the permission the spinner stays empty and the activity asks for it. Granting it
        // and delivering the answer as an activity result fills the list.
        assertNull(spinner.selectedItem)
        val ask = shadowOf(login).nextStartedActivityForResult.intent
        val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        shadowOf(login).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
        assertEquals(mac, spinner.selectedItem.toString())
    }

    @Test
    fun loginErrors() {
        pairPrinter()
        val login = start()
        login.submit("", "pass1")
        // The checks run in order: empty id, then empty password, then wrong credentials. Each
        // message shows in a dialog that takeDialogMessage closes.
        assertEquals("아이디를 입력하세요.", takeDialogMessage())
        login.submit("user1", "")
        assertEquals("패스워드를 입력하세요.", takeDialogMessage())
        login.submit("user1", "wrong")
        assertEquals("아이디 또는 패스워드가 일치하지 않습니다.", takeDialogMessage())

        // without the check box, neither the password nor auto-login is kept
        login.submit("user1", "pass1")
        nextStarted(login)
        assertNull(pref.userInfo!!.USER_PW)
        assertFalse(pref.userInfo!!.autoLogin)

        // A server URL whose path does not exist makes the login fail, and the dialog starts with
        // the HTTP status in brackets.
        pref.putString("serverUrl", "server.example/nothing")
        start().submit("user1", "pass1")
        assertEquals("[404] 처리 중 오류가 발생했습니다. 관리자에게 문의해주세요.", takeDialogMessage())
    }

    @Test
    fun noPrinterLeadsToBluetoothSettings() {
        val login = start()
        // With no printer paired, login is refused. The dialog's positive button opens Bluetooth
        // settings and finishes the activity.
        login.submit("user1", "pass1")
        val dialog = latestDialog()
        assertEquals("프린터를 연결 후 로그인해주세요.", message(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("android.settings.BLUETOOTH_SETTINGS", nextStarted(login).action)
        assertTrue(login.isFinishing)
    }
}
