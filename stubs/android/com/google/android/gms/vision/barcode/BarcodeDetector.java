/*
 * Turns each frame into at most one Barcode, whose box spans ZXing's result points. In this stub a
 * frame showing several barcodes still yields one, unlike Mobile Vision, which returns every
 * barcode it finds.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

/**
 * Stand-in for Google Mobile Vision's BarcodeDetector (Mobile Vision is not served): ZXing decodes
 * the frame's grayscale plane. A barcode's id is its value's hash, so the same barcode keeps its
 * tracker from frame to frame.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        ByteBuffer data = frame.getGrayscaleImageData();
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes, width, height,
                0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Rect box = null;
            for (ResultPoint point : result.getResultPoints()) {
                int x = (int) point.getX();
                int y = (int) point.getY();
                if (box == null) {
                    box = new Rect(x, y, x, y);
                } else {
                    box.union(x, y);
                }
            }
            found.put(result.getText().hashCode(), new Barcode(result.getText(), box));
        } catch (NotFoundException e) {
            // nothing readable in this frame
        } finally {
            reader.reset();
        }
        return found;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
