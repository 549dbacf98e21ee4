package com.bixolon.commonlib.connectivity.searcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * Stands in for the label-printer maker's SDK: the printers to choose from are the adapter's
 * paired (bonded) devices.
 */
public class BXLBluetooth {
    public static Set<BluetoothDevice> getPairedDevices() {
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    }
}
