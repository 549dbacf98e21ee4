/*
 * Describes a scanner that needs no setup or release step: it has no initial intents and a null
 * release intent, and its receiver settings come from the single capture action and extra name
 * below.
 */
package com.telnevel.aos.provider.barcode.bcr

import android.content.Intent
import android.content.IntentFilter
import com.telnevel.aos.provider.barcode.IBCRService

class BaseBCR() : IBCRService {

    override fun getBarcodeScannerInitialIntents() = listOf<Intent>()

    override fun getReceiverIntentFilter(): IntentFilter {
        return IntentFilter(ACTION_CAPTURE)
    }

    override fun getReceiverActionKey() = ACTION_CAPTURE

    override fun getReceiverExtraKey() = EXTRA_CAPTURE

    /**
     * Returns null rather than an intent, because no release step is built here.
     */
    override fun getBarcodeScannerReleaseIntent(): Intent? = null


    companion object {
        const val ACTION_CAPTURE = "com.atoz.base.utils.barcode.DATA"
        const val EXTRA_CAPTURE = "data"
    }

}
