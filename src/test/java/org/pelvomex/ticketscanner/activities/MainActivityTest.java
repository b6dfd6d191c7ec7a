/*
 * Covers the main screen, which setUp signs in before every test. The tests check paging of the
 * check list, reloading after a result from settings, ticket suggestions while typing, and the
 * swipe-in menu with its items and logout. reopenedWithChecks creates checks through the service
 * and opens the screen again so that the list loads them from storage.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
public class MainActivityTest {
    @Rule
    public final AppDriver driver = new AppDriver(100);
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = driver.signedInMain();
    }

    /**
     * Scans the given number of codes, 9910 onwards, and opens the main screen again once they
     * are stored, with its first page of 20 and the loading row.
     */
    private MainActivity reopenedWithChecks(int count) {
        // The codes run from "9910" to "99" followed by 9+count; count 25 gives 9910 to 9934.
        for (int i = 10; i < 10 + count; i++) {
            main.sendMessageToService(Keys.NewBarcodeScanned, "99" + i);
        }
        // All checks must be stored before reopening, or the first page would load fewer rows.
        AppDriver.waitFor("checks", () -> driver.count("SELECT count(*) FROM CHECKSS") == count);
        MainActivity reopened = driver.start(MainActivity.class);
        RecyclerView list = reopened.findViewById(R.id.recyclerView);
        // The wait for 21 items needs more than 20 checks, and both callers pass 25 or 21.
        AppDriver.waitFor("first page", () -> list.getAdapter().getItemCount() == 21);
        return reopened;
    }

    @Test
    public void scrollingToTheEndLoadsOlderChecks() {
        MainActivity reopened = reopenedWithChecks(25);
        RecyclerView list = reopened.findViewById(R.id.recyclerView);
        // The list is newest first, so the last code scanned, 9934, is at the top.
        assertEquals("9934", reopened.checks.get(0).getBarcode());

        // Scrolling to position 20, the loading row, fetches the remaining 5 older checks. That
        // leaves 25 items, no loading row, and the oldest code, 9910, last.
        list.scrollToPosition(20);
        AppDriver.pause(1500);
        AppDriver.waitFor("older checks", () -> list.getAdapter().getItemCount() == 25);
        assertEquals("9910", reopened.checks.get(24).getBarcode());
    }

    @Test
    public void returningFromSettingsAtACheckpointWithoutChecksEmptiesTheList() {
        MainActivity reopened = reopenedWithChecks(21);
        driver.prefs().edit().putLong("ID", 2).commit();
        // A RESULT_OK result makes the screen reload for the checkpoint now in ID. Checkpoint 2
        // has none of these checks, so even the loading row goes.
        reopened.onActivityResult(1231, Activity.RESULT_OK, null);
        AppDriver.pause(1500);
        assertEquals(0, ((RecyclerView) reopened.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void searchSuggestsTicketsByPrefixAndOpensOne() {
        EditText field = main.findViewById(R.id.codeField);
        RecyclerView suggestions = main.findViewById(R.id.suggestionsView);
        field.setText("47000");
        AppDriver.waitFor("suggestions", () -> suggestions.getVisibility() == View.VISIBLE);
        // The five-digit prefix "47000" yields four suggestions.
        assertEquals(4, suggestions.getAdapter().getItemCount());

        field.setText("4700");
        // The four-character prefix hides the suggestions at once, with no wait.
        assertEquals(View.GONE, suggestions.getVisibility());
        field.setText("4600000000");
        AppDriver.waitFor("suggestions", () -> suggestions.getAdapter().getItemCount() == 8);
        AppDriver.pause(100);
        View first = suggestions.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("4600000000011", ((TextView) first).getText().toString());
        first.performClick();
        // Clicking a suggestion starts an activity that carries the ticket's barcode in the "TB"
        // extra.
        assertEquals("4600000000011", shadowOf(main).getNextStartedActivity().getStringExtra("TB"));
    }

    private void swipe(float fromX, float toX) {
        View content = main.findViewById(R.id.recyclerView);
        long now = SystemClock.uptimeMillis();
        View root = content.getRootView();
        // The gesture is sent through the root view as down, move to the midpoint and up, all at y
        // 300 and 10 ms apart, so a swipe starting at x 20 reaches the menu's handler.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 300, 0));
        AppDriver.pause(500);
    }

    @Test
    public void slidingMenuOpensByASwipeAndLogsOut() {
        // The menu is taken as the parent of the mode spinner.
        View menu = (View) main.findViewById(R.id.modeSpinner).getParent();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        swipe(20, 300);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(Build.MANUFACTURER + ":" + Build.MODEL + "\n" + Build.DISPLAY,
                ((TextView) main.findViewById(R.id.deviceModel)).getText().toString());
        // Back closes an open menu instead of finishing the activity.
        main.onBackPressed();
        AppDriver.pause(500);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.menuLight).performClick();
        assertTrue(driver.prefs().getBoolean("LIGHT", false));
        main.findViewById(R.id.menuStatistics).performClick();
        driver.next(main, StatisticsActivity.class);
        main.findViewById(R.id.menuLoadTickets).performClick();
        assertEquals(LoadTicketsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.menuLogout).performClick();
        AppDriver.confirm();
        assertFalse(driver.prefs().contains("TOKEN"));
        // Logout empties the ticket table asynchronously, so the test waits for it.
        AppDriver.waitFor("database cleared", () -> driver.count("SELECT count(*) FROM TICKETS") == 0);
        driver.next(main, LoginActivity.class);
    }
}
