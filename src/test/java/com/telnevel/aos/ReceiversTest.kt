/*
 * Checks the app's receivers and its web chrome client by calling onReceive and onShowFileChooser
 * directly rather than sending broadcasts. ScanRecorder is a bare BaseActivity that keeps every
 * barcode handed to onBarcodeEvent, so BCRReceiver's filtering shows up as the list of scans it
 * ends with. device() changes the emulated brand and model, and tests call it before the scanner
 * service is chosen.
 */
package com.telnevel.aos

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.ValueCallback
import android.webkit.WebView
import com.telnevel.aos.provider.barcode.BCRConfig
import com.telnevel.aos.provider.barcode.bcr.BaseBCR
import com.telnevel.aos.provider.barcode.bcr.DsicBCR
import com.telnevel.aos.provider.barcode.bcr.HoneyWellBCR
import com.telnevel.aos.provider.barcode.bcr.PointMobileBCR
import com.telnevel.aos.provider.barcode.bcr.ZebraBCR
import com.telnevel.aos.receiver.BCRReceiver
import com.telnevel.aos.receiver.DownloadReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Takes the scans that reach it. */
class ScanRecorder : BaseActivity() {
    val scans = mutableListOf<String>()
    override fun onBarcodeEvent(barcode: String) {
        scans += barcode
    }
}

class ReceiversTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Singletons are reset after the brand and model change, so the next getBCRService call
     * chooses from the new values.
     */
    private fun device(brand: String, model: String = "") {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setModel(model)
        resetSingletons()
    }

    @Test
    fun scannerServiceByBrandAndModel() {
        fun service() = BCRConfig.getBCRService(app.packageName).javaClass
        // The brand alone picks the Honeywell, Zebra and Point Mobile services. For the brand
        // Android the model decides: DS5AX gives DsicBCR and DS4A falls back to BaseBCR, as does
        // another brand such as samsung.
        device("Honeywell"); assertEquals(HoneyWellBCR::class.java, service())
        device("Zebra"); assertEquals(ZebraBCR::class.java, service())
        device("Android", "DS5AX"); assertEquals(DsicBCR::class.java, service())
        device("Android", "DS4A"); assertEquals(BaseBCR::class.java, service())
        device("POINTMOBILE"); assertEquals(PointMobileBCR::class.java, service())
        device("samsung"); assertEquals(BaseBCR::class.java, service())
    }

    @Test
    fun scanReceiverDropsFailedReadsAndOtherActions() {
        // The activity is only created, not resumed, and the receiver is handed it directly.
        val recorder = Robolectric.buildActivity(ScanRecorder::class.java).create().get()
        val receiver = BCRReceiver(recorder)
        // Of these three scans, only A-01 is kept: -1 and READ_FAIL are dropped as failed reads.
        for (data in listOf("A-01", "-1", "READ_FAIL")) receiver.onReceive(app, Intent(BaseBCR.ACTION_CAPTURE).putExtra("data", data))
        // On this default device the Honeywell action is ignored.
        receiver.onReceive(app, Intent(HoneyWellBCR.ACTION_CAPTURE).putExtra("data", "B-02"))
        assertEquals(listOf("A-01"), recorder.scans)

        device("POINTMOBILE")
        // Once the device is Point Mobile, its own action is accepted and the byte-array extra is
        // decoded back into text.
        receiver.onReceive(app, Intent(PointMobileBCR.ACTION_CAPTURE).putExtra(PointMobileBCR.EXTRA_CAPTURE, "바코드-3".toByteArray()))
        assertEquals(listOf("A-01", "바코드-3"), recorder.scans)
    }

    @Test
    fun downloadReceiverReportsSuccessOnly() {
        val names = mutableListOf<String>()
        val receiver = DownloadReceiver(object : DownloadReceiver.FileDownloadCallback {
            override fun onDownloadComplete(fileUri: String) {
                names += fileUri
            }
        })
        fun download(name: String) = DownloadManager.Request(Uri.parse("http://wms.client.example/file/$name"))
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            .let { it to app.getSystemService(DownloadManager::class.java)!!.enqueue(it) }
        fun complete(id: Long) = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        val (request, id) = download("list.xlsx")

        shadowOf(request).status = DownloadManager.STATUS_FAILED
        // A failed download reports nothing.
        receiver.onReceive(app, complete(id))
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // A successful status under another action also reports nothing; only
        // ACTION_DOWNLOAD_COMPLETE counts.
        receiver.onReceive(app, Intent(Intent.ACTION_VIEW).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        assertEquals(emptyList<String>(), names)
        receiver.onReceive(app, complete(id))
        // The callback receives the destination file name, not the URL.
        assertEquals(listOf("list.xlsx"), names)

        // a later download reports its own file, not the earlier one
        val (next, nextId) = download("report.pdf")
        shadowOf(next).status = DownloadManager.STATUS_SUCCESSFUL
        receiver.onReceive(app, complete(nextId))
        assertEquals(listOf("list.xlsx", "report.pdf"), names)
    }

    @Test
    fun chromeClientHandsFileChooserToItsListener() {
        val web = WebView(app)
        val asked = mutableListOf<ValueCallback<Array<Uri>>>()
        val callback = ValueCallback<Array<Uri>> {}
        // With a listener, the client passes the callback on to it and returns true.
        assertTrue(AtoZWebChromeClient { cb, _ -> asked += cb }.onShowFileChooser(web, callback, null))
        assertEquals(listOf(callback), asked)
        // Without a listener, or with a null callback, the client returns false; the size check
        // below shows the listener was not called for the null callback.
        assertFalse(AtoZWebChromeClient().onShowFileChooser(web, callback, null))
        assertFalse(AtoZWebChromeClient { cb, _ -> asked += cb }.onShowFileChooser(web, null, null))
        assertEquals(1, asked.size)
    }
}
