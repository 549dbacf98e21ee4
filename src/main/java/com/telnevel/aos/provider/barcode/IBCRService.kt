package com.telnevel.aos.provider.barcode

import android.content.Intent
import android.content.IntentFilter

/**
 * Per-vendor broadcast contract: setup intents, release intent and the filter for scan results.
 */
interface IBCRService {

    val receiverActionKey: String

    val receiverExtraKey: String

    val barcodeScannerInitialIntents: List<Intent>

    val barcodeScannerReleaseIntent: Intent

    val receiverIntentFilter: IntentFilter
}
