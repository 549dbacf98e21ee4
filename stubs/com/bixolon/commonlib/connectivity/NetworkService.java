package com.bixolon.commonlib.connectivity;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stands in for the label-printer maker's SDK: a network printer, reached over TCP at
 * address:port. A timeout of 0 waits as long as the system does.
 */
public class NetworkService extends ConnectivityManager {
    public NetworkService(Context context) {
    }

    @Override
    public int connect(String address, int port, int timeout, boolean flag) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), timeout);
            return opened(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
