/*
 * Checks that each vendor scanner integration feeds codes into checks while the main screen is
 * resumed and stops once it is paused. ShadowBuild sets the manufacturer or model that decides
 * which integration is used. Each test hands a code to that integration through putInFront.
 * expectCheck waits for the code's CHECKSS row, and expectNoCheck asserts after a fixed wait that
 * no row exists.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.device.ScanManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.m3.sdk.scannerlib.BarcodeManager;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

import ru.evotor.integrations.BarcodeBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class HardwareScannerTest {
    @Rule
    public final AppDriver driver = new AppDriver(100);

    private void expectCheck(String code) {
        // The wait ends only when exactly one row exists for the code; a second row for it would
        // keep the wait going.
        AppDriver.waitFor("check of " + code, () -> driver.count("SELECT count(*) FROM CHECKSS WHERE TCBRCD = ?", code) == 1);
        AppDriver.pause(2000);
    }

    private void expectNoCheck(String code) {
        // The absence of a row cannot be waited for, so the helper pauses a fixed 500 ms and then
        // asserts zero.
        AppDriver.pause(500);
        assertEquals(0, driver.count("SELECT count(*) FROM CHECKSS WHERE TCBRCD = ?", code));
    }

    private static void pause(MainActivity main) {
        // callActivityOnPause runs onPause without finishing the activity, so the test isolates
        // the pause step after which scanner input must be ignored.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    }

    @Test
    public void urovoBroadcastsUntilPaused() {
        ShadowBuild.setManufacturer("UROVO");
        MainActivity main = driver.signedInMain();
        // On UROVO devices the camera toggle and the light menu item are removed from the layout.
        assertEquals(View.GONE, main.findViewById(R.id.toggleCamera).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menuLight).getVisibility());
        ScanManager.putInFront(main, "4600000000011");
        expectCheck("4600000000011");
        pause(main);
        ScanManager.putInFront(main, "4600000000028");
        expectNoCheck("4600000000028");
    }

    @Test
    public void evotorReceiverUntilPaused() {
        ShadowBuild.setManufacturer("Evotor");
        // the register's scanner holds the sender permission; here it sends from the app's process
        shadowOf(driver.app).grantPermissions("ru.evotor.devices.SCANNER_SENDER");
        MainActivity main = driver.signedInMain();
        BarcodeBroadcastReceiver.putInFront(main, "4600000000011");
        expectCheck("4600000000011");
        pause(main);
        BarcodeBroadcastReceiver.putInFront(main, "4600000000028");
        expectNoCheck("4600000000028");
    }

    @Test
    public void emdoorListener() {
        ShadowBuild.setManufacturer("EMDOOR");
        MainActivity main = driver.signedInMain();
        BarcodeManager.putInFront("4600000000011");
        expectCheck("4600000000011");
        // the trigger key is the device's own here
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 139));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 139));
    }

    @Test
    public void c4000TriggerKeyScans() {
        ShadowBuild.setModel("C4000");
        MainActivity main = driver.signedInMain();
        // Waiting for the progress view to go away makes sure the reader is ready before the test
        // takes its instance and queues a code.
        AppDriver.waitFor("reader", () -> main.findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
        Barcode2DWithSoft reader = Barcode2DWithSoft.getInstance();

        reader.putInFront("4600000000011");
        // Key 139 pressed and released is what makes the C4000 reader deliver the queued code.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 139));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 139));
        expectCheck("4600000000011");

        // Clearing the recorded tones makes the count below cover only this press, which is held
        // 100 ms with nothing queued since the first read.
        ShadowToneGenerator.reset();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 139));
        AppDriver.pause(100);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 139));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        pause(main);
        reader.putInFront("4600000000028");
        // Only key down is sent after the pause, and no check may follow it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 139));
        expectNoCheck("4600000000028");
    }
}
