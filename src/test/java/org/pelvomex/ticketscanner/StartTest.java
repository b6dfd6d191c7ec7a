package org.pelvomex.ticketscanner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.activities.LoadTicketsActivity;
import org.pelvomex.ticketscanner.activities.LoginActivity;
import org.pelvomex.ticketscanner.activities.MainActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(100);
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    @Test
    public void launcherSendsUserToLoginThenToTicketLoading() {
        assertSame(driver.app, TSApp.getInstance());

        MainActivity main = driver.start(MainActivity.class);
        driver.next(main, LoginActivity.class);
        assertTrue(main.isFinishing());

        driver.prefs().edit().putString("TOKEN", "token").commit();
        main = driver.start(MainActivity.class);
        driver.next(main, LoadTicketsActivity.class);
        assertTrue(main.isFinishing());
    }
}
