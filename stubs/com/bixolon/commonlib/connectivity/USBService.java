package com.bixolon.commonlib.connectivity;

import android.content.Context;

/**
 * Plain stand-in for the label-printer maker's USB link: there is no USB printer here, so
 * connect fails and the state stays not connected.
 */
public class USBService extends ConnectivityManager {
    public USBService(Context context) {
    }

    @Override
    public int connect(String address, int port, int timeout, boolean flag) {
        return -1;
    }
}
