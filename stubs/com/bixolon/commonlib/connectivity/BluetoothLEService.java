package com.bixolon.commonlib.connectivity;

import android.content.Context;

/**
 * Plain stand-in for the label-printer maker's Bluetooth LE link: there is no LE printer here,
 * so connect fails and the state stays not connected.
 */
public class BluetoothLEService extends ConnectivityManager {
    public BluetoothLEService(Context context) {
    }

    @Override
    public int connect(String address, int port, int timeout, boolean flag) {
        return -1;
    }
}
