/*
 * Shows that a new code entered in settings replaces the stored checkpoint and token, and that the
 * main screen reloads its list for the new checkpoint once it gets the result. Before signing in,
 * the test calls the server API directly for a code 2222 token and posts one check with it, giving
 * checkpoint 2 a known check to load.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.TSApp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final AppDriver driver = new AppDriver(100);

    @Test
    public void newCodeReplacesCredentialsAndMainScreenReloadsItsChecks() throws Exception {
        String otherToken = new JSONObject(driver.request("GET", "/api/v1/token?code=2222", null, null)).getString("token");
        driver.request("POST", "/api/v1/checks/", otherToken,
                "[{\"barcode\":\"4600000000059\",\"status\":\"passed\",\"created\":1700000000,\"ticket\":\"tc-5\"}]");
        MainActivity main = driver.signedInMain();
        main.sendMessageToService(Keys.NewBarcodeScanned, "4600000000011");
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // A local scan at the first checkpoint fills the list with one item, and the token is
        // saved so the change can be seen later.
        AppDriver.waitFor("check", () -> list.getAdapter().getItemCount() == 1);
        String oldToken = driver.prefs().getString("TOKEN", null);

        main.findViewById(R.id.menuSettings).performClick();
        // Settings is built from the intent that main started for a result, so the result can
        // later be delivered back with that same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The field shows the bare server URL, while preferences hold it with /api/v1/ appended.
        assertEquals(driver.url, ((TextView) settings.findViewById(R.id.urlField)).getText().toString());
        AppDriver.type(settings, R.id.code, "2222");
        AppDriver.click(settings, R.id.buttonSave);
        // Saving runs asynchronously, and the screen finishes only after it succeeds.
        AppDriver.waitFor("saved", settings::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(2, driver.prefs().getLong("ID", 0));
        assertEquals("Служебный вход", driver.prefs().getString("CHECKPOINTNAME", null));
        assertNotEquals(oldToken, driver.prefs().getString("TOKEN", null));
        assertEquals(driver.prefs().getString("TOKEN", null), TSApp.getInstance().getToken());

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        // The wait ends once the reloaded list holds the single check posted for checkpoint 2 and
        // not the local one.
        AppDriver.waitFor("reload", () -> list.getAdapter().getItemCount() == 1 && main.checks.get(0).getCheckpoint() == 2);
        assertEquals("4600000000059", main.checks.get(0).getBarcode());
    }
}
