/*
 * Checks offline scanning in the three modes chosen through the mode spinner, what a repeat and an
 * invalid code show, and that one code sent twice within a second is stored once. The expected
 * labels show mode 0 as pass, 1 as temporary exit and 2 as exit. scan enters a code and waits for
 * the reaction. expect then compares the reaction background, the top list row and the ticket's
 * TUSS.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public final AppDriver driver = new AppDriver(5);
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = driver.signedInMain();
    }

    /**
     * Types the code and presses Done, each scan in a second of its own.
     */
    static void scan(MainActivity main, String code) throws InterruptedException {
        AppDriver.pause(2000);
        // The sleep runs to the next whole second, so consecutive scans never share a second; at
        // x.300 s it sleeps 700 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        EditText field = main.findViewById(R.id.codeField);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.waitFor("reaction", () -> main.findViewById(R.id.reactionFrame).getVisibility() == View.VISIBLE);
        // The short pause lets the list show the new top row before expect reads it.
        AppDriver.pause(100);
    }

    private void expect(int reaction, String status, String code, int uses) {
        View frame = main.findViewById(R.id.reactionFrame);
        assertEquals(reaction, shadowOf(frame.getBackground()).getCreatedFromResId());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        View top = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(status, ((TextView) top.findViewById(R.id.statusLabel)).getText().toString());
        assertEquals("ШК: " + code, ((TextView) top.findViewById(R.id.barcodeLabel)).getText().toString());
        // driver.count returns the single value selected, here the ticket's TUSS.
        assertEquals(uses, driver.count("SELECT TUSS FROM TICKETS WHERE TBCD = ?", code));
    }

    private void mode(int position) {
        ((Spinner) main.findViewById(R.id.modeSpinner)).setSelection(position);
        AppDriver.pause(100);
        // The chosen position is saved as SCANMODE before the next scan relies on it.
        assertEquals(position, driver.prefs().getInt("SCANMODE", -1));
    }

    @Test
    public void scansInEachModeAreStoredListedAndApplied() throws Exception {
        scan(main, "4600000000011");
        expect(R.drawable.bg_ok, "Проход", "4600000000011", 0);
        scan(main, "4600000000011");
        // Scanning the same code again in pass mode shows "Повтор" on a fail background.
        expect(R.drawable.bg_fail, "Повтор", "4600000000011", 0);

        mode(1);
        scan(main, "4600000000011");
        // A temporary exit raises the ticket's TUSS to 1.
        expect(R.drawable.bg_ok, "Временный выход", "4600000000011", 1);

        mode(2);
        scan(main, "4600000000035");
        expect(R.drawable.bg_ok, "Выход", "4600000000035", 0);

        mode(0);
        scan(main, "1234567");
        View frame = main.findViewById(R.id.reactionFrame);
        assertEquals(R.drawable.bg_fail, shadowOf(frame.getBackground()).getCreatedFromResId());
        // Five scans give five rows at checkpoint 1, so repeats and invalid codes are stored too.
        assertEquals(5, driver.count("SELECT count(*) FROM CHECKSS WHERE TCCHCKPNT = 1"));
        assertEquals(1, driver.count("SELECT count(*) FROM CHECKSS WHERE TCSTTS = 'invalid' AND TCBRCD = '1234567'"));
    }

    @Test
    public void sameCodeWithinOneSecondIsIgnored() throws Exception {
        // Both sends fall in the same second because they start right after a second boundary, so
        // only one row results.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        main.sendMessageToService(Keys.NewBarcodeScanned, "4700000000019");
        main.sendMessageToService(Keys.NewBarcodeScanned, "4700000000019");
        AppDriver.pause(100);
        assertEquals(1, driver.count("SELECT count(*) FROM CHECKSS WHERE TCBRCD = '4700000000019'"));
        assertEquals(2, driver.count("SELECT TUSS FROM TICKETS WHERE TBCD = '4700000000019'"));
    }
}
