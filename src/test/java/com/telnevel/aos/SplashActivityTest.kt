package com.telnevel.aos

import android.app.AlertDialog
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var server: StubServerProcess

    @Before
    fun startServer() {
        server = StubServerProcess.onCopyOfShippedData()
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun offersNewerVersion() {
        server.version(3, false)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var dialog: AlertDialog? = null
        waitUntil { dialog = ShadowAlertDialog.getLatestAlertDialog(); dialog != null }
        assertEquals("새로운 버전(3)이 있습니다. 업데이트 하시겠습니까?", shadowOf(dialog).message.toString())
    }
}
