package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Google Mobile Vision's MultiProcessor (Mobile Vision is not served): makes a tracker
 * through the factory for each newly detected item, updates it while the item is seen, and ends it
 * once the item has been missing for more than three frames.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {

    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> factory;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<>();
    private final SparseArray<Integer> gaps = new SparseArray<>();

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(item);
                trackers.put(id, tracker);
            }
            gaps.put(id, 0);
            tracker.onUpdate(detections, item);
        }
        for (int i = trackers.size() - 1; i >= 0; i--) {
            int id = trackers.keyAt(i);
            if (items.indexOfKey(id) >= 0) continue;
            int gap = gaps.get(id) + 1;
            if (gap > MAX_GAP_FRAMES) {
                trackers.valueAt(i).onDone();
                trackers.removeAt(i);
                gaps.remove(id);
            } else {
                gaps.put(id, gap);
                trackers.valueAt(i).onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < trackers.size(); i++) {
            trackers.valueAt(i).onDone();
        }
        trackers.clear();
        gaps.clear();
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
