package com.m3.sdk.scannerlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Emdoor (M3) scanner library's manager (a device SDK). While the scan engine is
 * switched on, a barcode put in front of the scanner reaches the listeners of the newest manager
 * on the main thread.
 */
public class BarcodeManager {

    private static BarcodeManager current;
    private final List<BarcodeListener> listeners = new ArrayList<>();

    public BarcodeManager(Context context) {
        current = this;
    }

    public void addListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    /**
     * The device side: the scanner reads this barcode.
     */
    public static void putInFront(final String barcode) {
        if (current == null || !Barcode.scannerOn) return;
        final BarcodeManager manager = current;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BarcodeListener listener : manager.listeners) {
                    listener.onBarcode(barcode);
                }
            }
        });
    }
}
