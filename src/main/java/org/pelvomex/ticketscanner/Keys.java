/*
 * Constants shared across the scanner app: integer codes that tag messages, split into a group
 * below 100 and a group from 101 up; three scan-mode values; and string keys for stored
 * preferences. Of these, only PREF_TOKEN and PREF_URL are read in the code shown here, by TSApp
 * from the default shared preferences.
 */
package org.pelvomex.ticketscanner;

public class Keys {
    /**
     * Codes in this group are not contiguous (1 to 4, then 8, 11 and 12). A new code should not
     * reuse any value already listed in either group, because a shared number would make two kinds
     * of message indistinguishable.
     */
    static public final int RegisterClient              = 1;
    static public final int UnregisterClient            = 2;
    static public final int DownloadFile                = 3;
    static public final int ModelReady                  = 4;
    static public final int DownloadProgress            = 8;
    static public final int ClientResumed               = 11;
    static public final int ClientPaused                = 12;

    /**
     * The second group starts at 101 and currently reaches 123. Entries are not in numeric order
     * (CheckUpdated 110 appears after TicketUpdated 111), so scan the whole block before choosing
     * a new number.
     */
    static public final int GetTicketsInfo              = 101;
    static public final int TicketsInfoUpdate           = 102;
    static public final int ResumeTicketsDownload       = 103;
    static public final int StopTicketsDownload         = 104;
    static public final int ClearDatabase               = 105;
    static public final int SyncChecks                  = 106;
    static public final int GetMyChecks                 = 107;
    static public final int NewBarcodeScanned           = 108;
    static public final int NewMyChecks                 = 109;
    static public final int TicketUpdated               = 111;
    static public final int CheckUpdated                = 110;
    static public final int NewCheck                    = 112;
    static public final int ChecksSynced                = 113;
    static public final int ChecksSyncing               = 114;
    static public final int SyncStarted                 = 115;
    static public final int GetExtendedTicketInfo       = 116;
    static public final int NewExtendedTicketInfo       = 117;
    static public final int GetTicketsStartingWith      = 118;
    static public final int NewTicketsStartingWith      = 119;
    static public final int ObjectsSaveInprogress       = 120;
    static public final int ObjectsSaveFinished         = 121;
    static public final int CheckObjectsSaved           = 122;
    static public final int NewScanReaction             = 123;

    /**
     * Scan-mode values are numbered 0 to 2 in the order listed.
     */
    static public final int MODE_ENTRY                  = 0;
    static public final int MODE_RETREAT                = 1;
    static public final int MODE_LEAVE                  = 2;

    /**
     * Names and keys for stored preferences. Changing any of these strings leaves values already
     * saved under the old string unreachable through the new one.
     */
    static public final String PREFS_NAME               = "PREFS2";
    static public final String PREF_CHECKPOINT_NAME     = "CHECKPOINTNAME";
    static public final String PREF_ADD_ZERO            = "ADD_ZERO";
    static public final String PREF_ID                  = "ID";
    static public final String PREF_EVENT_NAME          = "EVENTNAME";
    static public final String PREF_LAST_SYNC_TIME      = "LASTSYNCTS";
    static public final String PREF_LAST_SYNC_ID        = "LASTSYNCID";
    static public final String PREF_LAST_SYNC_ID_SAVED  = "PREFLASTSYNCIDSAVED";
    static public final String PREF_LIGHT               = "LIGHT";
    static public final String PREF_MODE                = "SCANMODE";
    static public final String PREF_TOKEN               = "TOKEN";
    static public final String PREF_URL                 = "URL";
    static public final String PREF_TICKETS_COUNT       = "TICKETSPAGESCOUNT";
    static public final String PREF_TICKETS_SYNC_COMPLETE = "TICKETSSYNCED";
    static public final String PREF_CAMERA_ON           = "asdjgksdfgsdf";
    static public final String CHECKPOINT_PREFS_NAME    = "adjfhskdfhksdf";
    static public final String CATEGORIES_PREFS_NAME    = "CATEGORIESPREFS";
    static public final String PREF_LAST_SCANNED_CODE   = "prflstscnnedcd";
    static public final String PREF_LAST_SCANNED_TIME   = "prflstscnnedtm";
}
