package com.google.android.gms.vision;

/**
 * Stand-in for Google Mobile Vision's Tracker (Mobile Vision is not served): follows one detected
 * item from frame to frame.
 */
public class Tracker<T> {

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
