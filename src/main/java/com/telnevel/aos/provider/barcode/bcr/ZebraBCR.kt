/*
 * Builds two configuration intents for a scanner service, plus the receiver settings for its scan
 * results. Both intents use ACTION_CAPTURE and carry sBundle under EXTRA_KEY_SET_CONFIG. sBundle
 * names the profile, asks for it to be created if absent, and lists packName with a "*" activity
 * list. Before the second intent is built, an INTENT plugin config that sets intent output to
 * ACTION_CAPTURE is added. No release intent is built.
 */
package com.telnevel.aos.provider.barcode.bcr

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.telnevel.aos.provider.barcode.IBCRService

class ZebraBCR(
    private val profile: String,
    private val packName: String,
) : IBCRService {

    override fun getBarcodeScannerInitialIntents(): List<Intent> {
        val sBundle = Bundle().apply {
            putString("PROFILE_NAME", profile)
            putString("PROFILE_ENABLED", "true")
            putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
            val bMain = Bundle().apply {
                putString("PLUGIN_NAME", "BARCODE")
                putString("RESET_CONFIG", "true")
                putBundle("PARAM_LIST", Bundle())
            }
            putBundle("PLUGIN_CONFIG", bMain)
            val bParams = Bundle().apply {
                putString("PACKAGE_NAME", packName)
                // The activity list holds a single "*" entry, paired with packName as the package.
                putStringArray("ACTIVITY_LIST", arrayOf("*"))
            }
            putParcelableArray("APP_LIST", arrayOf(bParams))
            remove("PLUGIN_CONFIG")
        }

        val sIntent = Intent().apply {
            action = ACTION_CAPTURE
            putExtra(EXTRA_KEY_SET_CONFIG, sBundle)
        }

        // This second config bundle selects the INTENT plugin. Its PARAM_LIST enables intent
        // output, sets ACTION_CAPTURE as the intent action, and gives a delivery value of "2".
        val bConfig = Bundle().apply {
            putString("PLUGIN_NAME", "INTENT")
            putString("RESET_CONFIG", "true")
            val bParams = Bundle().apply {
                putString("intent_output_enabled", "true")
                putString("intent_action", ACTION_CAPTURE)
                putString("intent_delivery", "2")
            }
            putBundle("PARAM_LIST", bParams)
        }
        sBundle.putBundle("PLUGIN_CONFIG", bConfig)

        val sIntent2 = Intent().apply {
            action = ACTION_CAPTURE
            putExtra(EXTRA_KEY_SET_CONFIG, sBundle)
        }

        // The intents are returned in build order: first the one made before PLUGIN_CONFIG is put
        // back, then the one made after.
        return listOf(sIntent, sIntent2)
    }

    override fun getBarcodeScannerReleaseIntent() = null

    /**
     * The filter matches two actions, but getReceiverActionKey reports only FILTER_ACTION_CAPTURE.
     * A broadcast with ACTION_CAPTURE_SERVICE therefore passes the filter while carrying an action
     * that differs from that key.
     */
    override fun getReceiverIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction(FILTER_ACTION_CAPTURE)
            addAction(ACTION_CAPTURE_SERVICE)
        }
    }

    override fun getReceiverActionKey() = FILTER_ACTION_CAPTURE

    override fun getReceiverExtraKey() = EXTRA_KEY_ACTION_CAPTURE_DATA


    companion object {
        const val ACTION_CAPTURE = "com.symbol.datawedge.api.ACTION"
        const val ACTION_CAPTURE_SERVICE = "com.zebra.datacapture1.service.ACTION"
        const val EXTRA_KEY_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG"
        const val EXTRA_KEY_ACTION_CAPTURE_DATA = "com.symbol.datawedge.data_string"
        const val FILTER_ACTION_CAPTURE = "com.zebra.datacapture1.ACTION"
    }

}
