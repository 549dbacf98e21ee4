package com.bixolon.commonlib.connectivity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stands in for the label-printer maker's SDK: one link to a printer. Each kind of link opens
 * its streams in connect; writing, reading and closing are the same for all. The state is 2
 * while connected and 0 otherwise, as ServiceManager tests it.
 */
public abstract class ConnectivityManager {
    private Closeable link;
    private InputStream input;
    private OutputStream output;
    private int state = 0;
    private int maxPacketSize = 1024;
    private int delayTime = 0;

    /**
     * Returns 0 once connected, -1 when the printer can't be reached.
     */
    public abstract int connect(String address, int port, int timeout, boolean flag);

    protected int opened(Closeable link, InputStream input, OutputStream output) {
        this.link = link;
        this.input = input;
        this.output = output;
        state = 2;
        return 0;
    }

    public int getConnectionState() {
        return state;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    /**
     * Sends data in packets of at most maxPacketSize bytes, delayTime ms apart. Returns 0 when
     * all of it was written and -1 otherwise.
     */
    public int write(byte[] data) {
        if (state != 2) return -1;
        try {
            for (int offset = 0; offset < data.length; offset += maxPacketSize) {
                if (offset > 0 && delayTime > 0) Thread.sleep(delayTime);
                output.write(data, offset, Math.min(maxPacketSize, data.length - offset));
                output.flush();
            }
            return 0;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int write(String data) {
        return write(data.getBytes());
    }

    /**
     * Waits up to timeout ms for bytes and returns those that have arrived, or null when none
     * did.
     */
    public byte[] read(int timeout) {
        if (state != 2) return null;
        try {
            long end = System.currentTimeMillis() + timeout;
            while (input.available() == 0) {
                if (System.currentTimeMillis() >= end) return null;
                Thread.sleep(10);
            }
            byte[] buffer = new byte[input.available()];
            int length = input.read(buffer);
            return length <= 0 ? null : Arrays.copyOf(buffer, length);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void disconnect() {
        state = 0;
        try {
            if (link != null) link.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        link = null;
    }
}
