package org.pelvomex.ticketscanner.activities;

import android.util.Log;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import org.pelvomex.ticketscanner.camera.GraphicOverlay;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
 * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private OnBarcodeScannedListener listener;

    public interface OnBarcodeScannedListener {
        void onBarcodeScanned(String barcode);
    }

    BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay) {
        mGraphicOverlay = barcodeGraphicOverlay;
    }

    public void setBarcodeListener(OnBarcodeScannedListener listener) {
        this.listener = listener;
    }

    /**
     * Called once per newly detected barcode, so the listener hears each barcode when it first
     * appears rather than on every frame. With no listener set, only the tracker is made.
     */
    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        if (listener != null) {
            listener.onBarcodeScanned(barcode.displayValue);
        }
        Log.v("asdasd", "BarcodeTrackerFactory create " + barcode.displayValue);
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic);
    }
}
