/*
 * Tests online mode, where the server decides each scan; clicking modeView switches to it.
 * reactionAfterScan reuses ScanTest.scan and returns the drawable the reaction background was
 * created from, which tells a pass (bg_ok) from a failure (bg_fail).
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineCheckTest {
    @Rule
    public final AppDriver driver = new AppDriver(100);

    private static int reactionAfterScan(MainActivity main, String code) throws Exception {
        ScanTest.scan(main, code);
        return shadowOf(main.findViewById(R.id.reactionFrame).getBackground()).getCreatedFromResId();
    }

    @Test
    public void onlineModeAsksTheServer() throws Exception {
        MainActivity main = driver.signedInMain();
        main.findViewById(R.id.modeView).performClick();

        // A first pass succeeds, the same code again fails, an unknown code fails, and a different
        // valid ticket passes.
        assertEquals(R.drawable.bg_ok, reactionAfterScan(main, "4600000000011"));
        assertEquals(R.drawable.bg_fail, reactionAfterScan(main, "4600000000011"));
        assertEquals(R.drawable.bg_fail, reactionAfterScan(main, "0000000000000"));
        assertEquals(R.drawable.bg_ok, reactionAfterScan(main, "4700000000019"));
        // the server recorded the passes; nothing was checked on the device
        assertEquals(0, driver.count("SELECT count(*) FROM CHECKSS WHERE TCCHCKPNT = 1 AND TCSYNCED = 0"));

        // with the server gone the scan tells of the lost connection
        driver.stop();
        // The pause keeps this scan apart from the last one. After Done no reaction frame is
        // expected, so the test waits for the no_connection toast instead of calling scan.
        AppDriver.pause(2000);
        EditText field = main.findViewById(R.id.codeField);
        field.setText("4600000000028");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.waitFor("no connection", () -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
    }
}
