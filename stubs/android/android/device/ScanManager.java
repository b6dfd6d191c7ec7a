package android.device;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the scan manager of Urovo and UBX firmware (a device). Once the scanner is open, a
 * barcode put in front of it goes out as the device's "urovo.rcv.message" broadcast, its bytes
 * under "barocode" and their count under "length".
 */
public class ScanManager {

    private static boolean opened;

    public void openScanner() {
        opened = true;
    }

    /**
     * The device side: the scanner reads this barcode.
     */
    public static void putInFront(Context context, String barcode) {
        if (!opened) return;
        byte[] bytes = barcode.getBytes();
        context.sendBroadcast(new Intent("urovo.rcv.message")
                .putExtra("barocode", bytes)
                .putExtra("length", bytes.length)
                .putExtra("barcodeType", (byte) 0));
    }
}
