package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the C4000's soft-decoder library (a device SDK). Each scan of the open reader
 * answers through the scan callback, on the main thread, with the barcode in front of it, or with
 * an empty read when there is none.
 */
public class Barcode2DWithSoft {

    private static Barcode2DWithSoft instance;
    private boolean opened;
    private ScanCallback callback;
    private String inFront;

    public interface ScanCallback {
        void onScanComplete(int symbology, int length, byte[] data);
    }

    public static synchronized Barcode2DWithSoft getInstance() {
        if (instance == null) {
            instance = new Barcode2DWithSoft();
        }
        return instance;
    }

    public synchronized boolean open(Context context) {
        opened = true;
        return true;
    }

    public synchronized void close() {
        opened = false;
    }

    public synchronized boolean setParameter(int parameter, int value) {
        return opened;
    }

    public synchronized void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public synchronized void scan() {
        if (!opened || callback == null) return;
        final ScanCallback target = callback;
        final byte[] data = inFront == null ? new byte[0] : inFront.getBytes();
        inFront = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onScanComplete(data.length > 0 ? 1 : 0, data.length, data);
            }
        });
    }

    public void stopScan() {
    }

    /**
     * The device side: a barcode is held in front of the reader.
     */
    public synchronized void putInFront(String barcode) {
        inFront = barcode;
    }
}
