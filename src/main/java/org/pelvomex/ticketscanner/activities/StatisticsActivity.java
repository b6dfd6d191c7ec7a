/*
 * Shows a table of ticket-check counts taken from the local CHECKSS table. The counts are split by
 * TCSYNCED value and by TCSTTS status. onCreate reads the current checkpoint id from shared
 * preferences and runs fifteen count(*) queries: three statuses for each of five buckets. Four
 * buckets use TCSYNCED 0, 2, 3 and 1 for this checkpoint, and the fifth uses TCSYNCED 1 for every
 * other checkpoint. It writes each count, a total for each bucket, totals for each status and a
 * grand total into text views. The numbers are computed once, when the screen is created, and the
 * service hooks do nothing.
 */
package org.pelvomex.ticketscanner.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.model.DbOpener;
import org.pelvomex.ticketscanner.model.Model;

/**
 * Reads the database directly instead of asking the Model service for data, so no service reply is
 * needed before the numbers appear.
 */
public class StatisticsActivity extends BaseActivity {

    /**
     * Each group of four fields is one row of the table (total, duplicate, invalid, passed) for
     * one TCSYNCED bucket, and each field is filled once in onCreate.
     */
    private TextView statCreatedTotal;
    private TextView statCreatedDuplicate;
    private TextView statCreatedInvalid;
    private TextView statCreatedPassed;
    private TextView statSentTotal;
    private TextView statSentDuplicate;
    private TextView statSentInvalid;
    private TextView statSentPassed;
    private TextView statSyncedTotal;
    private TextView statSyncedDuplicate;
    private TextView statSyncedInvalid;
    private TextView statSyncedPassed;
    private TextView statReceivedTotal;
    private TextView statReceivedDuplicate;
    private TextView statReceivedInvalid;
    private TextView statReceivedPassed;
    private TextView statReceivedOtherCpTotal;
    private TextView statReceivedOtherCpDuplicate;
    private TextView statReceivedOtherCpInvalid;
    private TextView statReceivedOtherCpPassed;
    /**
     * Grand-total row: each field sums the matching column over all five buckets.
     */
    private TextView statTotal;
    private TextView statTotalDuplicate;
    private TextView statTotalInvalid;
    private TextView statTotalPassed;

    /**
     * Names Model as the service class for BaseActivity, though this screen sends it no messages.
     */
    @Override
    protected Class<?> getServiceClass() {
        return Model.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_statistics);

        statCreatedPassed = (TextView) findViewById(R.id.statCreatedPassed);
        statCreatedDuplicate = (TextView) findViewById(R.id.statCreatedDuplicate);
        statCreatedInvalid = (TextView) findViewById(R.id.statCreatedInvalid);
        statCreatedTotal = (TextView) findViewById(R.id.statCreatedTotal);

        statSentPassed = (TextView) findViewById(R.id.statSentPassed);
        statSentDuplicate = (TextView) findViewById(R.id.statSentDuplicate);
        statSentInvalid = (TextView) findViewById(R.id.statSentInvalid);
        statSentTotal = (TextView) findViewById(R.id.statSentTotal);

        statSyncedPassed = (TextView) findViewById(R.id.statSyncedPassed);
        statSyncedDuplicate = (TextView) findViewById(R.id.statSyncedDuplicate);
        statSyncedInvalid = (TextView) findViewById(R.id.statSyncedInvalid);
        statSyncedTotal = (TextView) findViewById(R.id.statSyncedTotal);

        statReceivedPassed = (TextView) findViewById(R.id.statReceivedPassed);
        statReceivedDuplicate = (TextView) findViewById(R.id.statReceivedDuplicate);
        statReceivedInvalid = (TextView) findViewById(R.id.statReceivedInvalid);
        statReceivedTotal = (TextView) findViewById(R.id.statReceivedTotal);

        statReceivedOtherCpPassed = (TextView) findViewById(R.id.statReceivedOtherCpPassed);
        statReceivedOtherCpDuplicate = (TextView) findViewById(R.id.statReceivedOtherCpDuplicate);
        statReceivedOtherCpInvalid = (TextView) findViewById(R.id.statReceivedOtherCpInvalid);
        statReceivedOtherCpTotal = (TextView) findViewById(R.id.statReceivedOtherCpTotal);

        statTotalPassed = (TextView) findViewById(R.id.statTotalPassed);
        statTotalDuplicate = (TextView) findViewById(R.id.statTotalDuplicate);
        statTotalInvalid = (TextView) findViewById(R.id.statTotalInvalid);
        statTotal = (TextView) findViewById(R.id.statTotal);

        // calculate statistics
        Cursor cursor;

        // One opener serves all fifteen queries and is closed only after the last one. Each query
        // calls getReadableDatabase again on the same opener.
        DbOpener dbOpener = new DbOpener(this);
        // Defaults to 0 when no checkpoint id is saved. In that case "this checkpoint" counts rows
        // with TCCHCKPNT 0, and the other-checkpoint bucket counts every other row with TCSYNCED
        // 1.
        long currentChkpntId = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).getLong(Keys.PREF_ID, 0);

        // checks of this checkpoint with sync state 0
        int statCreatedPassedInt;
        // The status literals must match the stored TCSTTS text exactly, so rows with any other
        // status value appear in no count.
        String where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 0 AND " +
                "TCSTTS = 'passed'";
        // A count(*) query with no GROUP BY returns exactly one row even when nothing matches, so
        // getInt(0) yields 0 rather than failing.
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        // A fresh cursor sits before its first row, so it must be moved before getInt can read the
        // count.
        cursor.moveToFirst();
        statCreatedPassedInt = cursor.getInt(0);
        cursor.close();
        int statCreatedDuplicateInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 0 AND " +
                "TCSTTS = 'duplicate'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statCreatedDuplicateInt = cursor.getInt(0);
        cursor.close();
        int statCreatedInvalidInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 0 AND " +
                "TCSTTS = 'invalid'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statCreatedInvalidInt = cursor.getInt(0);
        cursor.close();
        statCreatedPassed.setText(statCreatedPassedInt + "");
        statCreatedDuplicate.setText(statCreatedDuplicateInt + "");
        statCreatedInvalid.setText(statCreatedInvalidInt + "");
        // The row total adds only the three statuses, for example 5 passed, 1 duplicate and 2
        // invalid give 8.
        statCreatedTotal.setText((statCreatedPassedInt + statCreatedInvalidInt + statCreatedDuplicateInt) + "");

        // checks of this checkpoint with sync state 2
        int statSentPassedInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 2 AND " +
                "TCSTTS = 'passed'";
        // Same three counts for TCSYNCED = 2, which fill the Sent row.
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statSentPassedInt = cursor.getInt(0);
        cursor.close();
        int statSentDuplicateInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 2 AND " +
                "TCSTTS = 'duplicate'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statSentDuplicateInt = cursor.getInt(0);
        cursor.close();
        int statSentInvalidInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 2 AND " +
                "TCSTTS = 'invalid'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statSentInvalidInt = cursor.getInt(0);
        cursor.close();
        statSentPassed.setText(statSentPassedInt + "");
        statSentDuplicate.setText(statSentDuplicateInt + "");
        statSentInvalid.setText(statSentInvalidInt + "");
        statSentTotal.setText((statSentPassedInt + statSentInvalidInt + statSentDuplicateInt) + "");

        // checks of this checkpoint with sync state 3
        int statSyncedPassedInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 3 AND " +
                "TCSTTS = 'passed'";
        // Same three counts for TCSYNCED = 3, which fill the Synced row.
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statSyncedPassedInt = cursor.getInt(0);
        cursor.close();
        int statSyncedDuplicateInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 3 AND " +
                "TCSTTS = 'duplicate'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statSyncedDuplicateInt = cursor.getInt(0);
        cursor.close();
        int statSyncedInvalidInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 3 AND " +
                "TCSTTS = 'invalid'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statSyncedInvalidInt = cursor.getInt(0);
        cursor.close();
        statSyncedPassed.setText(statSyncedPassedInt + "");
        statSyncedDuplicate.setText(statSyncedDuplicateInt + "");
        statSyncedInvalid.setText(statSyncedInvalidInt + "");
        statSyncedTotal.setText((statSyncedPassedInt + statSyncedInvalidInt + statSyncedDuplicateInt) + "");

        // checks of this checkpoint with sync state 1
        int statReceivedPassedInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 1 AND " +
                "TCSTTS = 'passed'";
        // Same three counts for TCSYNCED = 1 with this checkpoint's id, which fill the Received
        // row.
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statReceivedPassedInt = cursor.getInt(0);
        cursor.close();
        int statReceivedDuplicateInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 1 AND " +
                "TCSTTS = 'duplicate'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statReceivedDuplicateInt = cursor.getInt(0);
        cursor.close();
        int statReceivedInvalidInt;
        where = "TCCHCKPNT = " + currentChkpntId + " AND " +
                "TCSYNCED = 1 AND " +
                "TCSTTS = 'invalid'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statReceivedInvalidInt = cursor.getInt(0);
        cursor.close();
        statReceivedPassed.setText(statReceivedPassedInt + "");
        statReceivedDuplicate.setText(statReceivedDuplicateInt + "");
        statReceivedInvalid.setText(statReceivedInvalidInt + "");
        statReceivedTotal.setText((statReceivedPassedInt + statReceivedInvalidInt + statReceivedDuplicateInt) + "");

        // checks of other checkpoints with sync state 1
        int statReceivedOtherCpPassedInt;
        where = "TCCHCKPNT != " + currentChkpntId + " AND " +
                "TCSYNCED = 1 AND " +
                "TCSTTS = 'passed'";
        // Uses != on the checkpoint column, so together with the Received row this covers every
        // TCSYNCED = 1 row whose TCCHCKPNT is not NULL. In SQL a NULL matches neither = nor !=.
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statReceivedOtherCpPassedInt = cursor.getInt(0);
        cursor.close();
        int statReceivedOtherCpDuplicateInt;
        where = "TCCHCKPNT != " + currentChkpntId + " AND " +
                "TCSYNCED = 1 AND " +
                "TCSTTS = 'duplicate'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statReceivedOtherCpDuplicateInt = cursor.getInt(0);
        cursor.close();
        int statReceivedOtherCpInvalidInt;
        where = "TCCHCKPNT != " + currentChkpntId + " AND " +
                "TCSYNCED = 1 AND " +
                "TCSTTS = 'invalid'";
        cursor = dbOpener.getReadableDatabase().query("CHECKSS",
                new String[]{"count(*)"},
                where,
                null, null, null, null);
        cursor.moveToFirst();
        statReceivedOtherCpInvalidInt = cursor.getInt(0);
        cursor.close();
        // Closed after the last query. The counts are already held in ints, so the text views
        // below need no database access.
        dbOpener.close();
        statReceivedOtherCpPassed.setText(statReceivedOtherCpPassedInt + "");
        statReceivedOtherCpDuplicate.setText(statReceivedOtherCpDuplicateInt + "");
        statReceivedOtherCpInvalid.setText(statReceivedOtherCpInvalidInt + "");
        statReceivedOtherCpTotal
                .setText((statReceivedOtherCpPassedInt + statReceivedOtherCpInvalidInt + statReceivedOtherCpDuplicateInt) + "");

        // Column totals add the same status across the five buckets. Rows whose TCSYNCED is not 0
        // to 3 are in no bucket, so they are left out here as well.
        int totalPassedInt = statCreatedPassedInt + statSentPassedInt + statSyncedPassedInt + statReceivedPassedInt
                + statReceivedOtherCpPassedInt;
        int totalDuplicateInt = statCreatedDuplicateInt + statSentDuplicateInt + statSyncedDuplicateInt + statReceivedDuplicateInt
                + statReceivedOtherCpDuplicateInt;
        int totalInvalidInt = statCreatedInvalidInt + statSentInvalidInt + statSyncedInvalidInt + statReceivedInvalidInt
                + statReceivedOtherCpInvalidInt;
        statTotalPassed.setText(totalPassedInt + "");
        statTotalDuplicate.setText(totalDuplicateInt + "");
        statTotalInvalid.setText(totalInvalidInt + "");
        // The grand total equals the sum of the three column totals and also the sum of the five
        // row totals. For example, columns of 10, 2 and 3 give 15.
        statTotal
                .setText((totalPassedInt + totalInvalidInt + totalDuplicateInt) + "");
    }

    /**
     * Left empty because the counts were already loaded in onCreate. The table is not refreshed
     * while the screen stays open.
     */
    @Override
    protected void onModelReady() {

    }

    @Override
    protected ProgressBar getProgressBar() {
        // No progress bar is supplied for this screen.
        return null;
    }

    @Override
    protected View getProgressView() {
        // No progress view is supplied either.
        return null;
    }

    /**
     * Service messages are ignored, so new checks do not update the table.
     */
    @Override
    protected void handleMessage(int what, Object msg) {

    }
}
