/*
 * Brand and model strings that BCRConfig compares with Build values.
 */
package com.telnevel.aos.provider.barcode

enum class BCREnum(val brand: String, val model: String) {

    Honeywell("Honeywell", ""),
    Zebra("Zebra", ""),
    DSIC_DS4A("Android", "DS5AX"),
    PointMobile("POINTMOBILE", "");
}
