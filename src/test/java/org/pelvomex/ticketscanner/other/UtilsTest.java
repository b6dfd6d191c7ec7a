/*
 * Checks three Utils helpers: offset dates parsed to UTC, remote URLs mapped to cache file paths,
 * and comma joining.
 */
package org.pelvomex.ticketscanner.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void datesWithAnOffsetBecomeUtc() {
        // +05:30 is 330 minutes, taken off the local time to reach UTC; -05:30 adds them instead.
        assertEquals(1358449200123L - 330 * 60000L, Utils.parseDateString("2013-01-17T19:00:00.123+05:30").getTime());
        assertEquals(1358449200123L + 330 * 60000L, Utils.parseDateString("2013-01-17T19:00:00.123-05:30").getTime());
        assertEquals(0, Utils.parseDateString("2013-01-17T19:00:00.123Z").getTime());
    }

    @Test
    public void remoteUrlsBecomeCacheFileNames() {
        Application app = RuntimeEnvironment.getApplication();
        String cache = app.getCacheDir().getAbsolutePath();
        // Characters are swapped for tokens: ':' for _X_, '/' for _Y_, '?' for _Z_, '=' for _B_,
        // '&' for _A_ and '%' for _C_.
        assertEquals(cache + "/http_X__Y__Y_host_Y_a_Z_b_B_1_A_c_B__C_20",
                Utils.convertRemoteUriToLocal(app, "http://host/a?b=1&c=%20"));
        String longUrl = "http://host/" + "x".repeat(100);
        String local = Utils.convertRemoteUriToLocal(app, longUrl);
        assertTrue(local.endsWith("x".repeat(64)));
        // A long URL becomes the hash of its text with ':' and '/' replaced, followed by 64
        // trailing characters.
        assertEquals(cache.length() + 1 + ("" + longUrl.replace(":", "_X_").replace("/", "_Y_").hashCode()).length() + 64, local.length());
        assertEquals("a,b,c", Utils.joinElementsWithCommaSeparator(new String[]{"a", "b", "c"}));
    }
}
