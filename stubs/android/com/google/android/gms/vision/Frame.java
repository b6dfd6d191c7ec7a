package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Stand-in for Google Mobile Vision's Frame (Mobile Vision is not served): one camera image, of
 * which the detectors read the grayscale plane that leads an NV21 or YV12 buffer.
 */
public class Frame {

    private ByteBuffer data;
    private final Metadata metadata = new Metadata();

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
