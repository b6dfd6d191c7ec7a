/*
 * The Builder setters write straight into one CameraSource, and start turns those fields into
 * camera settings; start is synchronized and does nothing while a camera is already open. Preview
 * frames pass the detecting flag before reaching a single background thread, so at most one frame
 * is queued or in detection at a time. stop closes the camera but keeps the detector and executor,
 * so start can open it again. release also releases the detector and shuts the executor down.
 */
package org.pelvomex.ticketscanner.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens the camera with the facing, preview size, frame rate, focus and flash modes asked for
 * (each taken only when the camera supports it, the nearest one for size and rate), shows its
 * preview on a surface and hands each preview frame to the detector on a background thread. Frames
 * that come while one is being detected are dropped.
 */
public class CameraSource {

    private final Context context;
    private final Detector<?> detector;
    /**
     * Compared with Camera.CameraInfo.facing; left unset it is 0, which is CAMERA_FACING_BACK.
     */
    private int facing;
    private int requestedWidth;
    private int requestedHeight;
    /**
     * In frames per second; fpsDistance scales it by 1000 to match the camera's ranges, which are
     * in thousandths of a frame per second.
     */
    private float requestedFps;
    private String requestedFocusMode;
    private String flashMode;

    private Camera camera;
    /**
     * Set by start, then read by the preview callback for each frame's size and by getPreviewSize.
     */
    private Camera.Size previewSize;
    private final ExecutorService processing = Executors.newSingleThreadExecutor();
    private final AtomicBoolean detecting = new AtomicBoolean();

    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * build returns the same object the setters filled, so a setter called after build still
     * changes it. Unset sizes and rates stay 0, and unset modes stay null, which start skips.
     */
    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.requestedFocusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) return;
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first camera whose facing matches, so info is left holding that camera's
        // data for the orientation step below.
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) id = i;
        }
        if (id < 0) throw new IOException("No camera with facing " + facing);

        camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        // Starts from the first supported size and moves only on a strictly smaller sum of width
        // and height differences, so ties keep the earlier size. Example: for 1600x1024, 1920x1080
        // scores 320+56=376 and beats 1280x720 at 320+304=624.
        previewSize = parameters.getSupportedPreviewSizes().get(0);
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)
                    < Math.abs(previewSize.width - requestedWidth) + Math.abs(previewSize.height - requestedHeight)) {
                previewSize = size;
            }
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        int[] fpsRange = null;
        // Picks the range whose two ends lie closest in total to the requested rate. Example: at
        // 15 fps (15000), [7000,15000] scores 8000 and beats [15000,30000] at 15000; if the camera
        // lists no ranges, its default stays.
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (fpsRange == null || fpsDistance(range) < fpsDistance(fpsRange)) fpsRange = range;
        }
        if (fpsRange != null) parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Focus and flash modes apply only when one was asked for and the camera lists it as
        // supported; otherwise the camera keeps its own.
        if (supports(parameters.getSupportedFocusModes(), requestedFocusMode)) {
            parameters.setFocusMode(requestedFocusMode);
        }
        if (supports(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);

        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Subtracts the display rotation from the sensor orientation, kept within 0-359. Example:
        // a sensor at 90 on a display turned 90 gives 0; the same sensor with the display upright
        // gives 90.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera camera) {
                // Drops this frame while another is still queued or in detection.
                if (!detecting.compareAndSet(false, true)) return;
                final Frame frame = new Frame.Builder().setImageData(ByteBuffer.wrap(data),
                        previewSize.width, previewSize.height, ImageFormat.NV21).build();
                processing.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            detector.receiveFrame(frame);
                        } catch (RuntimeException e) {
                            Log.e("CameraSource", "Detection failed", e);
                        } finally {
                            // Reset in finally, so a detector that throws still lets the next
                            // frame in.
                            detecting.set(false);
                        }
                    }
                });
            }
        });
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    private int fpsDistance(int[] range) {
        int fps = (int) (requestedFps * 1000);
        return Math.abs(range[0] - fps) + Math.abs(range[1] - fps);
    }

    private static boolean supports(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }

    Camera.Size getPreviewSize() {
        return previewSize;
    }

    public synchronized void stop() {
        if (camera == null) return;
        // The callback is cleared before release, and camera is nulled so a later start opens the
        // camera again.
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    public synchronized void release() {
        stop();
        detector.release();
        processing.shutdown();
    }

    public synchronized String getFocusMode() {
        // Needs an open camera: unlike the other camera calls, this one has no null check.
        return camera.getParameters().getFocusMode();
    }

    /**
     * Returns false if the camera is closed or the mode is unsupported. The builder's mode is left
     * as it was, so the next start goes back to it.
     */
    public synchronized boolean setFocusMode(String mode) {
        if (camera == null) return false;
        Camera.Parameters parameters = camera.getParameters();
        if (!supports(parameters.getSupportedFocusModes(), mode)) return false;
        parameters.setFocusMode(mode);
        camera.setParameters(parameters);
        return true;
    }

    public synchronized void cancelAutoFocus() {
        if (camera != null) camera.cancelAutoFocus();
    }

    /**
     * Does nothing while no camera is open. The result is passed on without the Camera object, and
     * a null callback is allowed.
     */
    public synchronized void autoFocus(final AutoFocusCallback callback) {
        if (camera == null) return;
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (callback != null) callback.onAutoFocus(success);
            }
        });
    }
}
