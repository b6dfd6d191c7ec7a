/*
 * Checks the statistics screen's counters, grouped by sync state and status, against checks from
 * three sources. Two are posted via the server API for code 2222 and one for code 1111. One scan
 * is synced while the server is running, and two scans made after the server stops stay unsent.
 * The expected grand totals add up: 2 created + 0 sent + 1 synced + 1 received + 2 received at the
 * other checkpoint gives 6, and passed 0+1+1+1 gives 3.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {
    @Rule
    public final AppDriver driver = new AppDriver(100);

    private void post(String code, String checks) throws Exception {
        String token = new JSONObject(driver.request("GET", "/api/v1/token?code=" + code, null, null)).getString("token");
        driver.request("POST", "/api/v1/checks/", token, checks);
    }

    @Test
    public void countsBySyncStateAndStatus() throws Exception {
        post("2222", "[{\"barcode\":\"4600000000059\",\"status\":\"passed\",\"created\":1700000000},"
                + "{\"barcode\":\"000\",\"status\":\"passed\",\"created\":1700000000}]");
        post("1111", "[{\"barcode\":\"4600000000066\",\"status\":\"passed\",\"created\":1700000000}]");
        MainActivity main = driver.signedInMain();
        main.sendMessageToService(Keys.NewBarcodeScanned, "4600000000011");
        // The test waits for the scan to reach TCSYNCED 3 before stopping the server, so it counts
        // as synced and not as created.
        AppDriver.waitFor("synced", () -> driver.count("SELECT count(*) FROM CHECKSS WHERE TCSYNCED = 3") == 1);
        driver.stop();
        // The one-second gap keeps the repeated code from being dropped, so it is stored as a
        // duplicate.
        Thread.sleep(1000);
        main.sendMessageToService(Keys.NewBarcodeScanned, "4600000000011");
        // "000" matches no local ticket and is counted as invalid.
        main.sendMessageToService(Keys.NewBarcodeScanned, "000");
        AppDriver.waitFor("created", () -> driver.count("SELECT count(*) FROM CHECKSS WHERE TCSYNCED = 0") == 2);

        StatisticsActivity statistics = driver.start(StatisticsActivity.class);
        int[][] expected = {
                {R.id.statCreatedTotal, 2}, {R.id.statCreatedPassed, 0}, {R.id.statCreatedDuplicate, 1}, {R.id.statCreatedInvalid, 1},
                {R.id.statSentTotal, 0},
                {R.id.statSyncedTotal, 1}, {R.id.statSyncedPassed, 1},
                {R.id.statReceivedTotal, 1}, {R.id.statReceivedPassed, 1},
                {R.id.statReceivedOtherCpTotal, 2}, {R.id.statReceivedOtherCpPassed, 1}, {R.id.statReceivedOtherCpInvalid, 1},
                {R.id.statTotal, 6}, {R.id.statTotalPassed, 3}, {R.id.statTotalDuplicate, 1}, {R.id.statTotalInvalid, 2}};
        for (int[] cell : expected) {
            // The resource entry name is used as the assertion message, so a failure names the
            // counter that differs.
            assertEquals(statistics.getResources().getResourceEntryName(cell[0]),
                    "" + cell[1], ((TextView) statistics.findViewById(cell[0])).getText().toString());
        }
    }
}
