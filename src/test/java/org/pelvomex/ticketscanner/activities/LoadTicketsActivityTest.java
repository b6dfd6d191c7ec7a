/*
 * Exercises the ticket download screen against the AppDriver server. The tests cover stopping and
 * resuming, the progress texts, stored tickets and categories, clearing the database, logging out,
 * and logging in again after a logout mid-download. Each test reaches LoadTicketsActivity by
 * login, then main, then load, with driver.next stepping from one activity to the one it started.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadTicketsActivityTest {
    @Rule
    public final AppDriver driver = new AppDriver(1);

    private static String text(LoadTicketsActivity load, int id) {
        return ((TextView) load.findViewById(id)).getText().toString();
    }

    @Test
    public void ticketsLoadWithStopResumeAndClear() {
        // The driver.next calls are nested, so the login happens first, then the main screen, then
        // the load screen.
        LoadTicketsActivity load = driver.next(driver.next(driver.login("1111"), MainActivity.class), LoadTicketsActivity.class);
        View stop = load.findViewById(R.id.stopDownload);
        View resume = load.findViewById(R.id.resumeDownload);
        View nextScreen = load.findViewById(R.id.nextScreen);

        // A running download has stop enabled and resume disabled; the test waits for that before
        // stopping.
        AppDriver.waitFor("download", () -> stop.isEnabled() && !resume.isEnabled());
        stop.performClick();
        // The backreference \1 makes the regex accept only matching numbers, for example "5 (5) из
        // 12" but not "5 (6) из 12", so the wait ends once both counts agree.
        AppDriver.waitFor("stop", () -> resume.isEnabled()
                && text(load, R.id.currentTicketsProgress).matches("(\\d+) \\(\\1\\) из 12"));
        int stored = driver.count("SELECT count(*) FROM TICKETS");
        assertTrue(stored < 12);
        // The shown count must equal the rows actually stored.
        assertEquals(stored + " (" + stored + ") из 12", text(load, R.id.currentTicketsProgress));
        // The next-screen button stays hidden until every ticket is in.
        assertEquals(View.INVISIBLE, nextScreen.getVisibility());

        resume.performClick();
        AppDriver.waitFor("all tickets", () -> nextScreen.getVisibility() == View.VISIBLE);
        assertEquals("12 (12) из 12", text(load, R.id.currentTicketsProgress));
        assertEquals("100%(100%)", text(load, R.id.progressPercent));
        assertEquals(12, driver.count("SELECT count(*) FROM TICKETS"));
        // Categories are stored in their own preferences file, keyed by id, and category "2" is
        // "Балкон".
        assertEquals("Балкон", driver.app.getSharedPreferences("CATEGORIESPREFS", Context.MODE_PRIVATE).getString("2", null));
        assertTrue(driver.prefs().getBoolean("TICKETSSYNCED", false));
        assertFalse(resume.isEnabled());

        // opened again once all are loaded, the screen asks the server for its whole count
        LoadTicketsActivity again = driver.start(LoadTicketsActivity.class);
        AppDriver.waitFor("count", () -> text(again, R.id.totalTicketsCount).equals("12"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.nextScreen).getVisibility());

        // A check is created first so that the clear is shown to remove both tickets and checks.
        again.sendMessageToService(Keys.NewBarcodeScanned, "4600000000011");
        AppDriver.waitFor("check", () -> driver.count("SELECT count(*) FROM CHECKSS") == 1);
        again.findViewById(R.id.clearDatabase).performClick();
        AppDriver.confirm();
        // After the clear the stored count is 0, while the total stays at the server's 12.
        AppDriver.waitFor("cleared", () -> text(again, R.id.currentTicketsProgress).equals("0 (0) из 12"));
        assertEquals(0, driver.count("SELECT count(*) FROM TICKETS") + driver.count("SELECT count(*) FROM CHECKSS"));
        assertFalse(driver.prefs().getBoolean("TICKETSSYNCED", false));

        again.findViewById(R.id.logout).performClick();
        AppDriver.confirm();
        // Logging out removes TOKEN, and the screen then moves to LoginActivity.
        assertFalse(driver.prefs().contains("TOKEN"));
        driver.next(again, LoginActivity.class);
    }

    @Test
    public void aLoginAfterLoggingOutMidDownloadLoadsAgain() throws Exception {
        LoadTicketsActivity load = driver.next(driver.next(driver.login("1111"), MainActivity.class), LoadTicketsActivity.class);
        AppDriver.waitFor("download", () -> load.findViewById(R.id.stopDownload).isEnabled());
        load.findViewById(R.id.logout).performClick();
        AppDriver.confirm();
        // the page in flight arrives after the log out
        AppDriver.settle();

        LoadTicketsActivity again = driver.next(driver.next(driver.login("1111"), MainActivity.class), LoadTicketsActivity.class);
        AppDriver.waitFor("all tickets", () -> again.findViewById(R.id.nextScreen).getVisibility() == View.VISIBLE);
        // Exactly 12 tickets means the late page from the first login neither added extra rows nor
        // stopped the new download.
        assertEquals(12, driver.count("SELECT count(*) FROM TICKETS"));
    }
}
