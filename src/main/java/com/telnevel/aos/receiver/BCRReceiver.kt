/*
 * Turns barcode-scanner broadcasts into onBarcodeEvent calls on the activity, reading the payload
 * by the service's extra key and dropping empty or failure values.
 */
package com.telnevel.aos.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.telnevel.aos.BaseActivity
import com.telnevel.aos.provider.barcode.BCRConfig
import com.telnevel.aos.provider.barcode.BCREnum
import kotlin.text.Charsets

class BCRReceiver(private val activity: BaseActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val bcrService = BCRConfig.getBCRService(activity.packageName)

        val barcode: String? = when (intent?.action) {
            bcrService.getReceiverActionKey() -> when (Build.BRAND) {
                // PointMobile devices send the scan as a byte array, which is decoded here as
                // UTF-8, while other brands send a string.
                BCREnum.PointMobile.brand -> intent?.getByteArrayExtra(bcrService.getReceiverExtraKey())?.toString(Charsets.UTF_8)
                else -> intent?.getStringExtra(bcrService.getReceiverExtraKey())
            }
            else -> null
        }

        // Unmatched actions yield null, and null, "-1" and "READ_FAIL" are all ignored.
        if (barcode == null || barcode.equals("-1") || barcode.equals("READ_FAIL"))
            return

        activity.onBarcodeEvent(barcode)
    }
}
