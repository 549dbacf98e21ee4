package com.telnevel.aos

import android.os.Looper
import org.robolectric.Shadows.shadowOf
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
