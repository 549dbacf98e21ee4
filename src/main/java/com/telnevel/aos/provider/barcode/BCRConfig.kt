/*
 * Picks and caches one barcode scanner service for the device: the first call reads Build.BRAND
 * and Build.MODEL, matches the brand against BCREnum, and builds that vendor's implementation with
 * the shared profile name, or BaseBCR when nothing matches.
 */
package com.telnevel.aos.provider.barcode

import android.os.Build

import com.telnevel.aos.provider.barcode.bcr.BaseBCR
import com.telnevel.aos.provider.barcode.bcr.DsicBCR
import com.telnevel.aos.provider.barcode.bcr.HoneyWellBCR
import com.telnevel.aos.provider.barcode.bcr.PointMobileBCR
import com.telnevel.aos.provider.barcode.bcr.ZebraBCR

object BCRConfig {
    private const val PROFILE = "AtoZ"

    /**
     * Once set, later calls return this cached object, so a different packageName passed later is
     * ignored.
     */
    private var bcrService: IBCRService? = null

    fun getBCRService(packageName: String): IBCRService {
        bcrService?.also {
            return it
        }

        val brand = Build.BRAND
        val model = Build.MODEL
        bcrService = when (brand) {
            BCREnum.Honeywell.brand -> HoneyWellBCR(PROFILE)
            BCREnum.Zebra.brand -> ZebraBCR(PROFILE, packageName)
            BCREnum.DSIC_DS4A.brand -> {
                // The brand "Android" is too generic, so the model must also equal DS5AX.
                if (model == BCREnum.DSIC_DS4A.model)
                    DsicBCR(PROFILE)
                else
                    BaseBCR()
            }
            BCREnum.PointMobile.brand -> PointMobileBCR(PROFILE)
            else -> BaseBCR()
        }

        return bcrService!!
    }

}
