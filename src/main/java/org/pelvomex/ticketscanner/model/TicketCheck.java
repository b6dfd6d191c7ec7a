/*
 * Represents one scan of a barcode at a checkpoint and moves it between server JSON, the CHECKSS
 * table and a Cursor. A check built through the setters starts with sync status created and no row
 * id, while one parsed by fromJSON is marked received. updateDatabase inserts while rowId is null
 * and keeps the new row id, so later calls update that same row. fromCursor restores rowId for the
 * same reason. toJSON sends back only barcode, status, created time and ticket, with the time
 * converted from milliseconds to seconds.
 */
package org.pelvomex.ticketscanner.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketCheck {
    /**
     * Sync states are stored as integers in the sync status column: created 0, received 1, sent 2,
     * synced 3. The numeric order differs from the declaration order.
     */
    public final static int SYNC_STATUS_RECEIVED = 1;
    public final static int SYNC_STATUS_SYNCED = 3;
    public final static int SYNC_STATUS_SENT = 2;
    public final static int SYNC_STATUS_CREATED = 0;


    public static final String STATUS_DUPLICATE = "duplicate";
    public static final String STATUS_LEAVE = "leave";
    public static final String STATUS_INVALID = "invalid";
    public static final String STATUS_PASSED = "passed";
    public static final String STATUS_RETREAT = "retreat";
    private static final long ALLERT_INTERVAL = 5000l;


    public static final String TABLE_NAME = "CHECKSS";

    public static final String COL_ROWID = "TCROWID";
    public static final String COL_ID = "TCID";
    public static final String COL_BARCODE = "TCBRCD";
    public static final String COL_CHECKPOINT = "TCCHCKPNT";
    public static final String COL_CREATED = "TCCRTD";
    public static final String COL_SYNC_STATUS = "TCSYNCED";
    public static final String COL_STATUS = "TCSTTS";
    public static final String COL_TICKET = "TCTCKT";
    public static final String COL_TICKET_USES = "TCTCKTUSS";
    public static final String COL_TICKETSET = "TCTCKTST";
    public static final String COL_TICKETSEAT = "TCTCKTSEAT";
    public static final String COL_TICKETROW = "TCTCKTROW";
    public static final String COL_TICKETPRICE = "TCTCKTPRICE";

    /**
     * Stays null for a check built through the setters, since no setter exists for it; only
     * fromJSON, fromCursor and updateFromAnotherCheck fill it.
     */
    private Long id;
    private String barcode;
    private long checkpoint;
    private long created;
    private String status; // check passed/leave/invalid/retreat
    private String ticket; // ticket id
    private int ticketUses; // ticket total uses
    private String ticketset;
    private String ticketseat;
    private String ticketrow;
    private String ticketprice;
    /**
     * Local primary key; null means the check has not yet been inserted.
     */
    private Long rowId;
    private int syncStatus=SYNC_STATUS_CREATED;

    public TicketCheck() {
    }

    public String getBarcode() {
        return barcode;
    }

    public long getCheckpoint() {
        return checkpoint;
    }

    public long getCreated() {
        return created;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getTicket() {
        return ticket;
    }

    public int getTicketUses() {
        return ticketUses;
    }

    public String getTicketset() {
        return ticketset;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int status) {
        syncStatus = status;
    }

    /**
     * rowId is cleared so the first updateDatabase inserts a new row rather than updating one.
     */
    public static TicketCheck fromJSON(JSONObject json, HashMap<Long, String> checkpoints) throws JSONException {
        TicketCheck r = new TicketCheck();
        r.updateFromJSON(json, checkpoints);
        r.rowId = null;
        r.syncStatus = SYNC_STATUS_RECEIVED;
        return r;
    }

    /**
     * Copies id, uses and created time from other, and returns true only when the status differs.
     * this.status must be non-null, or equals throws.
     */
    public boolean updateFromAnotherCheck(TicketCheck other) {
        id = other.id;
        ticketUses = other.getTicketUses();
        created = other.created;
        if (!status.equals(other.status)) {
            status = other.status;
            return true;
        }
        return false;
    }

    /**
     * barcode, id, status, created, ticket and ticket_uses are required; a missing or non-numeric
     * checkpoint becomes -1. Always returns false. Fields left out of the JSON keep their current
     * values, so ticketset is kept when the JSON has it as null.
     */
    public boolean updateFromJSON(JSONObject json, HashMap<Long, String> checkpoints) throws JSONException {

        barcode = json.getString("barcode");
        try {
            checkpoint = json.getLong("checkpoint");
        } catch (JSONException e) {
            checkpoint = -1;
        }
        id = json.getLong("id");
        status = json.getString("status");
        // Example: 1500 seconds becomes 1,500,000 ms; toJSON divides by 1000 on the way back.
        created = json.getLong("created") * 1000;// convert seconds to millisecond
        ticket = json.getString("ticket");
        ticketUses = json.getInt("ticket_uses");
        if (!json.isNull("ticketset")) {
            ticketset = json.getString("ticketset");
        }
        // The first title seen for each checkpoint is kept, and checks without a checkpoint store
        // their title under -1.
        if ((!json.isNull("checkpoint_title"))&&(!checkpoints.containsKey(checkpoint))) {
            checkpoints.put(checkpoint, json.getString("checkpoint_title"));
        }

        return false;
    }

    /**
     * Writes every field and uses SQL NULL for absent optional ones, so an update also clears
     * values that are no longer set.
     */
    public void updateDatabase(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(COL_BARCODE, barcode);
        cv.put(COL_CHECKPOINT, checkpoint);
        cv.put(COL_CREATED, created);
        cv.put(COL_STATUS, status);
        cv.put(COL_SYNC_STATUS, syncStatus);
        if (ticket != null) {
            cv.put(COL_TICKET, ticket);
        } else {
            cv.putNull(COL_TICKET);
        }
        cv.put(COL_TICKET_USES, ticketUses);
        if (ticketset != null) {
            cv.put(COL_TICKETSET, ticketset);
        } else {
            cv.putNull(COL_TICKETSET);
        }
        if (ticketseat != null) {
            cv.put(COL_TICKETSEAT, ticketseat);
        } else {
            cv.putNull(COL_TICKETSEAT);
        }
        if (ticketrow != null) {
            cv.put(COL_TICKETROW, ticketrow);
        } else {
            cv.putNull(COL_TICKETROW);
        }
        if (ticketprice != null) {
            cv.put(COL_TICKETPRICE, ticketprice);
        } else {
            cv.putNull(COL_TICKETPRICE);
        }
        if (id != null) {
            cv.put(COL_ID, id);
        } else {
            cv.putNull(COL_ID);
        }

        if (rowId != null) {
            db.update(TABLE_NAME, cv, COL_ROWID + " = " + rowId, null);
        } else {
            try {
                // On failure rowId stays null, so the next call tries to insert again.
                rowId = db.insertOrThrow(TABLE_NAME, null, cv);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The cursor must include every CHECKSS column, including the row id, since getColumnIndex
     * returns -1 for an absent column. Setting rowId makes a later updateDatabase update this row
     * instead of inserting a copy.
     */
    public static TicketCheck fromCursor(Cursor cursor) {
        TicketCheck r = new TicketCheck();
        int i = cursor.getColumnIndex(COL_ID);
        if (!cursor.isNull(i)) {
            r.id = cursor.getLong(i);
        }
        i = cursor.getColumnIndex(COL_TICKETSET);
        if (!cursor.isNull(i)) {
            r.ticketset = cursor.getString(i);
        }
        i = cursor.getColumnIndex(COL_TICKETSEAT);
        if (!cursor.isNull(i)) {
            r.ticketseat = cursor.getString(i);
        }
        i = cursor.getColumnIndex(COL_TICKETROW);
        if (!cursor.isNull(i)) {
            r.ticketrow = cursor.getString(i);
        }
        i = cursor.getColumnIndex(COL_TICKETPRICE);
        if (!cursor.isNull(i)) {
            r.ticketprice = cursor.getString(i);
        }
        r.barcode = cursor.getString(cursor.getColumnIndex(COL_BARCODE));
        r.checkpoint = cursor.getLong(cursor.getColumnIndex(COL_CHECKPOINT));
        r.created = cursor.getLong(cursor.getColumnIndex(COL_CREATED));
        r.syncStatus = cursor.getInt(cursor.getColumnIndex(COL_SYNC_STATUS));
        r.status = cursor.getString(cursor.getColumnIndex(COL_STATUS));
        i = cursor.getColumnIndex(COL_TICKET);
        if (!cursor.isNull(i)) {
            r.ticket = cursor.getString(i);
        }
        r.ticketset = cursor.getString(cursor.getColumnIndex(COL_TICKETSET));
        r.ticketUses = cursor.getInt(cursor.getColumnIndex(COL_TICKET_USES));
        r.rowId = cursor.getLong(cursor.getColumnIndex(COL_ROWID));
        return r;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("barcode", barcode);
        json.put("status", status);
        // Integer division truncates: 1,500,999 ms is sent as 1500.
        json.put("created", created / 1000);// seconds
        // ticket is left out when null rather than sent as JSON null.
        if (ticket != null) {
            json.put("ticket", ticket);
        }
        return json;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setCheckpoint(long checkpoint) {
        this.checkpoint = checkpoint;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTicketUses(int ticketUses) {
        this.ticketUses = ticketUses;
    }

    public void setTicketset(String ticketset) {
        this.ticketset = ticketset;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public Long getRowId() {
        return rowId;
    }

    public String getTicketseat() {
        return ticketseat;
    }

    public void setTicketseat(String ticketseat) {
        this.ticketseat = ticketseat;
    }

    public String getTicketrow() {
        return ticketrow;
    }

    public void setTicketrow(String ticketrow) {
        this.ticketrow = ticketrow;
    }

    public void setTicketprice(String ticketprice) {
        this.ticketprice = ticketprice;
    }

    public String getTicketprice() {
        return ticketprice;
    }


}
