/*
 * Scanner contract: BCRObserver sends its initial intents once and registers a receiver with its
 * filter.
 */
package com.telnevel.aos.provider.barcode

import android.content.Intent
import android.content.IntentFilter

interface IBCRService {

    fun getReceiverActionKey(): String

    fun getReceiverExtraKey(): String

    fun getBarcodeScannerInitialIntents(): List<Intent>

    fun getBarcodeScannerReleaseIntent(): Intent?

    fun getReceiverIntentFilter(): IntentFilter
}
