/*
 * Covers a full sync between the device and the ticket-control server. Checks posted from another
 * checkpoint come down to the device, and the device's own scans go up and come back as the server
 * judged them. The screen then reports the result. The second test starts work through
 * handleMessage and destroys the service straight after; it passes as long as the pending work can
 * settle without an exception.
 */
package org.pelvomex.ticketscanner.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.activities.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public final AppDriver driver = new AppDriver(2);

    @Test
    public void checksAreSentSyncedAndReceivedPageByPage() throws Exception {
        MainActivity main = driver.signedInMain();
        // Token of the checkpoint whose code is 2222; its checks are stored on the device with
        // TCCHCKPNT = 2, apart from the device's own at 1.
        String otherToken = new JSONObject(driver.request("GET", "/api/v1/token?code=2222", null, null)).getString("token");
        // Check times go to the server in whole seconds.
        long created = System.currentTimeMillis() / 1000;
        driver.request("POST", "/api/v1/checks/", otherToken, "["
                + "{\"barcode\":\"4600000000059\",\"status\":\"passed\",\"created\":" + created + ",\"ticket\":\"tc-5\"},"
                + "{\"barcode\":\"4600000000066\",\"status\":\"passed\",\"created\":" + created + ",\"ticket\":\"tc-6\"},"
                + "{\"barcode\":\"4600000000080\",\"status\":\"passed\",\"created\":" + created + ",\"ticket\":\"tc-8\"}]");

        // the device still counts a use on ticket 8 and lets it pass; the server has it used
        main.sendMessageToService(Keys.NewBarcodeScanned, "4600000000080");
        main.sendMessageToService(Keys.NewBarcodeScanned, "4600000000011");
        // Done when the device's two scans show TCSYNCED = 3 and the three posted checks have
        // arrived with TCSYNCED = 1 and checkpoint 2.
        AppDriver.waitFor("sync", () -> driver.count("SELECT count(*) FROM CHECKSS WHERE TCSYNCED = 3") == 2
                && driver.count("SELECT count(*) FROM CHECKSS WHERE TCSYNCED = 1 AND TCCHCKPNT = 2") == 3);
        AppDriver.waitFor("label", () -> main.findViewById(R.id.syncProgressBar).getVisibility() == View.INVISIBLE);

        // Checkpoint 2 had already posted a passed check on ticket tc-8, so the server turned the
        // device's passed check on it into a duplicate.
        assertEquals(1, driver.count("SELECT count(*) FROM CHECKSS WHERE TCBRCD = '4600000000080' AND TCCHCKPNT = 1 AND TCSTTS = 'duplicate'"));
        // Server check ids run in order of receipt: 1 to 3 for the posted checks, 4 for the ...080
        // scan and 5 for ...011.
        assertEquals(1, driver.count("SELECT count(*) FROM CHECKSS WHERE TCBRCD = '4600000000011' AND TCSTTS = 'passed' AND TCID = 5"));
        assertEquals(0, driver.count("SELECT TUSS FROM TICKETS WHERE TBCD = '4600000000080'"));
        assertEquals(0, driver.count("SELECT TUSS FROM TICKETS WHERE TBCD = '4600000000059'"));
        // The last sync id follows the highest check id received, 5.
        assertEquals(5, driver.prefs().getLong("LASTSYNCID", 0));
        // Titles of other checkpoints are kept under the checkpoint id, here 2.
        assertEquals("Служебный вход", driver.app.getSharedPreferences("adjfhskdfhksdf", Context.MODE_PRIVATE).getString("2", null));
        assertTrue(((TextView) main.findViewById(R.id.syncStatusLabel)).getText().toString().startsWith("Синхронизировано в "));

        // the list redraws the device's check as the server judged it
        AppDriver.pause(100);
        View row = ((RecyclerView) main.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("ШК: 4600000000080", ((TextView) row.findViewById(R.id.barcodeLabel)).getText().toString());
        assertEquals("Повтор", ((TextView) row.findViewById(R.id.statusLabel)).getText().toString());
    }

    @Test
    public void aSyncEndingAfterTheServiceIsDestroyedIsDropped() throws Exception {
        driver.signedInMain();
        ServiceController<Model> service = Robolectric.buildService(Model.class).create();
        service.get().handleMessage(106, null);
        service.destroy();
        AppDriver.settle();
    }
}
