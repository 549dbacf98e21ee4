package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stands in for the label-printer maker's SDK: a Bluetooth printer, reached through an RFCOMM
 * serial-port socket to the device with the given MAC address. The port and timeout are not used.
 */
public class BluetoothService extends ConnectivityManager {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothService(Context context) {
    }

    @Override
    public int connect(String address, int port, int timeout, boolean flag) {
        try {
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            return opened(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
