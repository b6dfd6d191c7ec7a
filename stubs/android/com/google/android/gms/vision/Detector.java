package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Google Mobile Vision's Detector (Mobile Vision is not served): finds items in each
 * frame it receives, keyed by an id that stays the same while the same item is seen, and hands
 * them to its processor.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public synchronized void receiveFrame(Frame frame) {
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(detect(frame)));
        }
    }

    public synchronized void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
