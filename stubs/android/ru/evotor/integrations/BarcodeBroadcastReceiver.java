package ru.evotor.integrations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stand-in for the Evotor integration library's scanner receiver (a device SDK). The register's
 * scanner broadcasts each barcode it reads; this receiver hands it to onBarcodeReceived.
 */
public abstract class BarcodeBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_BARCODE = "ru.evotor.integrations.BARCODE";
    private static final String EXTRA_BARCODE = "barcode";

    public static final IntentFilter BARCODE_INTENT_FILTER = new IntentFilter(ACTION_BARCODE);

    public abstract void onBarcodeReceived(String barcode, Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        onBarcodeReceived(intent.getStringExtra(EXTRA_BARCODE), context);
    }

    /**
     * The device side: the scanner reads this barcode.
     */
    public static void putInFront(Context context, String barcode) {
        context.sendBroadcast(new Intent(ACTION_BARCODE).putExtra(EXTRA_BARCODE, barcode));
    }
}
