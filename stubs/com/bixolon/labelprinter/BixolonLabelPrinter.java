package com.bixolon.labelprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.labelprinter.service.ServiceManager;
import com.bixolon.labelprinter.utility.Utility;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the label-printer maker's SDK: the printer object that the app drives. It talks
 * to the printer through the SDK's own ServiceManager over Bluetooth, and writes labels in a
 * ZPL-style command language: ^XA opens a label, ^FO places a field, ^GFA carries a 1-bit
 * graphic as hex, ^FS ends the field, ^PQ sets the quantity and ^XZ prints.
 */
public class BixolonLabelPrinter {
    /**
     * Set while the printer's answer to the model query is awaited (PrinterHandler).
     */
    public static boolean MESSAGE_CHECKED_MODEL_NAME = false;

    private final ServiceManager mServiceManager;

    private ByteArrayOutputStream transaction = null;
    private boolean labelOpen = false;

    public BixolonLabelPrinter(Context context, Handler handler, Looper looper) {
        mServiceManager = new ServiceManager(context, handler, looper);
    }

    public void connect(String address) {
        mServiceManager.connect(address);
    }

    public boolean isConnected() {
        return mServiceManager.isConnected();
    }

    public void disconnect() {
        mServiceManager.disconnect();
    }

    /**
     * What is drawn and printed from here on is collected and sent in one write by
     * endTransactionPrint.
     */
    public void beginTransactionPrint() {
        transaction = new ByteArrayOutputStream();
        mServiceManager.transactionPrint = true;
    }

    public void endTransactionPrint() {
        byte[] collected = transaction == null ? new byte[0] : transaction.toByteArray();
        transaction = null;
        mServiceManager.transactionPrint = false;
        mServiceManager.Write(collected);
    }

    /**
     * Scales the bitmap to width dots (keeping its proportions), makes it 1-bit with black for
     * pixels darker than level (0 to 255), spreading each pixel's error to its neighbours when
     * dithering, and places it at x,y. A null bitmap draws nothing.
     */
    public void drawBitmap(Bitmap bitmap, int x, int y, int width, int level, boolean dithering) {
        if (bitmap == null) return;
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);

        // Luminance over a white background, so transparent pixels count as white.
        float[] grey = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float lum = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p);
            float alpha = Color.alpha(p) / 255f;
            grey[i] = lum * alpha + 255 * (1 - alpha);
        }

        int rowBytes = (width + 7) / 8;
        byte[] graphic = new byte[rowBytes * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = row * width + col;
                boolean black = grey[i] < level;
                if (black) graphic[row * rowBytes + col / 8] |= (byte) (0x80 >> (col % 8));
                if (dithering) {
                    // Floyd-Steinberg error diffusion
                    float error = grey[i] - (black ? 0 : 255);
                    if (col + 1 < width) grey[i + 1] += error * 7 / 16;
                    if (row + 1 < height) {
                        if (col > 0) grey[i + width - 1] += error * 3 / 16;
                        grey[i + width] += error * 5 / 16;
                        if (col + 1 < width) grey[i + width + 1] += error / 16;
                    }
                }
            }
        }

        String command = (labelOpen ? "" : "^XA") + "^FO" + x + "," + y + "^GFA," + graphic.length
                + "," + graphic.length + "," + rowBytes + "," + Utility.toHexString(graphic) + "^FS";
        labelOpen = true;
        send(command.getBytes());
    }

    /**
     * Ends the label: set times copies labels are printed.
     */
    public void print(int set, int copies) {
        labelOpen = false;
        send(("^PQ" + (set * copies) + "^XZ").getBytes());
    }

    /**
     * Sends the bytes as they are. With hasResponse, outside a transaction, the reply is awaited
     * and responseLength bytes of it are handed to the handler.
     */
    public void executeDirectIo(byte[] command, boolean hasResponse, int responseLength) {
        if (transaction == null && hasResponse) mServiceManager.Write(command, true, responseLength);
        else send(command);
    }

    private void send(byte[] command) {
        if (transaction != null) transaction.write(command, 0, command.length);
        else mServiceManager.Write(command);
    }
}
