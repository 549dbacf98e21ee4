/*
 * Base activity that gives subclasses a Retrofit request helper, plus shared helpers for barcode
 * observation, FCM token storage, logos and error alerts. requestHttpConnection shows a
 * full-screen loading overlay, enqueues the call and hides the overlay in either outcome.
 * Successful responses have their Set-Cookie headers saved through PrefTool as the session for the
 * given server URL before RestServiceCallback.onSuccess runs. The overlay binding is inflated in
 * onCreate, so requests must start only after super.onCreate.
 */
package com.telnevel.aos

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.telnevel.aos.common.PrefTool
import com.telnevel.aos.common.ResponseException
import com.telnevel.aos.databinding.LayoutLoadingBinding
import com.telnevel.aos.provider.barcode.BCRObserver
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseActivity : AppCompatActivity() {
    /**
     * When false, no overlay is shown for new requests, but callbacks still hide an overlay that
     * was attached earlier.
     */
    protected var enableAutoLoading = true
    var enableImmediatelyFinish = true
    private var immediatelyFinish = false
    /**
     * Keeps the overlay from being added more than once, and lets callbacks skip hiding when it
     * was never attached.
     */
    private var attachLoadingLayout = false

    private var vibrator:Vibrator? = null

    /**
     * Set in onCreate; any earlier access throws UninitializedPropertyAccessException.
     */
    private lateinit var _b: LayoutLoadingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _b = LayoutLoadingBinding.inflate(layoutInflater)
    }

    private fun addLoadingLayout() {
        addContentView(_b.root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }


    protected fun <T>requestHttpConnection(serverUrl: String, call: Call<T>, callback: RestServiceCallback<T>) {

        if(enableAutoLoading) {
            if(!attachLoadingLayout) {
                addLoadingLayout()
                attachLoadingLayout = true
            }
            _b.loading.visibility = View.VISIBLE
        }

        // On Android, Retrofit delivers these callbacks on the main thread, so touching the
        // overlay view here is allowed.
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if(attachLoadingLayout) {
                    _b.loading.visibility = View.GONE
                }
                // Non-2xx responses become a ResponseException carrying the HTTP code and message,
                // and no cookies are stored for them.
                if(!response.isSuccessful) {
                    callback.onFailure(call, ResponseException(response.code(), response.message()))
                    return
                }

                // The set merges identical Set-Cookie strings, and it is passed to setSession even
                // when empty.
                val cookies = hashSetOf<String>()
                response.headers().values("Set-Cookie").forEach { cookieString ->
                    cookies.add(cookieString)
                }
                PrefTool.getInstance(applicationContext).setSession(serverUrl, cookies)
                Log.d("-----------------------------------cookies = ${cookies.size}", "")

                // The body can be null, for example on an empty successful response.
                callback.onSuccess(call, response.body())
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                if(attachLoadingLayout) {
                    _b.loading.visibility = View.GONE
                }
                t.printStackTrace()
                callback.onFailure(call, t)
            }
        })
    }


    protected fun regBCRObserver() {
        // The observer is tied to this activity's lifecycle, so a subclass calls this once,
        // typically during creation.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        lifecycle.addObserver(BCRObserver(this))
    }

    /**
     * No-op by default; subclasses override it to react to scanned barcodes.
     */
    open fun onBarcodeEvent(barcode: String) {}

    abstract class RestServiceCallback<T> {
        abstract fun onSuccess(call: Call<T>?, result: T?)
        abstract fun onFailure(call: Call<T>?, t: Throwable)
    }

    open fun getToken() {
        // The token arrives asynchronously and is stored under "token" only on success; failures
        // are silently ignored.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (!it.isSuccessful) {
                return@addOnCompleteListener
            } else {
                PrefTool.getInstance(applicationContext).putString("token", it.result.toString())
            }
        }
    }

    fun setLogo(imageView: ImageView) {
        // With app_name "abc", this looks up the drawable "abc_logo".
        val logoName = getString(R.string.app_name) + "_logo"
        imageView.setImageResource(resIdByName(logoName, "drawable"))
    }

    fun setBottomLogo(imageView: ImageView) {
        val bottomLogoName = getString(R.string.app_name) + "_bottom_logo"
        imageView.setImageResource(resIdByName(bottomLogoName, "drawable"))
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, and the "zin_logo"
     * fallback applies only to a null name.
     */
    private fun resIdByName(resIdName: String?, resType: String): Int {
        resIdName?.let {
            return resources.getIdentifier(it, resType, packageName)
        }
        return resources.getIdentifier("zin_logo", resType, packageName)
    }

    fun showErrorAlert(msg: String) {
        // The dialog cannot be cancelled, so the only way to close it is the positive button,
        // which has no listener and just dismisses it.
        val errorAlert = AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("확인", null)
            .create()
        errorAlert.show()
    }


    companion object {
        const val WAITING_FINISH_TERM = 2000L
    }
}
