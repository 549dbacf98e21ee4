/*
 * Tests the service layer against PrinterPeer, a loopback socket server that answers each line it
 * reads through a lambda. connect records every received line and points ServiceManager at the
 * peer. Results come back as Messages on a main-looper Handler that copies them into ui. Tests
 * pump the main looper with waitUntil or ShadowLooper and then filter ui by its what code: arg1 of
 * what 1 is read as a state, what 4 carries the model name, what 2 carries query replies and what
 * 7 carries the bonded devices.
 */
package com.bixolon.labelprinter.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.bixolon.labelprinter.BixolonLabelPrinter
import com.telnevel.aos.AppTest
import com.telnevel.aos.waitUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket

/** A network label printer on loopback, answering each command line it gets as answer says. */
class PrinterPeer(private val answer: (String) -> ByteArray?) : Closeable {
    /**
     * Port 0 lets the system pick a free port. Backlog 1 matches the single connection the thread
     * below accepts, and binding to loopback keeps the port off other interfaces.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port = server.localPort

    init {
        // A daemon thread serves one client. Lines are read as ISO-8859-1, so each byte maps to
        // one char, and a null answer keeps the printer silent. The IOException from the peer
        // hanging up or the server closing ends the thread without failing the test.
        Thread {
            try {
                server.accept().use { socket ->
                    socket.getInputStream().bufferedReader(Charsets.ISO_8859_1).forEachLine { line ->
                        answer(line)?.let { socket.getOutputStream().write(it) }
                    }
                }
            } catch (e: java.io.IOException) {
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = server.close()
}

/** The SDK's service layer (ServiceManager, PrinterHandler) against a printer over the network. */
class PrinterServiceTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val ui = mutableListOf<Message>()
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Message.obtain copies msg, because the looper recycles the original once
            // handleMessage returns.
            ui += Message.obtain(msg)
        }
    }
    private val service = ServiceManager(RuntimeEnvironment.getApplication(), handler, null)
    private var peer: PrinterPeer? = null
    private val received = java.util.concurrent.CopyOnWriteArrayList<String>()

    @Before
    fun noModelAwaited() {
        // The flag is static, so it is reset before each test or an earlier test's value would
        // carry over.
        BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false
    }

    @After
    fun closePeer() {
        peer?.close()
    }

    private fun connect(answer: (String) -> ByteArray?) {
        peer = PrinterPeer { received += it; answer(it) }
        // The peer is created first so that its port is known; 3000 is passed as the connect
        // timeout.
        service.connect("127.0.0.1", peer!!.port, 3000)
    }

    private fun states() = ui.filter { it.what == 1 }.map { it.arg1 }

    /** Connects to a printer of model XD5-40d that answers these commands, and waits for its model. */
    private fun connectPrinter(vararg replies: Pair<String, String>) {
        // Every printer answers ^PI0 with its model line. In mapOf a later pair wins, so replies
        // can add entries or override this one.
        val answers = mapOf("^PI0" to "XD5-40d\r\n", *replies)
        connect { answers[it]?.toByteArray(Charsets.ISO_8859_1) }
        waitUntil { ui.any { it.what == 4 } }
    }

    @Test
    fun connectReadsModel() {
        connect { if (it == "^PI0") "XT5-43NR\r\n".toByteArray() else null }
        waitUntil { ui.any { it.what == 4 } }
        assertTrue(service.isConnected)
        // For XT5-43NR the service reports inch 4 and dpi value 3, and the last what-1 message
        // holds 2, then 4, and the model as obj.
        assertEquals(listOf("XT5-43NR", 4, 3), listOf(service.printerModel, service.printerInch, service.getmPrintDpi()))
        assertEquals("XT5-43NR", ui.single { it.what == 4 }.data.getString("device_name"))
        val connected = ui.last { it.what == 1 }
        assertEquals(listOf(2, 4, "XT5-43NR"), listOf(connected.arg1, connected.arg2, connected.obj))

        service.disconnect()
        // The disconnect is reported through the looper, so the looper is idled before the last
        // state is read.
        ShadowLooper.idleMainLooper()
        assertFalse(service.isConnected)
        assertEquals(0, states().last())
    }

    @Test
    fun noModelWithinTenSecondsDisconnects() {
        // The peer never answers ^PI0. After state 1, advancing the looper clock 10 seconds runs
        // the pending timeout, which disconnects with 0 as the last state.
        connect { null }
        waitUntil { states().contains(1) }
        assertTrue(service.isConnected)
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(service.isConnected)
        assertEquals(0, states().last())
    }

    @Test
    fun lateEmptyModelReplyEndsTheTimeout() {
        // Only ^PI2 gets a reply, an empty line. Once process 6 has drawn it, the 10-second idle
        // brings no disconnect, and the states stay 1 then 0.
        connect { if (it == "^PI2") "\r\n".toByteArray() else null }
        waitUntil { states().contains(1) }
        service.executeCommand(6, 0)
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(listOf(1, 0), states())
        assertTrue(service.isConnected)
    }

    @Test
    fun commandsEndWithTheTerminator() {
        connectPrinter()
        service.executeCommand("^XY", false)
        // The reader yields ^XY as a line only once a terminator follows it, so this wait proves
        // the terminator was sent.
        waitUntil { "^XY" in received }
    }

    @Test
    fun statusAndInfoQueries() {
        connectPrinter("^cu" to "1", "^cp" to "\u0000\u0040", "^PI2" to "V1.02\r\n", "^XY" to "OK\r\n")
        // The connect-time messages are dropped, so only the query replies remain.
        ui.clear()
        for (process in listOf(3, 4, 6, 13)) {
            service.executeCommand(process, 0)
            ShadowLooper.idleMainLooper()
        }
        service.executeCommand(7, "^XY")
        ShadowLooper.idleMainLooper()
        val replies = ui.filter { it.what == 2 }
        // Processes 3 and 4 both report as 2 and carry raw bytes. Processes 6 and 13 both give the
        // version line without its CR LF, while the command 7 reply keeps its CR LF.
        assertEquals(listOf(2, 2, 6, 13, 7), replies.map { it.arg1 })
        assertArrayEquals("1".toByteArray(), replies[0].obj as ByteArray)
        assertArrayEquals(byteArrayOf(0x00, 0x40), replies[1].obj as ByteArray)
        assertEquals(listOf("V1.02", "V1.02", "OK\r\n"), replies.drop(2).map { it.obj })
    }

    @Test
    fun pairedPrintersFound() {
        // BLUETOOTH_CONNECT is granted first so that bonded devices can be read; the set arrives
        // as obj of the what-7 message.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        service.findBluetoothPrinters()
        ShadowLooper.idleMainLooper()
        assertEquals(setOf(printer), ui.single { it.what == 7 }.obj)
    }

    @Test
    fun modelNames() {
        // Returns model, inch and dpi after setting a name directly. SRP-770IV maps to SRP-770III,
        // and an unknown name such as LX-300 gives an empty name and zeros.
        fun model(name: String) = service.run { setPrinterModel(name); listOf(printerModel, printerInch, getmPrintDpi()) }
        assertEquals(listOf("XT5-40NR", 4, 2), model("XT5-40NR"))
        assertEquals(-300 to 32000, service.minRFIDPosition to service.maxRFIDPosition)
        assertEquals(listOf("XT5-40N", 4, 2), model("XT5-40N"))
        assertEquals(listOf("SRP-770III", 4, 2), model("SRP-770III"))
        assertEquals(listOf("SRP-770III", 4, 2), model("SRP-770IV"))
        assertEquals(listOf("SRP-E770III", 4, 2), model("SRP-E770III"))
        assertEquals(listOf("", 0, 0), model("LX-300"))
    }

    @Test
    fun handlerAssemblesLinesAcrossReads() {
        // The handler gets data messages directly. The partial line V1. is held until 02 CR LF
        // completes it, and finishing the line sets the current process back to 0.
        val printerHandler = PrinterHandler(service, app, handler)
        printerHandler.setCurrentProcess(6)
        printerHandler.obtainMessage(2, "V1.".toByteArray()).sendToTarget()
        printerHandler.obtainMessage(2, "02\r\n".toByteArray()).sendToTarget()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("V1.02"), ui.map { it.obj })
        assertEquals(0, printerHandler.currentProcess)
    }

    @Test
    fun writeWaitsForACompleteReply() {
        connectPrinter("A" to "0", "B" to "\u0008\u0000", "C" to "XYZ\r\n", "D" to "\r\n")
        fun timed(command: String): Pair<String, Boolean> {
            val start = System.currentTimeMillis()
            val reply = service.Write("$command\r\n".toByteArray(), false)
            // Returns the reply with whether it took under 2.5 seconds. Single bytes, the two-byte
            // reply and a CR LF-ended line return quickly, but the bare CR LF reply to D does not.
            return String(reply, Charsets.ISO_8859_1) to (System.currentTimeMillis() - start < 2500)
        }
        assertEquals("0" to true, timed("A"))
        assertEquals("\u0008\u0000" to true, timed("B"))
        assertEquals("XYZ\r\n" to true, timed("C"))
        assertEquals("\r\n" to false, timed("D"))
    }
}
