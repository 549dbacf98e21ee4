/*
 * Exercises MainActivity as the WebView host for a stored user and session. open saves both
 * through pref and builds the activity with the page URL in the mobileMain extra. Extension
 * properties reach the WebView, the object registered as AtoZBridge and the last script evaluated,
 * so tests can call the bridge as a page would and read what the app sends back. Permission
 * requests are answered by feeding the system's result back as an activity result. Snackbars and
 * dialogs are read after the main looper has run.
 */
package com.telnevel.aos

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.TextView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import com.telnevel.aos.provider.barcode.bcr.HoneyWellBCR
import com.telnevel.aos.provider.login.UserData
import com.telnevel.aos.receiver.BCRReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.TimeUnit

class MainActivityTest : AppTest() {
    private val url = "http://wms.client.example/bm/client/main/main.do"
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(): ActivityController<MainActivity> {
        pref.putUserInfo(UserData("user1", "홍길동", false, null, null, null))
        pref.setSession("http://wms.client.example/", hashSetOf("JSESSIONID=abc123; Path=/"))
        return Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("mobileMain", url)).setup()
    }

    private val MainActivity.web get() = findViewById<WebView>(R.id.webView)!!
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("AtoZBridge") as MainActivity.JavascriptBridge
    private val MainActivity.script get() = shadowOf(web).lastEvaluatedJavascript

    /** The Snackbar's text, and its action button. */
    private fun Activity.snackbar(): Pair<String, View> {
        // The looper is idled first so that whatever was posted to show the Snackbar has run.
        ShadowLooper.idleMainLooper()
        val root = window.decorView
        return root.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString() to
            root.findViewById(com.google.android.material.R.id.snackbar_action)!!
    }

    @Test
    fun opensWebAppWithSession() {
        val main = open().get()
        assertEquals(url, shadowOf(main.web).lastLoadedUrl)
        // getCookie returns only name=value pairs, so the Path from the stored session string does
        // not appear.
        assertEquals("JSESSIONID=abc123", CookieManager.getInstance().getCookie("http://wms.client.example/"))
        assertTrue(main.web.settings.userAgentString.endsWith(";ZIN-AOS"))
        // A tel: link is not loaded in the page: shouldOverrideUrlLoading returns true, and a dial
        // intent for the same URI is started.
        assertTrue(shadowOf(main.web).webViewClient.shouldOverrideUrlLoading(main.web, "tel:0212345678"))
        val dial = nextStarted(main)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0212345678", dial.dataString)
    }

    @Test
    fun withoutUserGoesBackToLogin() {
        // With no user or session stored, the activity shows the re-login dialog, and its button
        // leads to LoginActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("mobileMain", url)).setup().get()
        // Back with nothing loaded shows the press-again toast instead of leaving.
        main.onBackPressed() // no page loaded
        assertEquals("종료하시려면 뒤로가기를 한번 더 눌러주세요.", ShadowToast.getTextOfLatestToast())
        val dialog = latestDialog()
        assertEquals("시스템 오류 발생. 재로그인 해주시기 바랍니다.", message(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
    }

    @Test
    fun pageBridge() {
        val main = open().get()
        // A page's calls arrive off the main thread, so setTitle runs on a worker thread, and the
        // title is read only after the looper has run what it posted.
        Thread { main.bridge.setTitle("입고 등록") }.apply { start(); join() } // as the page's calls come
        ShadowLooper.idleMainLooper()
        assertEquals("입고 등록", main.supportActionBar!!.title)
        main.bridge.setToClipboard("LOC-01")
        assertEquals("LOC-01", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        // With history, both the back key and goBackPage step back in the WebView, which gives two
        // goBack calls.
        shadowOf(main.web).setCanGoBack(true)
        main.onBackPressed()
        main.bridge.goBackPage()
        assertEquals(2, shadowOf(main.web).goBackInvocations)

        shadowOf(main.web).setCanGoBack(false)
        // Without history, goBackPage shows the press-again toast. Once 2.1 seconds have passed,
        // the next back press no longer finishes, and only the press right after it does.
        Thread { main.bridge.goBackPage() }.apply { start(); join() }
        ShadowLooper.idleMainLooper()
        assertEquals("종료하시려면 뒤로가기를 한번 더 눌러주세요.", ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)

        main.bridge.moveLoginActivity()
        // Moving to login clears the stored session and user before LoginActivity starts.
        assertNull(pref.session)
        assertNull(pref.userInfo)
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
    }

    @Test
    fun cameraScan() {
        val main = open().get()
        // The scan opens CaptureActivity for a result. The scanned text reaches onLoadBarcode as a
        // JavaScript string literal, so the quote in A"1 comes out escaped.
        main.bridge.openCamera()
        val scan = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "A\"1"))
        assertEquals("onLoadBarcode(\"A\\\"1\")", main.script)

        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null)
        // A cancelled scan with no data shows a toast instead of calling the page.
        assertEquals("데이터 없음", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hardwareScannerFollowsLifecycle() {
        // The brand set here makes the app use the scanner whose broadcasts are checked below. The
        // app claims the scanner once at start, and captured data reaches onLoadBarcode with a
        // trailing semicolon.
        ShadowBuild.setBrand("Honeywell")
        val controller = open()
        val main = controller.get()
        fun claims() = shadowOf(app).broadcastIntents.count { it.action == HoneyWellBCR.ACTION_CLAIM_SCANNER }
        assertEquals(1, claims())

        app.sendBroadcast(Intent(HoneyWellBCR.ACTION_CAPTURE).putExtra("data", "8801234567890"))
        ShadowLooper.idleMainLooper()
        assertEquals("onLoadBarcode(\"8801234567890\");", main.script)

        // Stopping unregisters the scanner receiver and starting registers it again, with no
        // second claim broadcast.
        controller.pause().stop()
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BCRReceiver })
        controller.start()
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BCRReceiver })
        assertEquals(1, claims())
    }

    @Test
    fun uploadFromChooser() {
        val main = open().get()
        val received = mutableListOf<Array<Uri>?>()
        // Takes every pending activity-for-result intent, so each call sees only what was started
        // since the previous one.
        fun started() = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }.toList()
        // the system's answer to the permission request comes back as the activity result it is
        fun choose(grant: Int): Intent? {
            started()
            // The callback records each value the app passes back, so received.last() is the
            // answer to this chooser.
            shadowOf(main.web).webChromeClient.onShowFileChooser(main.web, { received.add(it) }, null)
            val ask = started().single { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            // Camera and storage read are asked for together, and grant fills every result with
            // the same value.
            assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), names.toList())
            shadowOf(main).receiveResult(ask, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { grant }))
            // Null when no chooser was started, as happens after a denial.
            return started().firstOrNull { it.action == Intent.ACTION_CHOOSER }
        }

        val chooser = choose(PackageManager.PERMISSION_GRANTED)!!
        assertEquals("작업선택", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The inner intent allows picking several files. The camera capture intent is offered
        // first, with an output Uri from the app's FileProvider.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val capture = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.telnevel.aos.fileprovider", capture.authority)

        val picked = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        // Several picked files come back in clipData, and a single one in data.
        val clip = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(picked.toTypedArray(), received.last())

        shadowOf(main).receiveResult(choose(PackageManager.PERMISSION_GRANTED)!!, Activity.RESULT_OK, Intent().setData(picked[1]))
        assertArrayEquals(arrayOf(picked[1]), received.last())

        // A result with no data answers with the FileProvider capture Uri alone.
        shadowOf(main).receiveResult(choose(PackageManager.PERMISSION_GRANTED)!!, Activity.RESULT_OK, null)
        assertEquals(1, received.last()!!.size)
        assertEquals("com.telnevel.aos.fileprovider", received.last()!![0].authority)

        shadowOf(main).receiveResult(choose(PackageManager.PERMISSION_GRANTED)!!, Activity.RESULT_CANCELED, null)
        // Cancelling still answers the callback with null; WebView needs an answer before it will
        // open another chooser.
        assertNull(received.last())

        // A denial starts no chooser and answers the callback with null. It also shows a Snackbar
        // whose action opens the app's settings page.
        assertNull(choose(PackageManager.PERMISSION_DENIED))
        assertNull(received.last())
        val (text, action) = main.snackbar()
        assertEquals(main.getString(R.string.deniedFilePermission), text)
        action.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(main).action)
    }

    @Test
    fun downloadBelowAndroidQAsksForStorageFirst() {
        // SDK_INT is lowered to P for the path where saving to public Downloads first needs
        // WRITE_EXTERNAL_STORAGE.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        val main = open().get()
        shadowOf(main.web).downloadListener.onDownloadStart(
            "http://wms.client.example/file/1", "agent", "attachment;filename=\"a.pdf\"", "application/pdf", 10)
        val manager = app.getSystemService(DownloadManager::class.java)!!
        // Nothing is queued before the permission is granted, and granting enqueues the download
        // exactly once.
        assertEquals(0, manager.query(DownloadManager.Query()).count)
        val ask = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }
            .first { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val names = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertArrayEquals(names, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertEquals(1, manager.query(DownloadManager.Query()).count)
    }

    @Test
    fun downloadThenOpen() {
        // The shadow MimeTypeMap starts empty, so pdf is mapped here for the open step to find the
        // file's type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val main = open().get()
        shadowOf(main.web).downloadListener.onDownloadStart(
            "http://wms.client.example/file/1", "agent;ZIN-AOS", "attachment;filename=\"report.pdf\"", "application/pdf", 10)
        val manager = app.getSystemService(DownloadManager::class.java)!!
        val id = manager.query(DownloadManager.Query()).run { moveToFirst(); getLong(getColumnIndex(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(manager).getRequest(id)
        val headers = shadowOf(request).requestHeaders.map { it.first to it.second }
        // The request carries the page's user agent and the session cookie, so the download is
        // made with the logged-in session.
        assertTrue(headers.containsAll(listOf("User-Agent" to "agent;ZIN-AOS", "Cookie" to "JSESSIONID=abc123")))
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The file is saved in public Downloads under the name taken from Content-Disposition.
        assertEquals(File(downloads, "report.pdf").path, shadowOf(request).destination.path)

        downloads.mkdirs()
        File(downloads, "report.pdf").writeText("%PDF")
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // A completion broadcast for a successful id shows a Snackbar. Its action opens the file
        // through the FileProvider's download path with its MIME type.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        val (text, open) = main.snackbar()
        assertEquals("파일이 다운로드 되었습니다.", text)
        open.performClick()
        val view = nextStarted(main)
        assertEquals("application/pdf", view.type)
        assertEquals("content://com.telnevel.aos.fileprovider/download/report.pdf", view.dataString)

        // no app opens it: on to the store
        shadowOf(app).checkActivities(true)
        open.performClick()
        val dialog = latestDialog()
        assertEquals(main.getString(R.string.dialog_warning_moveAppStore), message(dialog))
        // Turned off again so that the store intent itself can start; for this type it opens the
        // store's web page.
        shadowOf(app).checkActivities(false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("https://play.google.com/store/apps", nextStarted(main).dataString)

        // the file is gone
        File(downloads, "report.pdf").delete()
        open.performClick()
        val error = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals("파일을 찾을 수 없습니다. ", error.text.toString())
    }
}
