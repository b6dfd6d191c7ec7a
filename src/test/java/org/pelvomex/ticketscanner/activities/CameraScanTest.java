/*
 * Drives camera scanning on the main screen under Robolectric. A camera shadow that reports
 * autofocus and torch support is installed for the whole class, and each test first gets one back
 * camera and the CAMERA permission. A generated QR frame is then pushed through the preview
 * callback. The one test follows a scan from preview start to the stored check, then covers
 * tap-to-focus, turning on the torch and reopening the screen. frameShowing reads the camera's
 * preview size, so it works only after some code has called getParameters on an opened camera.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScanTest.AutofocusTorchCamera.class)
public class CameraScanTest {

    /**
     * A back camera with autofocus and a torch; it remembers the camera opened last.
     */
    @Implements(Camera.class)
    public static class AutofocusTorchCamera extends ShadowCamera {
        /**
         * It is static so that frameShowing and the test can reach the camera the activity opened,
         * and every getParameters call overwrites it. It therefore points at the newest camera
         * after the app reopens one.
         */
        static Camera opened;
        @RealObject
        private Camera camera;

        /**
         * The method builds on the default shadow's parameters, adding the auto and
         * continuous-picture focus modes and the off and torch flash modes. The app's checks for
         * supported modes then pass. It also records the real camera in opened.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Shadow.extract returns the ShadowParameters behind the real Parameters, which is the
            // only place the supported-mode lists can be set.
            ShadowParameters shadow = Shadow.extract(parameters);
            shadow.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            opened = camera;
            return parameters;
        }
    }

    @Rule
    public final AppDriver driver = new AppDriver(100);

    @Before
    public void setUp() throws Exception {
        // Registering one back-facing camera at id 0 and granting CAMERA lets the activity find a
        // camera and open it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // ShadowCamera keeps camera info in static state, so it is cleared here to keep it from
        // reaching the next test.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * An NV21 preview frame of the camera's preview size showing the code as a QR code.
     */
    private static byte[] frameShowing(String code) throws Exception {
        Camera.Size size = AutofocusTorchCamera.opened.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by chroma at a quarter of the pixel
        // count in each of two channels, which gives width*height*3/2 bytes. For a 640x480 preview
        // that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame is grey-scale; the loop below overwrites only the
        // luminance plane.
        Arrays.fill(frame, (byte) 128);
        // The QR matrix is a square whose side is the preview height, so it fits vertically.
        // Columns beyond its width stay white through the x < matrix.getWidth() guard below.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean black = x < matrix.getWidth() && matrix.get(x, y);
                // Luminance is stored row by row at y*width+x; 0 for dark modules and 255
                // elsewhere gives the decoder full contrast.
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void cameraFrameWithABarcodeIsScanned() throws Exception {
        MainActivity main = driver.signedInMain();
        main.findViewById(R.id.toggleCamera).performClick();
        ViewGroup preview = main.findViewById(R.id.preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The fake surface holder never creates a surface on its own, so the test calls
        // surfaceCreated on every registered callback. The assertion that follows shows this is
        // what starts the preview.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // This shadow belongs to the camera opened for the preview; it stays bound to that camera
        // even after opened changes.
        ShadowCamera camera = Shadow.extract(AutofocusTorchCamera.opened);
        assertTrue(camera.isPreviewing());

        // The frame goes to the app's preview callback, and the reaction frame becoming visible
        // marks that the code was decoded and handled.
        camera.invokePreviewCallback(frameShowing("4600000000042"));
        AppDriver.waitFor("camera scan", () -> main.findViewById(R.id.reactionFrame).getVisibility() == View.VISIBLE);
        assertEquals(1, driver.count("SELECT count(*) FROM CHECKSS WHERE TCBRCD = '4600000000042' AND TCSTTS = 'passed'"));
        // driver.count returns the query's single value, here the ticket's TUSS, which this scan
        // leaves at 0.
        assertEquals(0, driver.count("SELECT TUSS FROM TICKETS WHERE TBCD = '4600000000042'"));

        // tap to focus: autofocus once, then continuous focus again
        preview.performClick();
        // The pause gives the click handler time to request autofocus before the assertions run.
        AppDriver.pause(200);
        assertTrue(camera.hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, AutofocusTorchCamera.opened.getParameters().getFocusMode());
        // A successful autofocus callback makes the app put continuous-picture focus back, as the
        // next assertion shows.
        camera.invokeAutoFocusCallback(true, AutofocusTorchCamera.opened);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, AutofocusTorchCamera.opened.getParameters().getFocusMode());

        ((ToggleButton) main.findViewById(R.id.menuLight)).setChecked(true);
        // Turning on the light releases the camera the test has been driving.
        assertTrue(camera.isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, AutofocusTorchCamera.opened.getParameters().getFlashMode());
        // The shadow is extracted again because opened now refers to the camera opened afterwards,
        // which has torch mode on and is previewing.
        assertTrue(((ShadowCamera) Shadow.extract(AutofocusTorchCamera.opened)).isPreviewing());

        // opened again with the torch and the camera on, the screen starts with the preview
        MainActivity reopened = driver.start(MainActivity.class);
        // With LIGHT and the camera both on, the reopened screen hides the check list.
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.recyclerView).getVisibility());
    }
}
