package com.m3.sdk.scannerlib;

import android.content.Context;

/**
 * Stand-in for the Emdoor (M3) scanner library's switch of the scan engine (a device SDK).
 */
public class Barcode {

    static boolean scannerOn;

    public Barcode(Context context) {
    }

    public void setScanner(boolean on) {
        scannerOn = on;
    }
}
