/*
 * Runs the startup sequence: it fetches a version record, compares its version code with the
 * installed one, and either offers an APK update or moves on to login. Moving on opens the login
 * screen after a one-second delay, unless saved preferences ask for auto-login; in that case it
 * posts the stored credentials and token and opens the main screen on a 200 status. An update
 * streams the downloaded body to a file on a background thread. That thread's progress messages
 * return through a main-looper handler, which shows progress and starts installation at the end.
 * Version and login failures fall through to the login flow, while download failures show a toast.
 */
package com.telnevel.aos

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import com.telnevel.aos.common.AppTool
import com.telnevel.aos.common.Download
import com.telnevel.aos.common.FileDownloadRunnable
import com.telnevel.aos.common.PrefTool
import com.telnevel.aos.common.SystemException
import com.telnevel.aos.databinding.ActivitySplashBinding
import com.telnevel.aos.provider.ApiResult
import com.telnevel.aos.provider.RetrofitProvider
import com.telnevel.aos.provider.login.ILoginService
import com.telnevel.aos.provider.login.RequestLoginData
import com.telnevel.aos.provider.login.ResponseLoginData
import com.telnevel.aos.provider.splash.ISplashService
import com.telnevel.aos.provider.splash.VersionData
import okhttp3.ResponseBody
import retrofit2.Call
import java.io.File

class SplashActivity : BaseActivity() {
    private lateinit var _b: ActivitySplashBinding
    /**
     * Base address for the login and download services, and the prefix joined to the mobileMain
     * path handed to MainActivity.
     */
    private val BASE_URL = "https://wms.client.example/"

    // Receives download progress messages posted by FileDownloadRunnable
    private val handler: Handler by lazy {
        // Bound to the main looper, so messages posted from the download thread update views on
        // the UI thread. Returning true marks every message as handled.
        Handler(mainLooper) {
            when(it.obj){
                is Download.Start->{
                    _b.progress.visibility = View.VISIBLE
                }
                is Download.Ing->{
                    _b.progress.progress = (it.obj as Download.Ing).percent
                }
                is Download.Error->{
                    failUpdateApk()
                }
                is Download.End->{
                    // The End message carries the path the runnable wrote to, and installation
                    // starts from that file.
                    AppTool.installApk(this, File((it.obj as Download.End).path))
                }
                else->{}
            }
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _b = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(_b.root)

        setLogo(_b.imgLogo)
        getToken()
        enableAutoLoading = false

        checkVersion()
    }

    private fun checkVersion(){
        Log.d("checkVersion", "START----------")
        val service: ISplashService = RetrofitProvider.getInstance(BuildConfig.VERSION_URL).create(ISplashService::class.java)
        // The service call gets the full URL, built by joining VERSION_URL and the release path.
        requestHttpConnection("", service.getVersionData("${BuildConfig.VERSION_URL}atoz/wms/app/release/app_release_update"), object : RestServiceCallback<VersionData>() {
            override fun onSuccess(call: Call<VersionData>?, data: VersionData?) {
                data?.let {
                    Log.d("checkVersion", "VERSION_CODE : ${it.versionCode}")
                    Log.d("checkVersion", "FORCE : ${it.force}")
                    Log.d("checkVersion", "DOWNLOAD_URL : ${it.apkFileUrl}")

                    val currentVersion = AppTool.getVersionCode(this@SplashActivity)
                    val latestVersion = it.versionCode
                    Log.d("checkVersion", "currentVersion : $currentVersion latestVersion : $latestVersion")

                    // Example: installed 12 and server 12 go to login, while installed 11 and
                    // server 12 show the update dialog.
                    if(currentVersion >= latestVersion){
                        processAutoLogin()
                    }else{
                        showUpdateAlert(it)
                    }
                }
            }

            // A failed version check does not block startup and continues as if no update existed.
            override fun onFailure(call: Call<VersionData>?, t: Throwable) {
                processAutoLogin()
            }
        })
        Log.d("checkVersion", "END----------")
    }

    private fun showUpdateAlert(data: VersionData){
        AlertDialog.Builder(this)
            .setCancelable(false)
            .apply {
                val newVersion = data.versionCode
                // With force true, the dialog has only the update button and cannot be cancelled,
                // so the user must update. In the else branch, the negative button chained onto
                // setMessage lets the user skip and continue to login.
                if(data.force == true) setMessage("새로운 버전(${newVersion})이 있습니다. 다운로드가 시작됩니다.")
                else setMessage("새로운 버전(${newVersion})이 있습니다. 업데이트 하시겠습니까?")
                    .setNegativeButton("나중에"){ _, _ -> processAutoLogin() }
            }
            .setPositiveButton("업데이트") { _, _ -> updateApk(data.apkFileUrl) }
            .create()
            .show()
    }

    private fun processAutoLogin(){
        val pref = PrefTool.getInstance(applicationContext).userInfo
        // Missing user info or auto-login turned off sends the user to the login screen instead of
        // posting credentials.
        if(pref == null || !pref.autoLogin) moveLoginActivity()
        else autoLogin(pref.userId, pref.USER_PW!!)
    }

    private fun autoLogin(id:String, pw:String){
        val service = RetrofitProvider.getInstance(BASE_URL).create(ILoginService::class.java)
        val token = PrefTool.getInstance(applicationContext).getString("token")
        val request = RequestLoginData(id, pw,token)
        val call = service.login(request)

        requestHttpConnection(BASE_URL, call, object :RestServiceCallback<ApiResult<ResponseLoginData>>(){
            override fun onSuccess(call: Call<ApiResult<ResponseLoginData>>?, result: ApiResult<ResponseLoginData>?) {
                // A null body is routed through onFailure, so it ends at the login screen like a
                // network error.
                if(result == null) onFailure(call, SystemException.EmptyDate("LoginData is empty!!"))
                else{
                    // Any status other than 200, with a non-null result, is treated as a rejected
                    // login.
                    if(result.statusCode != 200){
                        moveLoginActivity()
                    }else{
                        val intent = Intent(this@SplashActivity, MainActivity::class.java).apply {
                            putExtra("mobileMain", BASE_URL + result.data.mobileMain)
                            // Clearing the task makes MainActivity the new root, so Back cannot
                            // return to this splash screen.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                    }
                }
            }

            override fun onFailure(call: Call<ApiResult<ResponseLoginData>>?, t: Throwable) {
                moveLoginActivity()
            }
        })
    }

    private fun updateApk(apkFileUrl:String) {
        Log.d("updateApk", "STAT----------")
        val service: ISplashService = RetrofitProvider.getInstance(BASE_URL).create(ISplashService::class.java)
        requestHttpConnection("", service.downloadApk(apkFileUrl), object: RestServiceCallback<ResponseBody>(){
            override fun onSuccess(call: Call<ResponseBody>?, data: ResponseBody?) {
                data?.let {
                    val inputStream = it.byteStream()
                    val contentLength = it.contentLength()
                    // The APK is written to a fixed temp.apk name inside the app's external files
                    // directory.
                    val targetFilePath = "${getExternalFilesDir(null)!!.absolutePath}${File.separator}temp.apk"
                    val runnable = FileDownloadRunnable(inputStream, contentLength, targetFilePath, handler)
                    val thread = Thread(runnable)
                    // The stream is read on a separate thread to keep the main thread free.
                    // Progress reaches the handler as Download messages.
                    thread.start()
                    Log.d("updateApk", "STAT----------SUCCESS")
                }?: onFailure(call, SystemException.EmptyDate("ResponseBody is null"))
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable) {
                failUpdateApk()
                Log.d("updateApk", "STAT----------FAIL")
            }
        })
    }

    private fun moveLoginActivity() {
        // Waits one second before opening login, then finishes this activity so it leaves the back
        // stack.
        Handler().postDelayed({
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }, 1000)
    }

    private fun failUpdateApk(){
        // Called both for a failed download request and for a Download.Error reported by the
        // runnable.
        Toast.makeText(this, "업데이트 파일을 다운로드 받지 못했습니다. 관리자에게 문의해주세요.", Toast.LENGTH_SHORT).show()
    }
}
