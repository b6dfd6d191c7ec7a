package com.m3.sdk.scannerlib;

/**
 * Stand-in for the Emdoor (M3) scanner library's listener (a device SDK).
 */
public interface BarcodeListener {
    void onBarcode(String barcode);

    void onBarcode(String category, String barcode);

    void onGetSymbology(int type, int symbology);
}
