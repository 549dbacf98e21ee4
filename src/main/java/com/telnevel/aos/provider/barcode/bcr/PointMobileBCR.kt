/*
 * Gives receive-only settings for one scanner type. It has no setup intents and a null release
 * intent. Its filter matches ACTION_CAPTURE, and its extra key is EXTRA_CAPTURE.
 */
package com.telnevel.aos.provider.barcode.bcr

import android.content.Intent
import android.content.IntentFilter
import com.telnevel.aos.provider.barcode.IBCRService

class PointMobileBCR(
    private val profile: String
) : IBCRService {

    override fun getBarcodeScannerInitialIntents() = listOf<Intent>()

    /**
     * Matches only ACTION_CAPTURE, which is also the action that getReceiverActionKey returns.
     */
    override fun getReceiverIntentFilter(): IntentFilter {
        return IntentFilter(ACTION_CAPTURE)
    }

    override fun getReceiverActionKey() = ACTION_CAPTURE

    override fun getReceiverExtraKey() = EXTRA_CAPTURE

    override fun getBarcodeScannerReleaseIntent(): Intent? = null


    companion object {
        const val ACTION_CAPTURE = "device.scanner.EVENT"
        const val EXTRA_CAPTURE = "EXTRA_EVENT_DECODE_VALUE"
    }

}
