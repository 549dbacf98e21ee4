/*
 * Builds the intents that claim and later release a scanner service, plus the keys for receiving
 * its scan results. getBarcodeScannerInitialIntents returns one claim intent aimed at
 * BARCODE_SERVICE. That intent carries the profile and a properties bundle that names
 * ACTION_CAPTURE, which is also the action the receiver filter matches.
 * getBarcodeScannerReleaseIntent builds a matching release intent for the same package.
 */
package com.telnevel.aos.provider.barcode.bcr

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.telnevel.aos.provider.barcode.IBCRService

class HoneyWellBCR(
    private val profile: String
) : IBCRService {

    override fun getBarcodeScannerInitialIntents(): List<Intent> {
        return listOf(
            Intent(ACTION_CLAIM_SCANNER).apply {
                // Setting the package makes the intent explicit, so only BARCODE_SERVICE can
                // receive it.
                `package` = BARCODE_SERVICE
                putExtra(EXTRA_SCANNER, EXTRA_SCANNER_VALUE)
                putExtra(EXTRA_PROFILE, profile)
                // The nested properties set a true flag and name ACTION_CAPTURE, the same action
                // that getReceiverIntentFilter and getReceiverActionKey use.
                val properties = Bundle().apply {
                    putBoolean(ACTION_KEY_BARCODE_DATA_INTENT, true)
                    putString(ACTION_KEY_BARCODE_DATA, ACTION_CAPTURE)
                }
                putExtra(EXTRA_PROPERTIES, properties)
            },
        )
    }

    override fun getReceiverIntentFilter(): IntentFilter {
        return IntentFilter(ACTION_CAPTURE)
    }

    override fun getReceiverActionKey() = ACTION_CAPTURE

    override fun getReceiverExtraKey() = EXTRA_CAPTURE

    /**
     * Builds a fresh intent on each call with no extras, holding only the release action and the
     * same package as the claim intent.
     */
    override fun getBarcodeScannerReleaseIntent() = Intent().apply {
        action = ACTION_RELEASE_SCANNER
        `package` = BARCODE_SERVICE
    }


    companion object {
        const val ACTION_CAPTURE = "com.honeywell.sample.action.BARCODE_DATA"
        const val EXTRA_CAPTURE = "data"

        const val BARCODE_SERVICE = "com.intermec.datacollectionservice"
        const val ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER"
        const val ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER"

        const val EXTRA_SCANNER_VALUE = "dcs.scanner.imager"
        const val EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER"
        const val EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE"
        const val EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES"

        const val ACTION_KEY_BARCODE_DATA_INTENT = "DPR_DATA_INTENT"
        const val ACTION_KEY_BARCODE_DATA = "DPR_DATA_INTENT_ACTION"
    }

}
