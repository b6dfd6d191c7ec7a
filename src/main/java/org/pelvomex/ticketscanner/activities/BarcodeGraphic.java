/*
 * Draws a green, 4-pixel stroked rectangle around the latest barcode, mapping its bounding box
 * from preview-frame coordinates to overlay pixels with translateX and translateY. updateItem
 * swaps in the new barcode and asks for a redraw, and nothing is drawn until a barcode with a box
 * has arrived.
 */
package org.pelvomex.ticketscanner.activities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.vision.barcode.Barcode;

import org.pelvomex.ticketscanner.camera.GraphicOverlay;

/**
 * Outlines a detected barcode on the overlay. The barcode is replaced from the detection thread
 * and read while drawing, hence volatile.
 */
class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint paint = new Paint();
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read the field once, so an update arriving mid-draw cannot pair one barcode's null check
        // with another barcode's box.
        Barcode current = barcode;
        if (current == null || current.getBoundingBox() == null) return;
        Rect box = current.getBoundingBox();
        canvas.drawRect(translateX(box.left), translateY(box.top),
                translateX(box.right), translateY(box.bottom), paint);
    }
}
