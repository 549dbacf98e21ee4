/*
 * Hosts the app's main WebView screen and links it to device features. It loads a start URL from
 * the launching intent, restores saved session cookies, and exposes a JavaScript bridge named
 * AtoZBridge through which the page can set the title, log out, copy text, start QR scanning and
 * print labels on a Bixolon printer over Bluetooth. Results from the file chooser, the
 * Bluetooth-enable request and the QR scanner all return through onActivityResult, told apart by
 * request codes 0, 1 and IntentIntegrator.REQUEST_CODE; permission results use codes 0, 1 and
 * 1000. Fields such as filePathCallback, captureUri, fileInfo and pendingBpl carry state from each
 * request to its later result callback.
 */
package com.telnevel.aos

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.bixolon.labelprinter.BixolonLabelPrinter
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.integration.android.IntentIntegrator
import com.telnevel.aos.common.AppTool
import com.telnevel.aos.common.PrefTool
import com.telnevel.aos.common.SystemException
import com.telnevel.aos.databinding.ActivityMainBinding
import com.telnevel.aos.provider.DownloadFile
import com.telnevel.aos.receiver.DownloadReceiver

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity passes itself to AtoZWebChromeClient and to useFileDownLoader, so it also acts as
 * the file chooser listener, the file failure callback and the file name extractor.
 */
class MainActivity : BaseActivity(), FileChooserListener, FileAccessFailCallback, FileNameExtraction {
    private var act: Activity? = null

    private lateinit var _b: ActivityMainBinding

    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var mBixolonLabelPrinter: BixolonLabelPrinter

    /**
     * Pending WebView file chooser callback. It is answered once, with URIs or with null, and then
     * cleared; initFileCallback answers it with null when a request is abandoned.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI where the camera writes its photo. It becomes the chooser result when the
     * returned intent has neither data nor clip items.
     */
    private var captureUri: Uri? = null //촬영 후 업로드용

    private var downloadDir: String? = null
    private var fileInfo: DownloadFile? = null;

    private lateinit var fileAccessFailCallback: FileAccessFailCallback
    private var fileNameExtraction: FileNameExtraction? = null
    private var fileDownloaderReceiver: DownloadReceiver? = null
    /**
     * Kept in memory across the Bluetooth-enable activity. onActivityResult with code 1 reads it
     * to choose between BPL printing and image printing, then clears it.
     */
    private var pendingBpl: Array<String>? = null // 블루투스 활성화 후 출력할 BPL 명령

    /**
     * No-op handler given to the printer constructor, so any messages the printer posts are
     * ignored.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {}
    }

    // <- Barcode Qr or Web Camera 용
    private var qrScanIntegrator: IntentIntegrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(_b.root)
        // The double-back-to-exit flag starts cleared, so the first back press on the root page
        // only warns.
        enableImmediatelyFinish = false;

        mBixolonLabelPrinter = BixolonLabelPrinter(this, mHandler, null)

        val wv = _b.webView
        initWebView(wv)
        // Cookies are installed before loadMainPage, so the first page request already carries the
        // stored session.
        initCookie()
        loadMainPage()
        regBCRObserver()

        initCamera()
        // Registers the download listener and the completion receiver, using this activity for all
        // three callback roles.
        useFileDownLoader(this, this, this)
    }

    private fun loadMainPage() {
        // A missing "mobileMain" extra becomes the text "null" through toString, not a Kotlin
        // null.
        val url = intent.getStringExtra("mobileMain").toString();
        val userInfo = PrefTool.getInstance(applicationContext).userInfo
        // The page loads only when user info is stored. Otherwise a dialog that cannot be
        // cancelled sends the user back to login.
        if (userInfo != null) _b.webView.loadUrl(url)
        else AlertDialog.Builder(this).setMessage("시스템 오류 발생. 재로그인 해주시기 바랍니다.").setCancelable(false).setPositiveButton("로그인화면이동"){_,_ ->
            val intent = Intent(this, LoginActivity::class.java)
            // These flags clear the current task, so pressing back on the login screen cannot
            // return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }.create().show()
    }

    private fun initCookie() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        cookieManager.setAcceptThirdPartyCookies(_b.webView, true)
        // Each stored cookie string is set against the session's domain. Nothing is set when no
        // session is saved.
        PrefTool.getInstance(applicationContext).session?.let { session ->
            session.cookieSet.forEach {
                cookieManager.setCookie(session.domain, it)
            }
        }
    }

    private fun initWebView(wv: WebView) {
        WebView.setWebContentsDebuggingEnabled(true)

        val ws = wv.settings
        // With no cache, every page load goes to the network.
        ws.cacheMode = WebSettings.LOAD_NO_CACHE
        ws.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        ws.textZoom = 100
        ws.setSupportMultipleWindows(false)
        ws.setJavaScriptCanOpenWindowsAutomatically(false)
        ws.setSupportZoom(false)
        ws.builtInZoomControls = false
        ws.useWideViewPort = true
        ws.domStorageEnabled = true
        ws.loadWithOverviewMode = true
        ws.javaScriptEnabled = true

        // Appends ";ZIN-AOS" to the default user agent. Downloads later send whatever user agent
        // the WebView reports.
        ws.userAgentString = ws.userAgentString + ";ZIN-AOS"

        wv.webViewClient = object : WebViewClient() {
            // 모바일 전화
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // tel: links open the dialer with the number filled in but not dialled. Returning
                // true keeps the WebView from trying to load the link itself.
                if (url.startsWith("tel:")) {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startActivity(intent)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        wv.webChromeClient = AtoZWebChromeClient(this)

        // Page scripts reach the bridge as window.AtoZBridge; only methods annotated
        // @JavascriptInterface are callable.
        wv.addJavascriptInterface(JavascriptBridge(), "AtoZBridge")
    }


    /**
     *  이전으로 가기
     */
    override fun onBackPressed() {
        if(_b.webView.originalUrl?.contains("main.do") == false && "http://wms.customer.example/".contains("scs")) {
            _b.webView.loadUrl("javascript:lfn_goBack()")
        }else if (_b.webView.canGoBack() && !"http://wms.customer.example/".contains("scs"))
            _b.webView.goBack()
        else {
            // A second press within WAITING_FINISH_TERM finishes the whole task. The first press
            // only sets the flag and schedules its reset.
            if (enableImmediatelyFinish) finishAffinity()
            else {
                Toast.makeText(this, "종료하시려면 뒤로가기를 한번 더 눌러주세요.", Toast.LENGTH_SHORT).show()
                enableImmediatelyFinish = true
                Handler().postDelayed({ enableImmediatelyFinish = false }, WAITING_FINISH_TERM)
            }
        }
    }

    /**
     * Prints a label image. When Bluetooth is on, it connects to macAddr, fetches the image on a
     * worker thread and prints on the UI thread. When Bluetooth is off, it saves url and copyCnt
     * and asks the user to enable Bluetooth; onActivityResult code 1 then calls this method again.
     */
    fun useBluetooth(macAddr: String, url: String, copyCnt: Int){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled) {
            ActivityCompat.requestPermissions(this, bluetoothPermission, 1)
            mBixolonLabelPrinter.connect(macAddr)
            // If the connection fails, the method stops here with a toast and fetches no image.
            if (!mBixolonLabelPrinter.isConnected) {
                Toast.makeText(this, "기기를 연결할 수 없습니다.", Toast.LENGTH_LONG).show()
                return
            }

            val imgUrl = PrefTool.getInstance(applicationContext).getString("serverUrl")
            var bitmap: Bitmap? = null

            // The image is fetched on a separate thread because Android does not allow network
            // calls on the main thread.
            val thread : Thread = object : Thread() {
                override fun run() {
                    try {
                        val img = URL(imgUrl + url)
                        val conn = img.openConnection() as HttpURLConnection
                        conn.doInput = true
                        conn.connect()
                        val inputStream = conn.inputStream

                        val bmOptions = BitmapFactory.Options()
                        bmOptions.inJustDecodeBounds = false
                        // Decodes at one quarter of the width and height. For example, a 3200x400
                        // source becomes 800x100, one sixteenth of the pixels.
                        bmOptions.inSampleSize = 4
                        // use closes the stream even if decoding throws; decodeStream yields null
                        // when the data is not an image.
                        bitmap = inputStream.use { BitmapFactory.decodeStream(it, null, bmOptions) }
                        conn.disconnect()

                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // 화면 스레드는 이미지 수신을 기다리지 않고, 받은 뒤에 출력한다
                    runOnUiThread {
                        if (bitmap == null) {
                            Toast.makeText(this@MainActivity, "라벨 이미지를 가져올 수 없습니다.", Toast.LENGTH_LONG).show()
                            return@runOnUiThread
                        }
                        // Drawing and printing happen inside one begin/end transaction, and print
                        // sends copyCnt copies.
                        mBixolonLabelPrinter.beginTransactionPrint()
                        mBixolonLabelPrinter.drawBitmap(bitmap, 0, 0, 800, 100, true)
                        mBixolonLabelPrinter.print(1, copyCnt)
                        mBixolonLabelPrinter.endTransactionPrint()

                        // These keys were needed only for the Bluetooth-enable round trip, so they
                        // are cleared once printing is done.
                        PrefTool.getInstance(applicationContext).remove("url")
                        PrefTool.getInstance(applicationContext).remove("copyCnt")
                    }
                }
            }
            thread.start()

        } else {
            // start bluetooth if not enabled
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The values go into preferences because the activity result returns only the request
            // code; onActivityResult reads them back.
            PrefTool.getInstance(applicationContext).putString("url", url)
            PrefTool.getInstance(applicationContext).putInt("copyCnt", copyCnt)
            startActivityForResult(intent, 1)
            mBixolonLabelPrinter.disconnect()
        }
    }

    /**
     * Suspend variant for raw BPL commands, called from IO coroutines. It connects only when not
     * already connected, then joins all commands and sends them as one direct write before
     * printing copyCnt copies.
     */
    suspend fun useBluetoothBPL(macAddr: String, bpl: Array<String>, copyCnt: Int){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled) {
            ActivityCompat.requestPermissions(this, bluetoothPermission, 1)
            if(!mBixolonLabelPrinter.isConnected) mBixolonLabelPrinter.connect(macAddr)
            if (!mBixolonLabelPrinter.isConnected) {
                // This code runs on an IO dispatcher, so the toast is posted to the UI thread.
                runOnUiThread{ Toast.makeText(this, "기기를 연결할 수 없습니다.", Toast.LENGTH_LONG).show() }
                return
            }

            withContext(Dispatchers.IO) {
                mBixolonLabelPrinter.beginTransactionPrint()
                // Commands are joined with no separator. For example, ["AB","C"] sends the bytes
                // of "ABC", so any line endings must already be in the strings.
                var byteArr = byteArrayOf()
                bpl.forEach {
                    // In EUC-KR, ASCII characters encode to one byte and Korean characters to two.
                    byteArr += it.toByteArray(Charset.forName("euc-kr"))
                }
                mBixolonLabelPrinter.executeDirectIo(byteArr, false, 0)
                mBixolonLabelPrinter.print(1, copyCnt)
                mBixolonLabelPrinter.endTransactionPrint()
            }
            PrefTool.getInstance(applicationContext).remove("url")
            PrefTool.getInstance(applicationContext).remove("copyCnt")
            return
        }
        // start bluetooth if not enabled
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // Only copyCnt is saved; the MAC address is read from preferences again after Bluetooth is
        // enabled.
        pendingBpl = bpl
        PrefTool.getInstance(applicationContext).putInt("copyCnt", copyCnt)
        startActivityForResult(intent, 1)
    }

    private fun showUnsupportedBluetoothToast(){
        Toast.makeText(this, "블루투스를 사용할 수 없는 기기입니다. ", Toast.LENGTH_LONG).show()
    }


    // qr scan
    private fun initCamera(){
        // Scan results come back to onActivityResult under IntentIntegrator.REQUEST_CODE;
        // orientation is left unlocked.
        qrScanIntegrator = IntentIntegrator(this)
        qrScanIntegrator?.setOrientationLocked(false)
    }

    private fun performAction(){
        qrScanIntegrator?.initiateScan();
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Code 0 is the chooser started by showChooseFileSelector.
        if (requestCode == 0) {
            // A cancelled chooser still answers the WebView, with null.
            if (resultCode != RESULT_OK) {
                initFileCallback()
                return
            }
            val intent: Intent = data ?: Intent()
            val fileList = ArrayList<Uri>()
            val clipData: ClipData? = intent.clipData
            // A result with no clip items is a single item: the picked URI, or captureUri when the
            // camera returned no data.
            if ((clipData?.itemCount ?: 0) == 0 ) {
                        fileList.add(intent.data ?: captureUri!!)
            }else {
                // With EXTRA_ALLOW_MULTIPLE, a multi-select gallery result arrives as ClipData,
                // one URI per item.
                intent.clipData?.run {
                    for (i in 0 until itemCount) {
                        fileList.add(getItemAt(i).uri)
                    }
                }
            }
            filePathCallback?.onReceiveValue(fileList.toTypedArray())
            filePathCallback = null
        } else if (requestCode == 1) { //블루투스
            // pendingBpl is read and cleared before the result is checked, so declining Bluetooth
            // drops the pending BPL job.
            val bpl = pendingBpl
            pendingBpl = null
            if(resultCode != RESULT_OK){
                runOnUiThread { Toast.makeText(applicationContext, "블루투스 사용을 허용한 후 이용가능합니다. ", Toast.LENGTH_SHORT).show()}
                return
            }
            var macAddr = PrefTool.getInstance(applicationContext).getString("macAddr")
            var url = PrefTool.getInstance(applicationContext).getString("url")
            var copyCnt = PrefTool.getInstance(applicationContext).getInt("copyCnt")
            // The BPL path runs in an IO coroutine because useBluetoothBPL suspends. The image
            // path is called directly because it starts its own thread.
            if (bpl != null) CoroutineScope(Dispatchers.IO).launch { useBluetoothBPL(macAddr, bpl, copyCnt) }
            else useBluetooth(macAddr, url, copyCnt)
        }
        else if (requestCode == IntentIntegrator.REQUEST_CODE) {

            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (result != null) {
                if (result.contents == null) {
                    Toast.makeText(this, "데이터 없음", Toast.LENGTH_LONG).show()
                } else {
                    try {
                        val obj = result.contents
                        // JSONObject.quote turns the scan into a quoted, escaped JavaScript string
                        // literal; for example, a"b becomes "a\"b".
                        _b.webView.evaluateJavascript("onLoadBarcode(${JSONObject.quote(obj)})", null)

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this, result.contents, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // Results with the ZXing code that parseActivityResult cannot read are passed to
                // the superclass.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }





    /**
     * scanner 값 웹 전달
     */
    override fun onBarcodeEvent(barcode: String){
        super.onBarcodeEvent(barcode)
        // Hardware scanner input reaches the page through the same onLoadBarcode function as
        // camera scans.
        _b.webView.evaluateJavascript(String.format("onLoadBarcode(%s);", JSONObject.quote(barcode)), null)
    }

    /**
     * 콜백 처리 Override
     * Interface 구현으로 참조
     */
    override fun selectFileChooser(filePathCallback:  ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?) {
        // Any earlier pending callback is answered with null before the new one is stored.
        // Permission code 1000 then opens the chooser once the permissions are granted.
        initFileCallback()
        this.filePathCallback = filePathCallback
        requestPermission()
    }

    private fun initFileCallback() {
        // Does nothing when no chooser request is pending.
        filePathCallback ?: return
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
    }

    private fun showChooseFileSelector() {
        // The gallery picker is the main target, and the camera intent is added as an initial
        // intent so the chooser offers both.
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
        pickIntent.addCategory(Intent.CATEGORY_DEFAULT)
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

        // The authority must match a FileProvider declared as "<package>.fileprovider". The camera
        // saves the photo to this temp file.
        captureUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", AppTool.getTempImageFileFullPath(this)!!)//file 제공을 위한(camera 실행 후 해당 위치에 파일 save)
        val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
        }

        // Request code 0 routes the result to the file chooser branch of onActivityResult.
        startActivityForResult(
                Intent.createChooser(pickIntent, "작업선택").apply {
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intentCamera))
                },
                0
        )
    }




    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, fileChooserPermission, 1000)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only codes 0 (download storage), 1 (Bluetooth) and 1000 (file chooser) are handled here.
        if (requestCode != 1000 && requestCode != 0 && requestCode != 1 ) return
        val stringId = getSnackbarMsg(requestCode)
        // An empty grantResults array, which Android returns when the request is interrupted,
        // holds no denial and falls through to the granted branches.
        val denied = grantResults.contains(PackageManager.PERMISSION_DENIED)
        if (denied) {
            // Any denial, including a Bluetooth one, also answers a pending file callback with
            // null before the snackbar offers app settings.
            initFileCallback()
            Snackbar.make(_b.webView,  stringId, Snackbar.LENGTH_LONG)
                    .setAction("설정으로 이동") { AppTool.moveAppSetting(this) }.show()
        } else if (requestCode == 0 && fileInfo != null) startFileDownload(fileInfo!!.url, fileInfo!!.name, fileInfo!!.userAgent)
        else if (requestCode == 1000) showChooseFileSelector()
    }

    /**
     * File Downloader
     * @param  url
     * @param  fileName : contentDisposition 에서 파싱
     */
    private fun startFileDownload(url: String, fileName: String, userAgent: String) {
        // Keeps only the last path segment; for example, "../a/b.pdf" becomes "b.pdf", so the file
        // lands directly in Downloads.
        val localName = File(fileName).name
        val request = DownloadManager.Request(Uri.parse(url))
        request.setTitle(localName)
        request.setDescription("file Download..")
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
        request.addRequestHeader("User-Agent", userAgent)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, localName)

        // Only the JSESSIONID pair is forwarded; for example, "JSESSIONID=abc; Path=/" becomes
        // "JSESSIONID=abc". With no stored session the method returns before enqueueing, so
        // nothing downloads.
        PrefTool.getInstance(applicationContext).session?.let { session ->
            session.cookieSet.forEach { cookie ->
                if(cookie.contains("JSESSIONID")){

                    //Session 중 필요한 JSESSION만 가져오기 위한 Parsing
                    val setCookie = cookie.split(';').firstOrNull { it.startsWith("JSESSIONID") }
                    if(setCookie!= null)request.addRequestHeader("Cookie", setCookie)
                }
            }
        } ?: return

        val downloadManager: DownloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // DownloadManager runs the transfer outside the app, and its completion broadcast reaches
        // the DownloadReceiver registered in useFileDownLoader.
        downloadManager.enqueue(request)
    }




    /**
     * 다운로드 완료 Snackbar, open 선택 시 파일 열기
     */
    private fun showSnackbar(fileName:String){
        // Rebuilds the path from the public Downloads folder and the file name, the same
        // destination startFileDownload set.
        val downloadDir =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
            Snackbar.make(_b.webView, "파일이 다운로드 되었습니다.", 5000)
                    .setAction("open") {
                        try{
                            AppTool.openFile(this, downloadDir + File.separator + fileName, "$packageName.fileprovider")
                        }
                        catch (e: ActivityNotFoundException){
                            e.printStackTrace()
                            showFileOpenErrorADialog(fileName, AppTool.getFileMimeTypeForFileFullName(fileName))
                        }
                        catch (e: Throwable){
                            e.printStackTrace()
                            fileAccessFailCallback.onFail(fileName, e)
                        }
                    }
                    .show()
    }

    /**
     * 파일을 열 앱이 없을 때 앱스토어 이동 안내
     */
    private fun showFileOpenErrorADialog(fileName: String, mimeType: String){
        AlertDialog.Builder(this)
                .setTitle(R.string.dialog_warning_fileOpenErrorTitle)
                .setMessage(R.string.dialog_warning_moveAppStore)
                .setCancelable(false)
                .setPositiveButton("확인"){di, _ ->
                    AppTool.moveAppStore(this, fileName, mimeType)
                    di.dismiss()
                }
                .setNegativeButton("취소"){ di,_ ->
                    di.dismiss()
                }
                .create()
                .show()
    }


    /**
     * Below Android 10, writing to public Downloads needs WRITE_EXTERNAL_STORAGE. The arguments
     * are kept in fileInfo, and permission code 0 starts the download once granted.
     */
    private val downloadListener = DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
        val  fileName = AppTool.getFileName(contentDisposition) //fileName 추출 기본구현
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            fileInfo = DownloadFile(fileName, userAgent, url)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            return@DownloadListener
        }
        startFileDownload(url, fileName, userAgent)
    }

    /**
     * 파일다운로드 기능 이용 시작
     * Download Complete receiver 등록, FileError callback 보관, fileNameExtraction callback 설정(Option)
     * @param failCallback : 파일다운로드 실패 이벤트 callback
     * @param fileNameExtraction : 미사용시 기본파라미터 null
     */
    private fun useFileDownLoader(act: Activity, failCallback: FileAccessFailCallback, fileNameExtraction: FileNameExtraction? = null) {
        // The receiver is created only once and reused if this method runs again.
        if (fileDownloaderReceiver == null) fileDownloaderReceiver = DownloadReceiver(object : DownloadReceiver.FileDownloadCallback{
            override fun onDownloadComplete(fileName: String) {
                showSnackbar(fileName)
            }
        })
        this.fileAccessFailCallback = failCallback
        this.fileNameExtraction = fileNameExtraction
        _b.webView.setDownloadListener(downloadListener)
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(fileDownloaderReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    override fun onDestroy() {
        unregisterReceiver(fileDownloaderReceiver)
        super.onDestroy()
    }

    /**
     * 파일 path 경로 설정
     * 필요시 path 지정하여 사용
     * */
    private fun getDownloadPath(dir: String): String{
        // Creates only one folder level, with mkdir. dir should start with a separator; for
        // example, "/Foo" gives "<storage root>/Foo".
        val externalStorageDir: File = Environment.getExternalStorageDirectory()
        val folder = File(externalStorageDir.absolutePath + dir)
        if(!folder.exists()) folder.mkdir()
        return externalStorageDir.toString() + dir
    }

    /**
     * 파일 에러 callback 처리
     * 필요시 error callback 구현
     *
     */
    override fun onFail(fileName: String, throwable: Throwable) {
        // Maps the two SystemException file errors to their own messages; every other throwable
        // gets a generic retry message.
        when(throwable){
            is SystemException.InvalidFilePath -> showErrorAlert("파일을 찾을 수 없습니다. ")
            is SystemException.FailedToOpenFile -> showErrorAlert("파일을 열 수 없습니다.")
            else -> showErrorAlert("시스템오류. 다시 시도해주세요.")
        }
    }




    /**
     * 파일명을 추출하기 위한 callback
     * Return: fileName @[String]
     */
    override fun onRequest(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long): String = contentDisposition.split(";").first { it.startsWith("filename=") }.let { it.subSequence(10, it.length -1) }.toString()


    //region Private Property
    private companion object {
        // Requested with code 1000 before the file chooser opens.
        private val fileChooserPermission = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        private val bluetoothPermission = arrayOf( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Maps permission request codes to denial messages: 1 for Bluetooth, 0 and 1000 for files.
     * Other codes never get here because onRequestPermissionsResult returns early.
     */
    fun  getSnackbarMsg(requestCode: Int):String = when(requestCode){
        1-> getString(R.string.deniedBluetoothPermission)
        0, 1000 -> getString(R.string.deniedFilePermission)
        else -> ""
    }
    //endregion Private Property




    /**
     * JavaScript Interface
     * @JavascriptInterface Annotation 을 붙여
     * html 에서 Activity 의 method 를 직접 호출할 수 있다
     */
    inner class JavascriptBridge {
        /**
         * js 에서 window.AtoZBridge.setTitle(#{title}) 호출->  Activity Title 변경
         */
        @JavascriptInterface fun setTitle(title:String) = runOnUiThread {
            // Bridge methods are invoked off the main thread, so the title change is posted to the
            // UI thread.
            this@MainActivity.title = title
        }

        /**
         * 로그인 화면으로 이동 및 로그인 정보 Pref 에서 삭제
         */
        @JavascriptInterface fun moveLoginActivity(){
            // The stored session and user info are removed before the login screen starts.
            PrefTool.getInstance(applicationContext).let { prefTool ->
                prefTool.removeSession()
                prefTool.removeUserInfo()
            }
            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
            finish()
        }


        /**
         * 전달받은 텍스트를 클립보드에 저장
         */
        @JavascriptInterface fun setToClipboard(text:String){
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("clipData", text))
        }

        /**
         * QR 스캔 카메라 실행
         */
        @JavascriptInterface fun openCamera(){
            // Starts the ZXing scan; its result returns through onActivityResult to onLoadBarcode.
            performAction()
        }

        /**
         * Bluetooth 라벨 이미지 출력
         */
        @JavascriptInterface fun sendBluetoothMacAddr(url: String, copyCnt: Int){
            // Posted to the WebView's UI thread because useBluetooth shows toasts and starts
            // activities.
            _b.webView.post{
                var macAddr = PrefTool.getInstance(applicationContext).getString("macAddr")
                useBluetooth(macAddr, url, copyCnt)
            }
        }

        /**
         * Bluetooth BPL 명령 출력
         */
        @JavascriptInterface
        fun sendBluetoothMacAddrForBPL(bpl: Array<String>, copyCnt: Int){
            // Each call starts its own IO coroutine, which reads the saved MAC address before
            // printing.
            CoroutineScope(Dispatchers.IO).launch {
                var macAddr = PrefTool.getInstance(applicationContext).getString("macAddr")
                useBluetoothBPL(macAddr, bpl, copyCnt)
            }
        }


        /**
         * 이전 페이지 이동 또는 Activity 종료
         */
        @JavascriptInterface fun goBackPage() = runOnUiThread {
            // Same double-press exit logic as onBackPressed, but it goes back in the WebView
            // history whenever that is possible.
            if (_b.webView.canGoBack()) _b.webView.goBack()
            else {
                if (enableImmediatelyFinish) finishAffinity()
                else {
                    Toast.makeText(this@MainActivity, "종료하시려면 뒤로가기를 한번 더 눌러주세요.", Toast.LENGTH_SHORT).show()
                    enableImmediatelyFinish = true
                    Handler().postDelayed({ enableImmediatelyFinish = false }, WAITING_FINISH_TERM)
                }
            }
        }

    }

}
