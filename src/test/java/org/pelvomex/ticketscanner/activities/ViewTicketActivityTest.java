/*
 * Runs the ticket screen against a signed-in app. Two scans of one barcode are synced, and the
 * screen opened on that barcode lists a ticket card and a row for each check. A press on the use
 * button then adds one more passed check, and a new intent on the same activity replaces the list
 * with the other ticket's card alone.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewTicketActivityTest {
    @Rule
    public final AppDriver driver = new AppDriver(100);

    /**
     * Reads the text of the label with this id inside a row; a missing view, or one that is not a
     * TextView, fails the test with an exception.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void ticketCardAndChecksNewestFirstAndUseTicket() throws Exception {
        MainActivity main = driver.signedInMain();
        ScanTest.scan(main, "4700000000019");
        ScanTest.scan(main, "4700000000019");
        // Both scans must show TCSYNCED = 3 in CHECKSS before the ticket screen is opened.
        AppDriver.waitFor("synced", () -> driver.count("SELECT count(*) FROM CHECKSS WHERE TCSYNCED = 3") == 2);

        ActivityController<ViewTicketActivity> controller = Robolectric.buildActivity(ViewTicketActivity.class,
                new Intent(driver.app, ViewTicketActivity.class).putExtra(ViewTicketActivity.TICKET_BARCODE, "4700000000019")).setup();
        ViewTicketActivity view = controller.get();
        RecyclerView list = view.findViewById(R.id.recyclerView);
        // Three items: the ticket card at position 0, then one row for each of the two scans.
        AppDriver.waitFor("ticket", () -> list.getAdapter().getItemCount() == 3);
        // findViewHolderForAdapterPosition gives null for a position not laid out yet, so the
        // reads below come after this short pause.
        AppDriver.pause(100);
        assertEquals("4700000000019", text(view.getWindow().getDecorView(), R.id.headerTitle));
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ШК: 4700000000019", text(card, R.id.barcodeLabel));
        assertEquals("Осталось проходов: 1", text(card, R.id.usesLabel));
        assertEquals("Категория: Пригласительный ", text(card, R.id.infoLabel));
        assertEquals("Гость организатора", text(card, R.id.ownerLabel));
        View newest = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Проход", text(newest, R.id.statusLabel));
        assertEquals("Главный вход", text(newest, R.id.usesLabel));

        // Sleeps to just past the next whole second, so the press happens at the start of a
        // second; for example, 300 ms into a second it waits 700 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        view.findViewById(R.id.useTicket).performClick();
        // The press adds one row, giving the card plus three checks.
        AppDriver.waitFor("used", () -> list.getAdapter().getItemCount() == 4);
        AppDriver.pause(100);
        assertEquals("Билет использован", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.usesLabel));
        // Three passed rows: the two scans and the press.
        assertEquals(3, driver.count("SELECT count(*) FROM CHECKSS WHERE TCBRCD = '4700000000019' AND TCSTTS = 'passed'"));

        // a new intent shows the other ticket without the first one's checks
        controller.newIntent(new Intent(driver.app, ViewTicketActivity.class).putExtra(ViewTicketActivity.TICKET_BARCODE, "4600000000028"));
        // One item, the new ticket's card, with none of the first ticket's check rows.
        AppDriver.waitFor("other ticket", () -> list.getAdapter().getItemCount() == 1);
        AppDriver.pause(100);
        assertEquals(1, list.getChildCount());
        assertEquals("ШК: 4600000000028", text(list.getChildAt(0), R.id.barcodeLabel));
    }
}
