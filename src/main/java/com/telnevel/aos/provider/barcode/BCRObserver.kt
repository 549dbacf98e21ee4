/*
 * Ties barcode receiver registration to the activity's start and stop events. On start, the
 * service's setup broadcasts are sent once per process, guarded by a companion flag shared by
 * every observer, and then a receiver is registered with the service's filter. On stop, that
 * receiver is unregistered.
 */
package com.telnevel.aos.provider.barcode

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.telnevel.aos.BaseActivity
import com.telnevel.aos.receiver.BCRReceiver

/**
 * BCR Lifecycle Observer
 *
 * @param act callback activity
 * @property bcrService BCR 서비스 객체
 * @constructor
 */
class BCRObserver(private val act: BaseActivity) : LifecycleObserver {

    companion object {
        /**
         * Process-wide, so observers on later activities skip the setup broadcasts.
         */
        var isInitialized = false
    }

    private var receiver: BCRReceiver? = null
    private val bcrService: IBCRService = BCRConfig.getBCRService(act.packageName)

    /**
     * REGISTER RECEIVER
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun registerReceiver() {
        if (!isInitialized) {
            for (intent in bcrService.getBarcodeScannerInitialIntents())
                act.sendBroadcast(intent)

            isInitialized = true
        }

        act.registerReceiver(
            receiver ?: BCRReceiver(act).also {
                receiver = it
            }, bcrService.getReceiverIntentFilter()
        )
    }

    /**
     * UNREGISTER RECEIVER
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun unregisterReceiver() {
        // Any exception is only printed, not rethrown.
        try {
            act.unregisterReceiver(this.receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
