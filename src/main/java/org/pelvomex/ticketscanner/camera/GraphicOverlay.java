/*
 * add, remove and clear change the set under the lock and then request a redraw. onDraw draws each
 * graphic under the same lock, so a change from the detection thread waits for any draw in
 * progress. Because it is a set, a graphic added twice is drawn once, and the drawing order is not
 * fixed.
 */
package org.pelvomex.ticketscanner.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view over the camera preview that draws its graphics. Graphics are added and removed from the
 * detection thread, so the set is guarded; a graphic places itself with translateX and translateY,
 * which scale preview frame coordinates to this view.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private final Set<T> graphics = new HashSet<>();
    private int previewWidth;
    private int previewHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class Graphic {
        private final GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            // Scales by view size over preview size: with a 1280-wide preview in a 640-wide view,
            // x=100 maps to 50. Until setCameraInfo sets a size, coordinates pass through
            // unchanged.
            return overlay.previewWidth == 0 ? x : x * overlay.getWidth() / overlay.previewWidth;
        }

        public float translateY(float y) {
            return overlay.previewHeight == 0 ? y : y * overlay.getHeight() / overlay.previewHeight;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Called by CameraSourcePreview once the camera has chosen its preview size.
     */
    void setCameraInfo(int previewWidth, int previewHeight) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // A graphic's draw must not add or remove graphics, since the set is being iterated.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
