package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

/**
 * Stand-in for Google Mobile Vision's Barcode (Mobile Vision is not served): the value read and
 * where it stands in the frame.
 */
public class Barcode {

    public String displayValue;
    private final Rect boundingBox;

    Barcode(String displayValue, Rect boundingBox) {
        this.displayValue = displayValue;
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
