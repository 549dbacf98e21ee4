/*
 * Supplies receive-only settings for one scanner type. It has no setup intents and no release
 * intent. It only provides an IntentFilter for ACTION_CAPTURE, and its action and extra keys come
 * from the companion constants.
 */
package com.telnevel.aos.provider.barcode.bcr

import android.content.Intent
import android.content.IntentFilter
import com.telnevel.aos.provider.barcode.IBCRService

class DsicBCR(
    private val profile: String
) : IBCRService {

    override fun getBarcodeScannerInitialIntents() = listOf<Intent>()

    /**
     * Builds a new filter on each call that matches only ACTION_CAPTURE, the same action that
     * getReceiverActionKey returns.
     */
    override fun getReceiverIntentFilter(): IntentFilter {
        return IntentFilter(ACTION_CAPTURE)
    }

    override fun getReceiverActionKey() = ACTION_CAPTURE

    override fun getReceiverExtraKey() = EXTRA_CAPTURE

    override fun getBarcodeScannerReleaseIntent(): Intent? = null


    companion object {
        const val ACTION_CAPTURE = "app.dsic.barcodetray.BARCODE_BR_DECODING_DATA"
        const val EXTRA_CAPTURE = "EXTRA_BARCODE_DECODED_DATA"
    }

}
