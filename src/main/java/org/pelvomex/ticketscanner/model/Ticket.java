/*
 * Holds one ticket and converts it between server JSON, the TICKETS table and a database Cursor.
 * fromJSON builds a ticket and, as a side effect, fills a shared map from ticketset to category.
 * updateDatabase stores it, updating by id or inserting. fromCursor rebuilds it from a query row.
 * Optional fields stay null when absent and are written as SQL NULL.
 */
package org.pelvomex.ticketscanner.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket {

    public static final String TABLE_NAME = "TICKETS";

    public static final String COL_ID = "TID";


    public static final String COL_BARCODE = "TBCD";
    public static final String COL_TC_ID = "TTCID";
    public static final String COL_USES = "TUSS";
    public static final String COL_HOLDER = "THLDR";
    public static final String COL_TICKETSET = "TTCKTST";
    public static final String COL_PRICE = "TPRC";
    public static final String COL_ROW = "TRW";
    public static final String COL_SEAT = "TST";

    static HashSet<Long> ids = new HashSet<>();

    private long id;
    private String barcode;
    private String tcId;
    private int uses;
    private String holder;
    private String ticketset;
    private Integer price;
    private String row;
    private String seat;


    public final static String STATUS_NEW = "new";
    public final static String STATUS_ACTIVE = "active";
    public final static String STATUS_CANCELED = "canceled";
    public static final String STATUS_USED = "used";


    public Ticket() {

    }

    /**
     * With update true, this tries an UPDATE matched on id and falls back to INSERT when no row
     * matched; with update false it always inserts. Example: calling with update false for an id
     * already stored makes insertOrThrow hit the primary key, and the exception is printed and
     * swallowed, so the stored row stays as it was.
     */
    public void updateDatabase(SQLiteDatabase db, boolean update) {

        ContentValues cv = new ContentValues();

        cv.put(COL_BARCODE, barcode);
        cv.put(COL_USES, uses);
        cv.put(COL_TC_ID, tcId);

        if (holder != null) {
            cv.put(COL_HOLDER, holder);
        } else {
            cv.putNull(COL_HOLDER);
        }
        if (price != null) {
            cv.put(COL_PRICE, price);
        } else {
            cv.putNull(COL_PRICE);
        }
        if (row != null) {
            cv.put(COL_ROW, row);
        } else {
            cv.putNull(COL_ROW);
        }
        if (seat != null) {
            cv.put(COL_SEAT, seat);
        } else {
            cv.putNull(COL_SEAT);
        }

        if (ticketset != null) {
            cv.put(COL_TICKETSET, ticketset);
        } else {
            cv.putNull(COL_TICKETSET);
        }

        boolean res = false;
        if (update) {
            // id is a long, so concatenating it into the WHERE clause yields only digits.
            int updated = db.update(TABLE_NAME, cv, COL_ID + " = " + id, null);
            if (updated != 0) {
                res = true;
            }
        }
        // no existing row was updated, so insert a new one
        if (!res) {
            // The id is added only here because the UPDATE above selects the row by id and does
            // not change it.
            cv.put(COL_ID, id);
            try {
                db.insertOrThrow(TABLE_NAME, null, cv);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * id, barcode, uses and tc_id are required and throw JSONException if missing; the other
     * fields stay null when absent or JSON null.
     */
    public static Ticket fromJSON(JSONObject json, HashMap<String, String> categories) throws JSONException {
        Ticket ticket = new Ticket();
        ticket.id = json.getLong("id");
        ticket.barcode = json.getString("barcode");
        ticket.uses = json.getInt("uses");
        ticket.tcId = json.getString("tc_id");

        if (!json.isNull("holder")) ticket.holder = json.getString("holder");
        if (!json.isNull("price")) ticket.price = json.getInt("price");
        if (!json.isNull("row")) ticket.row = json.getString("row");
        if (!json.isNull("seat")) ticket.seat = json.getString("seat");

        if (!json.isNull("ticketset")) {
            ticket.ticketset = json.getString("ticketset");
            // The first category seen for a ticketset is kept, and later tickets of the same set
            // do not overwrite it. A ticket without a category leaves the set unmapped, so a later
            // ticket can fill it.
            if (!categories.containsKey(ticket.ticketset)) {
                if (!json.isNull("category")) {
                    categories.put(ticket.ticketset, json.getString("category"));
                }
            }
        }
        return ticket;
    }

    /**
     * The cursor must include every TICKETS column, because getColumnIndex returns -1 for an
     * absent column and the getters then fail. Nullable columns are checked so their fields stay
     * null rather than becoming 0 or empty.
     */
    public static Ticket fromCursor(Cursor cursor) {
        Ticket ticket = new Ticket();
        ticket.id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        ticket.barcode = cursor.getString(cursor.getColumnIndex(COL_BARCODE));
        ticket.uses = cursor.getInt(cursor.getColumnIndex(COL_USES));
        ticket.tcId = cursor.getString(cursor.getColumnIndex(COL_TC_ID));
        int i = cursor.getColumnIndex(COL_HOLDER);
        if (!cursor.isNull(i)) {
            ticket.holder = cursor.getString(i);
        }
        i = cursor.getColumnIndex(COL_TICKETSET);
        if (!cursor.isNull(i)) {
            ticket.ticketset = cursor.getString(i);
        }
        i = cursor.getColumnIndex(COL_PRICE);
        if (!cursor.isNull(i)) {
            ticket.price = cursor.getInt(i);
        }
        i = cursor.getColumnIndex(COL_ROW);
        if (!cursor.isNull(i)) {
            ticket.row = cursor.getString(i);
        }
        i = cursor.getColumnIndex(COL_SEAT);
        if (!cursor.isNull(i)) {
            ticket.seat = cursor.getString(i);
        }
        return ticket;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getHolder() {
        return holder;
    }

    public Integer getPrice() {
        return price;
    }

    public String getRow() {
        return row;
    }

    public String getSeat() {
        return seat;
    }

    public String getTicketset() {
        return ticketset;
    }

    public int getUses() {
        return uses;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    public String getTcId() {
        return tcId;
    }

    public long getId() {
        return id;
    }

}
