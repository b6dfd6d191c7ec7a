/*
 * Covers the login screen. A valid code stores the checkpoint, event, server URL and token both in
 * preferences and in TSApp. The authorize button follows both input fields. A rejected code and an
 * unreachable server produce different toasts. driver.login is given the code to enter, and
 * driver.prefs exposes the preferences checked afterwards.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.pelvomex.ticketscanner.AppDriver.type;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.TSApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final AppDriver driver = new AppDriver(100);

    @Test
    public void validCodeStoresCredentialsAndOpensMainScreen() {
        LoginActivity login = driver.login("2222");

        assertEquals(2, driver.prefs().getLong("ID", 0));
        assertEquals("Служебный вход", driver.prefs().getString("CHECKPOINTNAME", null));
        assertEquals("Весенний концерт", driver.prefs().getString("EVENTNAME", null));
        // The stored URL is the entered server address with /api/v1/ appended, and TSApp holds the
        // same value.
        assertEquals(driver.url + "/api/v1/", driver.prefs().getString("URL", null));
        String token = driver.prefs().getString("TOKEN", "");
        assertFalse(token.isEmpty());
        assertEquals(token, TSApp.getInstance().getToken());
        assertEquals(driver.url + "/api/v1/", TSApp.getInstance().getUrl());
        // The checkpoint ID can also be read through the default shared preferences.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(driver.app).getLong("ID", 0));
        // A successful login finishes the login screen and starts MainActivity.
        assertTrue(login.isFinishing());
        driver.next(login, MainActivity.class);
    }

    @Test
    public void authorizeIsEnabledOnlyWithBothFields() {
        LoginActivity login = driver.start(LoginActivity.class);
        View authorize = login.findViewById(R.id.authorize);
        // Authorize is enabled only while both code and base URL are non-empty; clearing the code
        // disables it again.
        assertFalse(authorize.isEnabled());
        type(login, R.id.code, "1111");
        assertFalse(authorize.isEnabled());
        type(login, R.id.baseurl, driver.url);
        assertTrue(authorize.isEnabled());
        type(login, R.id.code, "");
        assertFalse(authorize.isEnabled());
    }

    @Test
    public void wrongCodeAndMissingServerAreToldApart() throws Exception {
        LoginActivity login = driver.login("9999");
        // A server rejection shows the HTTP status line in the toast and stores no token.
        assertEquals("Ошибка сервера: 403 Forbidden", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(driver.prefs().contains("TOKEN"));

        // With the server stopped, the same flow with a valid code shows the no-connection toast
        // instead of a server error.
        driver.stop();
        driver.login("1111");
        assertEquals("Нет соединения", ShadowToast.getTextOfLatestToast());
        assertFalse(driver.prefs().contains("TOKEN"));
    }
}
