package com.telnevel.aos

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.compat.Compatibility
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.telnevel.aos.common.PrefTool
import com.telnevel.aos.provider.barcode.BCRConfig
import com.telnevel.aos.provider.barcode.BCRObserver
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the main looper, with its clock, until cond holds: HTTP callbacks arrive there from
 * OkHttp's threads, and delayed posts wait for the clock.
 */
fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/**
 * The stub server (stubs/stubserver) in a process of its own, serving the data folder dir
 * (users.csv, settings.properties, files/). Its output lines are kept in log.
 */
class StubServerProcess(val dir: File) : Closeable {
    val log = CopyOnWriteArrayList<String>()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-cp", "target/classes", "stubserver.StubServer",
        "$dir/users.csv", "$dir/settings.properties", "$dir/files", "target/stub-tls"
    ).redirectErrorStream(true).start()

    init {
        Thread { process.inputStream.bufferedReader().forEachLine { println("[stub] $it"); log.add(it) } }
            .apply { isDaemon = true }.start()
        val end = System.currentTimeMillis() + 30000
        while ("ready" !in log) {
            check(process.isAlive && System.currentTimeMillis() < end) { "stub server did not start" }
            Thread.sleep(50)
        }
    }

    /** Sets the version the update check answers, and the APK's path on the update host. */
    fun version(code: Int, force: Boolean, apk: String = "apk/app.apk") {
        File(dir, "settings.properties").writeText(
            "version.code=$code\nversion.force=$force\nversion.apk=https://www.vendor.example/$apk\nmain.page=bm/client/main/main.do\n"
        )
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        /** A server on a fresh copy of the shipped data in stubs/data. */
        fun onCopyOfShippedData(): StubServerProcess {
            val dir = File("target/stub-data")
            dir.deleteRecursively()
            File("stubs/data").copyRecursively(dir)
            return StubServerProcess(dir)
        }
    }
}

/**
 * Base of the app's tests. The app's singletons (and FileProvider's cache of folders) outlive a
 * test in Robolectric's sandbox, holding the last test's context and choices, so each test starts
 * without them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetSingletons() {
        for ((cls, field) in listOf(PrefTool::class.java to "instance", FirebaseMessaging::class.java to "instance",
                BCRConfig::class.java to "bcrService")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        BCRObserver.isInitialized = false
        // One external storage, as on a device: Robolectric puts its root apart from the public folders.
        val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ShadowEnvironment.setExternalStorageDirectory(publicDownloads.parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
        // As a device's compat framework does for the manifest's targetSdkVersion 33: the change
        // that redacts BluetoothDevice.toString() (265103382) applies from target 34 on only.
        val target = RuntimeEnvironment.getApplication().applicationInfo.targetSdkVersion
        Compatibility.setBehaviorChangeDelegate(object : Compatibility.BehaviorChangeDelegate {
            override fun isChangeEnabled(changeId: Long) = changeId != 265103382L || target >= 34
        })
    }

    val pref get() = PrefTool.getInstance(RuntimeEnvironment.getApplication())

    /** The activity that activity started next, once it has; the system's permission requests are passed over. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil {
            next = shadowOf(activity).nextStartedActivity
            next != null && next!!.action != PackageManager.ACTION_REQUEST_PERMISSIONS
        }
        return next!!
    }

    fun latestDialog(): AlertDialog {
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    /** The message of the dialog that shows, which is then closed. */
    fun takeDialogMessage(): String = latestDialog().let { it.dismiss(); message(it) }
}

/** A test of the app against the stub server, which runs on a fresh copy of the shipped data. */
abstract class ServerTest : AppTest() {
    lateinit var server: StubServerProcess

    @Before
    fun startServer() {
        server = StubServerProcess.onCopyOfShippedData()
    }

    @After
    fun stopServer() = server.close()
}
