/*
 * Creates and versions the local SQLite store for the scanner. It holds one table of tickets and
 * one of scan checks. Column names come from the Ticket and TicketCheck constants, so this schema
 * matches the values those classes write and read. SQLiteOpenHelper calls onCreate for a new store
 * at version 5 and onUpgrade when it opens an older one.
 */
package org.pelvomex.ticketscanner.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Db opener helper
 */
public class DbOpener extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "DBDBDBDBDBDBDBDBDBDBDBDBDB1";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing stores, and the
     * branches there must cover each step up from older versions.
     */
    private static final int DATABASE_VERSION = 5;


    public DbOpener(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The ticket id is a plain INT primary key with no autoincrement, so the caller must
        // supply it; Ticket.updateDatabase adds it only when inserting.
        db.execSQL("CREATE TABLE " + Ticket.TABLE_NAME + " (" +
                        Ticket.COL_ID + " INT PRIMARY KEY NOT NULL, " +
                        Ticket.COL_BARCODE + " TEXT NOT NULL, " +
                        Ticket.COL_TC_ID + " TEXT NOT NULL, " +
                        Ticket.COL_USES + " INT NOT NULL ," +
                        Ticket.COL_HOLDER + " TEXT, " +
                        Ticket.COL_PRICE + " INT, " +
                        Ticket.COL_ROW + " TEXT, " +
                        Ticket.COL_SEAT + " TEXT, " +
                        Ticket.COL_TICKETSET + " TEXT " +

                        ");"
        );

        // Each check gets an autoincrementing local row id, which TicketCheck keeps after insert
        // and uses to target later updates; the separate nullable id column holds an id read from
        // JSON.
        db.execSQL("CREATE TABLE " + TicketCheck.TABLE_NAME + " (" +
                        TicketCheck.COL_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        TicketCheck.COL_ID + " INT, " +
                        TicketCheck.COL_BARCODE + " TEXT NOT NULL, " +
                        TicketCheck.COL_CHECKPOINT + " INT NOT NULL, " +
                        TicketCheck.COL_CREATED + " INT NOT NULL, " +
                        TicketCheck.COL_SYNC_STATUS + " INT NOT NULL, " +
                        TicketCheck.COL_STATUS + " TEXT NOT NULL, " +
                        TicketCheck.COL_TICKET + " TEXT, " +
                        TicketCheck.COL_TICKET_USES + " INT NOT NULL, " +
                        TicketCheck.COL_TICKETSET + " TEXT, " +
                        TicketCheck.COL_TICKETROW + " TEXT, " +
                        TicketCheck.COL_TICKETSEAT + " TEXT, " +
                        TicketCheck.COL_TICKETPRICE + " TEXT " +
                        ");"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for stores created below version 5; stores built at version 5 get every column from
        // onCreate and skip this.
        if (oldVersion < 5){
            db.execSQL("ALTER TABLE " + TicketCheck.TABLE_NAME + " ADD TCSYNCED INT");
        }

    }

}
