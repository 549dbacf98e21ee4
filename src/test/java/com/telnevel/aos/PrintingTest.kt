/*
 * Each test calls MainActivity's AtoZBridge print methods and then reads back the bytes that
 * reached the printer socket. setUp prepares the test in four steps. It writes a half-black label
 * image, turns Bluetooth on, stores the printer's MAC and a logged-in user, and starts a thread
 * that copies the socket's output into printed. label() blocks until a ^XZ has arrived, and
 * assertLabelPrinted parses the single graphic command out of that text. Each test varies one
 * condition: Bluetooth off, an image that cannot be fetched, a closed socket, or raw command
 * lines.
 */
package com.telnevel.aos

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.webkit.WebView
import com.telnevel.aos.provider.login.UserData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.Charset
import java.util.UUID

/**
 * The page's print calls, through MainActivity to a paired Bluetooth printer: Robolectric's
 * Bluetooth socket is the printer, and what the app writes to it is read as it comes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintingTest : ServerTest() {
    private val mac = "00:11:22:33:44:55"
    private lateinit var socket: BluetoothSocket
    /**
     * Shared between the reader thread and the test thread, so every access holds its lock.
     */
    private val printed = ByteArrayOutputStream()

    @Before
    fun setUp() {
        // a 64x32 label: black left half, white right half
        val label = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
        // Fills the bitmap white, then clips to columns 0-31 and fills black, so every row is
        // black on its left half and white on its right half.
        Canvas(label).apply { drawColor(Color.WHITE); clipRect(0, 0, 32, 32); drawColor(Color.BLACK) }
        File(server.dir, "files/label").mkdirs()
        // Written as label/1.png under the server's files directory, which is the path the tests
        // pass to the bridge.
        File(server.dir, "files/label/1.png").outputStream().use { label.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Granted first so that the app's Bluetooth calls are not refused for lack of permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID())
        // The sink yields whatever the app writes to this printer socket.
        val sink = shadowOf(socket).outputStreamSink
        // As a daemon thread it never keeps the test JVM running.
        Thread {
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val n = sink.read(buffer)
                    // The thread stops at end of stream, and an IOException also ends it quietly.
                    if (n < 0) break
                    // Locked because label() reads printed from the test thread while this thread
                    // appends to it.
                    synchronized(printed) { printed.write(buffer, 0, n) }
                }
            } catch (e: IOException) {
            }
        }.apply { isDaemon = true }.start()
        pref.putString("serverUrl", "https://server.example/")
        // The saved printer address is this socket's, so the app connects to the test's printer.
        pref.putString("macAddr", mac)
        pref.putUserInfo(UserData("user1", "홍길동", false, null, null, null))
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("mobileMain", "http://server.example/")).setup().get()

    private val MainActivity.bridge
        get() = shadowOf(findViewById<WebView>(R.id.webView)).getJavascriptInterface("AtoZBridge") as MainActivity.JavascriptBridge

    private fun label(): String {
        // ISO-8859-1 maps each byte to one char, so the hex and command text come back unchanged.
        // Waiting for ^XZ means at least one whole label has arrived.
        waitUntil { synchronized(printed) { printed.toString(Charsets.ISO_8859_1).contains("^XZ") } }
        return synchronized(printed) { printed.toString(Charsets.ISO_8859_1) }
    }

    private fun assertLabelPrinted(copies: Int) {
        // the 64x32 image is fetched at a quarter (16x8) and drawn 800 dots wide: 400 rows of 100 bytes
        val text = label()
        // The numbers trace through drawBitmap as follows. The 16x8 image is scaled to 800 dots
        // wide, giving a height of round(8*800/16) = 400 rows. Each row takes (800+7)/8 = 100
        // bytes, so the graphic is 40000 bytes, or 80000 hex digits. A ^PI0 line may come before
        // the label.
        val graphic = Regex("""^(?:\^PI0\r\n)?\^XA\^FO0,0\^GFA,40000,40000,100,([0-9A-F]{80000})\^FS\^PQ(\d+)\^XZ""").find(text)!!
        val rows = graphic.groupValues[1].chunked(200)
        // Each row is 200 hex digits. Only the first and last 20 digits (80 dots per side) are
        // checked, so the midline, where scaling blends black into white, is left unchecked.
        assertTrue(rows.all { it.startsWith("FFFFFFFFFFFFFFFFFFFF") && it.endsWith("00000000000000000000") })
        assertEquals(copies.toString(), graphic.groupValues[2])
    }

    @Test
    fun labelImagePrinted() {
        // The printer's reply is queued on the socket's input before the app connects, so the
        // app's read finds it already waiting.
        shadowOf(socket).inputStreamFeeder.write("XT5-40\r\n".toByteArray())
        open().bridge.sendBluetoothMacAddr("label/1.png", 3)
        assertLabelPrinted(3)
    }

    @Test
    fun bluetoothOffAsksFirstThenPrints() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val main = open()
        main.bridge.sendBluetoothMacAddr("label/1.png", 2)
        // Runs the work that the bridge posted to the main thread.
        ShadowLooper.idleMainLooper()
        // Pulls started-for-result intents one by one until it reaches the enable request, and
        // throws if none matches.
        val ask = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }
            .first { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
        // While the answer is pending, the image path and the copy count are kept in the
        // preferences.
        assertEquals("label/1.png", pref.getString("url"))
        assertEquals(2, pref.getInt("copyCnt"))

        // Refusing only shows a toast, and the same request is answered again below.
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null)
        assertEquals("블루투스 사용을 허용한 후 이용가능합니다. ", ShadowToast.getTextOfLatestToast())

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Bluetooth is on before RESULT_OK arrives, and the earlier print then goes out with 2
        // copies.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null)
        assertLabelPrinted(2)
    }

    @Test
    fun bplWaitsForBluetoothToBeEnabled() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val main = open()
        // Raw command lines take the same Bluetooth-off path as images.
        main.bridge.sendBluetoothMacAddrForBPL(arrayOf("^XA^FO20,20^FD1^FS"), 1)
        var ask: Intent? = null
        waitUntil { ask = shadowOf(main).nextStartedActivityForResult?.intent; ask != null }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask!!.action)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null)
        // The lines go out unchanged, followed by ^PQ1^XZ for one copy; a leading ^PI0 line is
        // allowed.
        assertTrue(label().removePrefix("^PI0\r\n").startsWith("^XA^FO20,20^FD1^FS^PQ1^XZ"))
    }

    @Test
    fun imageThatCannotBeFetchedIsNotPrinted() {
        // the image server answers 3 s later that it has no such image; meanwhile the screen keeps working
        val slow = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            slow.accept().use { Thread.sleep(3000); it.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray()) }
        }.apply { isDaemon = true }.start()
        pref.putString("serverUrl", "http://localhost:${slow.localPort}/")
        shadowOf(socket).inputStreamFeeder.write("XT5-40\r\n".toByteArray())
        val main = open()
        val start = System.currentTimeMillis()
        main.bridge.sendBluetoothMacAddr("label/1.png", 1)
        ShadowLooper.idleMainLooper()
        // The bridge call and the looper idle must finish well inside the 3 s delay, which shows
        // the fetch does not block the main thread.
        assertTrue(System.currentTimeMillis() - start < 2000)
        waitUntil { ShadowToast.getTextOfLatestToast() == "라벨 이미지를 가져올 수 없습니다." }
        // No label was ever started on the printer.
        assertFalse(synchronized(printed) { printed.toString(Charsets.ISO_8859_1) }.contains("^XA"))
        slow.close()
    }

    @Test
    fun printerThatCannotConnect() {
        // Closed beforehand so that the app's connect fails and the connect-failure toast appears.
        socket.close()
        open().bridge.sendBluetoothMacAddr("label/1.png", 1)
        waitUntil { ShadowToast.getTextOfLatestToast() == "기기를 연결할 수 없습니다." }
    }

    @Test
    fun bplCommandsSentAsTheyAre() {
        val lines = arrayOf("^XA^FO20,20^A1N,30,30^FD입고 라벨^FS", "^FO20,60^BCN,80^FD8801234^FS")
        open().bridge.sendBluetoothMacAddrForBPL(lines, 2)
        // The expected bytes are the lines joined with no separator and encoded as EUC-KR, so the
        // Korean text keeps that encoding, followed by ^PQ2^XZ.
        val expected = lines.joinToString("").toByteArray(Charset.forName("EUC-KR")) + "^PQ2^XZ".toByteArray()
        label()
        // copyOf trims the capture to the expected length, so only the start of what was printed
        // is compared.
        assertArrayEquals(expected, synchronized(printed) { printed.toByteArray() }.copyOf(expected.size))
    }
}
