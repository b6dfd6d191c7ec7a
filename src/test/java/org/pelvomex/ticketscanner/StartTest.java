/*
 * Checks where the launcher screen sends the user: with no TOKEN in preferences, MainActivity
 * opens LoginActivity and finishes; with one, it opens LoadTicketsActivity and finishes.
 */
package org.pelvomex.ticketscanner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.activities.LoadTicketsActivity;
import org.pelvomex.ticketscanner.activities.LoginActivity;
import org.pelvomex.ticketscanner.activities.MainActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppDriver driver = new AppDriver(100);

    @Test
    public void launcherSendsUserToLoginThenToTicketLoading() {
        // The Robolectric application must be the same instance that TSApp hands out.
        assertSame(driver.app, TSApp.getInstance());

        MainActivity main = driver.start(MainActivity.class);
        driver.next(main, LoginActivity.class);
        assertTrue(main.isFinishing());

        // commit writes at once, so the next MainActivity already sees the token.
        driver.prefs().edit().putString("TOKEN", "token").commit();
        main = driver.start(MainActivity.class);
        driver.next(main, LoadTicketsActivity.class);
        assertTrue(main.isFinishing());
    }
}
