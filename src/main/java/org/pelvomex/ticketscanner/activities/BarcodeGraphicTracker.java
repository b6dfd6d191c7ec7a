package org.pelvomex.ticketscanner.activities;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import org.pelvomex.ticketscanner.camera.GraphicOverlay;

/**
 * Shows a barcode's graphic on the overlay while the barcode is seen, moves it with each update,
 * and removes it once the barcode is missing or gone.
 */
class BarcodeGraphicTracker extends Tracker<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
        this.overlay = overlay;
        this.graphic = graphic;
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
