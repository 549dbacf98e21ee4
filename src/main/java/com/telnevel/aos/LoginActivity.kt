/*
 * Login screen that lists paired Bluetooth devices in a spinner, normalizes a saved server URL,
 * and sends the entered credentials to a login service. onCreate requests Bluetooth permissions
 * and fills the spinner if access is already granted, then fixes up serverUrl and prefills the
 * last user id. A click on the login button checks the fields, requires a selected device, and
 * calls login(), whose callback either saves the user and opens MainActivity at serverUrl plus the
 * returned main page path, or shows an error dialog. serverUrl is assigned only in onCreate and
 * read by the click listener and login(), so neither may run before onCreate.
 */
package com.telnevel.aos

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.telnevel.aos.common.AppTool
import com.telnevel.aos.common.PrefTool
import com.telnevel.aos.common.ResponseException
import com.telnevel.aos.common.SystemException
import com.telnevel.aos.databinding.ActivityLoginBinding
import com.telnevel.aos.provider.ApiResult
import com.telnevel.aos.provider.RetrofitProvider
import com.telnevel.aos.provider.login.ILoginService
import com.telnevel.aos.provider.login.RequestLoginData
import com.telnevel.aos.provider.login.ResponseLoginData
import com.telnevel.aos.provider.login.UserData
import retrofit2.Call

class LoginActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var bluetoothAdapter: BluetoothAdapter
    private val devicesList = arrayListOf<BluetoothDevice>()
    private lateinit var spinner: Spinner
    /**
     * Normalized in onCreate so that it starts with a scheme and ends with a slash.
     */
    private lateinit var serverUrl: String
    /**
     * Read from preferences on every login() call and sent along with the id and password.
     */
    private lateinit var token: String

    override fun onCreate(savedInstanceState: Bundle?) {
        binding = ActivityLoginBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)

        //블루투스 권한변경
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // setupPrinterList writes to binding.printerSpinner, so binding must already be inflated
        // before this call.
        setupBluetoothPermission()
        setContentView(binding.root)

        setLogo(binding.imgLogo)

        // 버전정보 설정
        val versionName = AppTool.getVersionName(this)
        binding.txtVersion.text = "Version(release) : $versionName"

        //로그인 버튼
        binding.btnLogin.setOnClickListener(BtnLoginListener())
        serverUrl = PrefTool.getInstance(applicationContext).getString("serverUrl")

        if (serverUrl.isEmpty())
            serverUrl = "https://server.example/"
        if (!serverUrl.startsWith("http")) {
            if (!serverUrl.startsWith("https")) {
                serverUrl = "https://$serverUrl"
            }
        }
        // moveMain joins serverUrl and the main page path with no separator, so the trailing slash
        // is what divides them.
        if (!serverUrl.endsWith("/"))
            serverUrl = "$serverUrl/"

        //아이디 입력
        val userId = PrefTool.getInstance(applicationContext).getString("userId")
        binding.txtId.setText(userId)
    }

    //region Bluetooth
    private val bluetoothPermission = arrayOf(
        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT
    )

    /**
     * All four permissions are requested only when the adapter is enabled, using request code 1,
     * which onRequestPermissionsResult matches. Listing paired devices needs BLUETOOTH below
     * Android 12 (S) and BLUETOOTH_CONNECT from S on. Without that permission the spinner stays
     * empty until the permission callback.
     */
    private fun setupBluetoothPermission() {
        if (bluetoothAdapter.isEnabled) {
            ActivityCompat.requestPermissions(this, bluetoothPermission, 1)
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                setupPrinterList()
            }
        } else if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            setupPrinterList()
        }
    }

    // 권한 요청 화면에서 블루투스 권한을 허용한 경우
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only BLUETOOTH_CONNECT is checked here, whatever the SDK level.
        if (requestCode == 1 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
            setupPrinterList()
    }

    /**
     * A result other than OK shows a toast and returns. OK with no bonded devices also toasts and
     * returns. super is reached only when devices exist.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(
                applicationContext,
                "블루투스 사용을 허용한 후 이용가능합니다. ",
                Toast.LENGTH_SHORT
            ).show()
            return
        } else {
            //블루투스 연결할 Device 가 없는경우
            if (bluetoothAdapter.bondedDevices.toList().isEmpty()) {
                Toast.makeText(
                    applicationContext,
                    "연결 가능한 기기가 없습니다. 기기 연결 후 이용가능하십니다. ",
                    Toast.LENGTH_LONG
                ).show()
                return
            } else {
                setupPrinterList()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    //페어링된 기기들 목록 조회
    private fun setupPrinterList() {
        // ArrayAdapter shows each item's toString, which for BluetoothDevice is its MAC address.
        // An empty set leaves the spinner without an adapter, so selectedItem stays null and the
        // login button stops at the printer dialog.
        val pairedDevices: Set<BluetoothDevice> = bluetoothAdapter.bondedDevices

        // 페어링 정보를 스피너 콤포넌트에 보여준다.
        // Paired device list
        if (pairedDevices.toList().isNotEmpty()) {
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, pairedDevices.toList())
            binding.printerSpinner.adapter = adapter
            setupSpinnerHandler()
        }
    }

    //블루투스 Spinner 클릭 시
    private fun setupSpinnerHandler() {
        binding.printerSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selects the same position again. The handler has no other effect.
                binding.printerSpinner.setSelection(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    //endregion Bluetooth

    //Login Button Listener
    inner class BtnLoginListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Holds the device's address string, or null when the spinner has no items.
            val macAddr = binding.printerSpinner.selectedItem?.toString()
            val userId = binding.txtId.text.toString()
            val userPw = binding.txtPw.text.toString()
            val chkLogin = binding.chkLogin.isChecked
            Log.d(
                "loginClickLister",
                "{txt_id : $userId} {txt_pw : ***} {txt_url : $serverUrl} {chk_login : $chkLogin}"
            )

            //ServerUrl 저장
            PrefTool.getInstance(applicationContext).putString("serverUrl", serverUrl.trim())

            //로그인 정보 확인
            if (isEmptyAlert(userId, "아이디를 입력하세요.")) return
            if (isEmptyAlert(userPw, "패스워드를 입력하세요.")) return

            if (macAddr != null) {
                login(userId, userPw)
                // Stored right after login() is started, whatever the login outcome.
                PrefTool.getInstance(applicationContext).putString("macAddr",macAddr)
            } else {
                // Confirming opens the system Bluetooth settings and closes this screen.
                AlertDialog.Builder(this@LoginActivity)
                    .setMessage("프린터를 연결 후 로그인해주세요.")
                    .setPositiveButton("확인") { dialog, which ->
                        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        finish();
                    }
                    .create().show()
            }

        }
    }

    fun login(id: String, pw: String) {

        token = PrefTool.getInstance(applicationContext).getString("token")

        Log.d("-----------------------------Token", token)

        //Login Service 호출
        val baseService = RetrofitProvider.getInstance(serverUrl).create(ILoginService::class.java)
        val call =
            baseService.login(RequestLoginData(id, pw, token))

        requestHttpConnection(
            serverUrl,
            call,
            object : RestServiceCallback<ApiResult<ResponseLoginData>>() {
                override fun onFailure(call: Call<ApiResult<ResponseLoginData>>?, t: Throwable) {
                    // A ResponseException is shown with its HTTP code. Any other throwable shows
                    // its localized message, or an empty string.
                    val message: String =
                        if (t is ResponseException) {
                            "[${t.httpCode}] 처리 중 오류가 발생했습니다. 관리자에게 문의해주세요."
                        } else {
                            (t.localizedMessage ?: "")
                        }
                    AlertDialog.Builder(this@LoginActivity).setMessage(message)
                        .setPositiveButton("확인") { dialog, which -> }.create().show()
                }

                override fun onSuccess(call: Call<ApiResult<ResponseLoginData>>?, result: ApiResult<ResponseLoginData>?) {
                    // A null result skips this block and reaches the elvis at the end, which
                    // routes to onFailure with a SystemException. That path shows its localized
                    // message.
                    result?.let {
                        var responseMessage = ""
                        val statusCode = it.statusCode
                        // Success is judged by the statusCode in the response body, not by the
                        // transport layer.
                        if (statusCode == 200) {
                            val loginData = it.data.loginData
                            // With auto-login checked, the entered password and the autoLogin flag
                            // are set on loginData before it is saved to preferences.
                            if (binding.chkLogin.isChecked) {
                                loginData.USER_PW = pw
                                loginData.autoLogin = true
                            }
                            // Preference 에 유저정보 저장
                            saveUserInfo(loginData)
                            // Saved separately so that onCreate can prefill the id field next
                            // time.
                            PrefTool.getInstance(applicationContext).putString("userId",loginData.userId)

                            moveMain(serverUrl, it.data.mobileMain)
                            finish()
                            // Leaves only the let block. The trailing elvis does nothing because
                            // result is not null.
                            return@let
                        }

                        //실패일 경우 statusCode로 판단
                        responseMessage = if (it.responseMessage.isNotEmpty()) {
                            it.responseMessage
                        } else {
                            "[${it.statusCode}] 처리 중 오류가 발생했습니다. 관리자에게 문의해주세요."
                        }
                        AlertDialog.Builder(this@LoginActivity).setMessage(responseMessage)
                            .setPositiveButton("확인") { dialog, which -> }.create().show()
                    }
                    //예외처리 - onSuccess 에서 null 이면,  SystemException 발생
                    result ?: onFailure(call, SystemException.EmptyDate("LoginData is Empty"))
                }
            })
    }

    private fun saveUserInfo(modelLogin: UserData) {
        //Preference 에 유저정보 저장
        PrefTool.getInstance(applicationContext).putUserInfo(modelLogin)
    }

    private fun moveMain(serverUrl: String, mainPageUrl: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("mobileMain", "${serverUrl}${mainPageUrl}")
        startActivity(intent)
        finish()
    }

    //입력된 값이 비었을 경우 alert
    fun isEmptyAlert(inputData: String, msg: String): Boolean {
        // Only a zero-length string counts as empty, so whitespace passes. It returns true after
        // showing the dialog so that the caller returns.
        return if (inputData.isEmpty()) {
            AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton("확인") { dialog, which -> }.create().show()
            true
        } else false
    }
}
