/*
 * A bound Android service that keeps the ticket scanner's local state in SQLite and is the only
 * side that talks to the server. Clients connect through a Messenger and register to receive
 * broadcasts. They send request codes that IncomingMessageHandler and handleMessage answer by
 * querying the TICKETS and CHECKSS tables and replying to every registered client. Ticket pages
 * are fetched in a chain through downloadChunk, and parsed tickets and checks are written by
 * saveRunnable, which drains two in-memory queues on the main thread. tryStartSync and syncChecks
 * send unsynced checks to the server's checks endpoint and merge the server's checks back, paging
 * by the last received check id and retrying through syncRunnable 30 seconds later when offline or
 * idle. Expected counts, sync cursors and completion flags live in SharedPreferences, so they
 * outlast the service.
 */
package org.pelvomex.ticketscanner.model;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.networking.BaseDownloadingTask;
import org.pelvomex.ticketscanner.networking.BaseNetworkingTask;
import org.pelvomex.ticketscanner.networking.NetworkTaskParam;
import org.pelvomex.ticketscanner.other.Utils;

public class Model extends Service {

    /**
     * Work queue of downloadingExecutor, kept as a field so DownloadFile can remove a waiting task
     * and reinsert it at the head; the executor takes from the head, so that task starts next.
     */
    private LinkedBlockingDeque downloadinqQueue;
    private LinkedBlockingDeque dbQueue;
    private ThreadPoolExecutor downloadingExecutor;
    /**
     * Runs ticket page requests, check sync requests and the TotalCountTask request.
     */
    private ThreadPoolExecutor networkingExecutor;
    /**
     * Url to the messengers waiting for that file. An entry exists from the first request until
     * the task's onPostExecute, so a repeated request joins the list instead of starting a second
     * download.
     */
    private HashMap<String, ArrayList<Messenger>> activeDowloads = new HashMap<String, ArrayList<Messenger>>();
    /**
     * Url to the runnable sitting in downloadinqQueue, present only when the task was seen queued
     * at submission; removed together with the activeDowloads entry.
     */
    private HashMap<String, Object> activeDowloadsTasks = new HashMap<String, Object>();

    final private Messenger mMessenger = new Messenger(new IncomingMessageHandler());
    /**
     * Registered client messengers; sendBroadcastToUI drops any client whose send throws.
     */
    final private List<Messenger> mClients = new ArrayList<Messenger>();

    /**
     * Number of resumed clients; when it falls to zero, clientPaused schedules removeSyncRunnable
     * 5 seconds later.
     */
    private int clientsResumed = 0;
    /**
     * Whether the chained ticket download should request another page after the current one; also
     * sent to clients as the fifth element of TicketsInfoUpdate.
     */
    private boolean downloadingTickets = false;

    /**
     * saveRunnable sends a progress update whenever the ticket queue left after a write is a
     * multiple of 250: 500 left sends one, 499 does not, and 0 always does.
     */
    private static final int CHUNK_SIZE = 250;

    private DbOpener dbOpener;

    /**
     * Posted 30 seconds ahead by postSyncRunnable; runs a forced sync attempt and a first-page
     * ticket download check.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            tryStartSync(true);
            downloadChunk(true);
        }
    };

    /**
     * Cancels the pending periodic sync. It is posted 5 seconds after the last client pauses, and
     * clientResumed removes it again, so a quick pause and resume keeps the pending sync.
     */
    private Runnable removeSyncRunnable = new Runnable() {
        @Override
        public void run() {
            if (uiThreadHanlder != null) {
                uiThreadHanlder.removeCallbacks(syncRunnable);
            }
        }
    };

    /**
     * FIFO queues drained by saveRunnable, at most one ticket and one check per run.
     */
    Queue<Ticket> ticketsToSave;
    Queue<TicketCheck> checksToSave;

    /**
     * Id of the last ticket of the latest page, sent as X-Id-From. Null means the next
     * downloadChunk reads the highest stored TID first; ClearDatabase resets it.
     */
    private Long lastLoadedTicketId;
    /**
     * Row id to queued check, for queued checks that already have a row. tryStartSync leaves these
     * rows out of the unsynced query while they wait to be rewritten.
     */
    private HashMap<Long, TicketCheck> checksToSaveMap;
    /**
     * Barcode to queued checks in queue order. saveRunnable pops the head as each check is
     * written, and NewBarcodeScanned reads the lowest ticketUses among them.
     */
    private HashMap<String, LinkedList<TicketCheck>> checksToSaveBarcodeMap;

    /**
     * Set to null in onDestroy; every asynchronous callback tests it to learn that the service is
     * gone before touching the queues.
     */
    Handler uiThreadHanlder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Bound to the thread running onCreate, the service's main thread, so saveRunnable,
        // syncRunnable and the client messages all run there one at a time.
        uiThreadHanlder = new Handler();

        downloadinqQueue = new LinkedBlockingDeque();
        dbQueue = new LinkedBlockingDeque();
        // Core and maximum are both 5 and the deque is unbounded, so extra downloads wait in
        // downloadinqQueue. DownloadFile relies on this to move a waiting url to the front.
        downloadingExecutor = new ThreadPoolExecutor(5, 5, 200,
                TimeUnit.SECONDS, downloadinqQueue);
        // Because the deque is unbounded, the pool only grows past its core size when the queue is
        // full, so requests beyond 3 wait in the queue.
        networkingExecutor = new ThreadPoolExecutor(3, 5, 200,
                TimeUnit.SECONDS, new LinkedBlockingDeque());

        dbOpener = new DbOpener(this);

        // The save queues and their two indexes start empty each time the service is created;
        // nothing queued before is kept.
        ticketsToSave = new LinkedList<Ticket>();
        checksToSave = new LinkedList<TicketCheck>();
        checksToSaveMap = new HashMap<Long, TicketCheck>();
        checksToSaveBarcodeMap = new HashMap<String, LinkedList<TicketCheck>>();
        lastLoadedTicketId = null;

        // Counts stored tickets only for the log line below.
        Cursor c = dbOpener.getReadableDatabase().query("TICKETS", new String[]{"count(*)"}, null,
                null, null, null, null);
        c.moveToFirst();
        int cnt = c.getInt(0);
        c.close();

        Log.v("tickets count", "cnt = " + cnt);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending posts so nothing runs against the queues nulled below.
        uiThreadHanlder.removeCallbacks(saveRunnable);
        uiThreadHanlder.removeCallbacks(syncRunnable);
        uiThreadHanlder = null;
        // shutdown lets already queued tasks finish but accepts no new ones.
        downloadingExecutor.shutdown();
        networkingExecutor.shutdown();

        ticketsToSave.clear();
        ticketsToSave = null;
        checksToSave.clear();
        checksToSave = null;
        checksToSaveMap.clear();
        checksToSaveMap = null;
        checksToSaveBarcodeMap.clear();
        checksToSaveBarcodeMap = null;
    }

    /**
     * Sends the code and payload to each registered client, obtaining a separate Message per
     * client. The explicit iterator lets a client whose send throws RemoteException be removed
     * during the loop, so later broadcasts skip it.
     */
    protected void sendBroadcastToUI(int what, Object obj) {
        for (Iterator<Messenger> it = mClients.iterator(); it.hasNext(); ) {
            Messenger m = it.next();
            try {
                Message msg = Message.obtain(null, what, obj);
                m.send(msg);
            } catch (RemoteException e) {
                it.remove();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("GCMRECEIVED")) {

            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which the check above tolerates.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients receive a Messenger wrapping IncomingMessageHandler, so all their requests are
        // handled on the main thread.
        return mMessenger.getBinder();
    }

    /**
     * Dispatches client messages. Registration, pause and resume, and file downloads are handled
     * here; all other codes go to Model.handleMessage, and a code that is still unhandled shows a
     * toast with its number.
     */
    private class IncomingMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Keys.RegisterClient:
                    clientResumed();
                    // Registration counts as a resume and is answered with ModelReady.
                    mClients.add(msg.replyTo);
                    try {
                        msg.replyTo.send(Message.obtain(null, Keys.ModelReady, new Object[0]));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case Keys.UnregisterClient:
                    // Unregistering does not change clientsResumed; clients pause separately.
                    mClients.remove(msg.replyTo);
                    break;
                case Keys.ClientResumed:
                    clientResumed();
                    break;
                case Keys.ClientPaused:
                    clientPaused();
                    break;
                case Keys.DownloadFile:
                    // Payload is {url, Boolean moveAfterStarted}; progress and completion go to
                    // msg.replyTo and to every other messenger that asked for the same url.
                    Object[] obj = (Object[]) msg.obj;
                    String url = (String) obj[0];
                    Boolean moveAfterStarted = (Boolean) obj[1];
                    Messenger m = msg.replyTo;

                    // A url already in progress gets the requester added once. With
                    // moveAfterStarted set, the stored runnable is taken out of the deque and put
                    // at its head, so it runs before the other waiting downloads.
                    if (activeDowloads.containsKey(url)) {
                        ArrayList<Messenger> arr = activeDowloads.get(url);
                        if (!arr.contains(m)) {
                            arr.add(m);
                        }
                        if (moveAfterStarted && activeDowloadsTasks.containsKey(url)) {
                            downloadinqQueue.remove(activeDowloadsTasks.get(url));
                            downloadinqQueue.addFirst(activeDowloadsTasks.get(url));
                        }
                    } else {
                        ArrayList<Messenger> arr = new ArrayList<Messenger>();
                        arr.add(m);
                        activeDowloads.put(url, arr);

                        // Compared after submission to learn whether the task went into the queue
                        // or straight to a worker thread. With 5 downloads running and 2 waiting,
                        // the size is 2 before and 3 after, so the new task is the last element.
                        final int initialSize = downloadinqQueue.size();
                        // The task receives the url and the value Utils.convertRemoteUriToLocal
                        // returns for it.
                        new BaseDownloadingTask() {

                            @Override
                            protected void onProgressUpdate(Float... values) {
                                super.onProgressUpdate(values);

                                Log.v("onProgressUpdate", "progress = " + values[0]);

                                // The list is missing once onPostExecute has removed the url, so
                                // late progress values are dropped.
                                final ArrayList<Messenger> arr = activeDowloads.get(url);
                                if (arr == null) return;

                                for (Messenger m : arr) {
                                    try {
                                        // Progress is sent as {url, value}, so one client can
                                        // follow several downloads.
                                        m.send(Message.obtain(null, Keys.DownloadProgress, new Object[]{url, values[0]}));
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                // Each waiting messenger gets DownloadFile with the url. Both map
                                // entries are then removed, so a later request for the same url
                                // starts a new download.
                                for (Messenger m : activeDowloads.get(url)) {
                                    try {
                                        m.send(Message.obtain(null, Keys.DownloadFile, url));
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                                activeDowloads.remove(url);
                                activeDowloadsTasks.remove(url);
                            }

                        }.executeOnExecutor(downloadingExecutor, url, Utils.convertRemoteUriToLocal(Model.this, url));
                        // Remember the queued task so a later request can move it to the front
                        if (downloadinqQueue.size() != initialSize) {
                            if (downloadinqQueue.size() > 0) {
                                // The queued element is the runnable the AsyncTask handed to the
                                // executor. That object is what remove and addFirst for
                                // DownloadFile need to reorder it.
                                activeDowloadsTasks.put(url, downloadinqQueue.getLast());
                            }
                        }

                    }

                    break;
                default:
                    // Model.handleMessage returns false for codes it does not handle, which is
                    // when the toast appears.
                    if (!Model.this.handleMessage(msg.what, msg.obj))
                        Toast.makeText(Model.this, "Not handled: " + msg.what, Toast.LENGTH_SHORT).show();
                    super.handleMessage(msg);
            }

        }
    }

    /**
     * Handles data requests from clients. Each branch replies through sendBroadcastToUI, so every
     * registered client receives the answer, not only the sender. Returns true for handled codes
     * and false otherwise.
     */
    protected boolean handleMessage(int what, Object obj) {

        if (what == Keys.ClearDatabase) {

            // Clearing the ticket queue and the cursor id makes the next download start with no
            // X-Id-From, because TICKETS is emptied below. The check queue is left as it is.
            ticketsToSave.clear();
            lastLoadedTicketId = null;

            SharedPreferences prefs = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE);
            // The expected total is read before clearing and reported as the second element, while
            // both loaded counts are reported as 0.
            int ticketsPagesCount = prefs.getInt(Keys.PREF_TICKETS_COUNT, 0);
            // Without the completion flag, tryStartSync does nothing until the tickets are loaded
            // again.
            prefs.edit().remove(Keys.PREF_TICKETS_SYNC_COMPLETE).commit();
            SQLiteDatabase db = dbOpener.getWritableDatabase();
            db.delete("TICKETS", null, null);
            db.delete("CHECKSS", null, null);

            // TicketsInfoUpdate carries {success, expected total, queued plus stored tickets,
            // stored tickets, downloadingTickets, tickets still queued}; failures send only
            // {false}.
            sendBroadcastToUI(Keys.TicketsInfoUpdate, new Object[]{true, ticketsPagesCount, 0, 0, downloadingTickets, !ticketsToSave.isEmpty()});

            return true;
        } else if (what == Keys.ResumeTicketsDownload) {
            // Ignored while a chain is running; otherwise the chain continues from
            // lastLoadedTicketId as a follow-up page, which reports counts instead of {false} on
            // failure.
            if (downloadingTickets) return true;
            downloadingTickets = true;
            downloadChunk(false);
            return true;
        } else if (what == Keys.StopTicketsDownload) {
            // Only clears the flag. A page already in flight still completes and its tickets are
            // saved, and then the chain ends.
            if (!downloadingTickets) return true;
            downloadingTickets = false;
            return true;
        } else if (what == Keys.GetTicketsInfo) {
            // Once all tickets are stored, TotalCountTask asks the server how many exist, to
            // detect new ones. Before that, a first-page download both resumes loading and reports
            // counts.
            boolean allTicketsLoaded = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).getBoolean(Keys.PREF_TICKETS_SYNC_COMPLETE, false);
            if (allTicketsLoaded) {
                // Without X-Id-From the server counts all of its tickets.
                SharedPreferences prefs = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE);
                NetworkTaskParam params = new NetworkTaskParam(prefs.getString(Keys.PREF_URL, null) + "tickets?");
                params.setMethod("GET");
                params.getProperties().put("X-TC-Token", prefs.getString(Keys.PREF_TOKEN, null));
                new TotalCountTask(this, null, prefs).executeOnExecutor(networkingExecutor, params);
            } else {
                downloadChunk(true);
            }
            return true;
        } else if (what == Keys.SyncChecks) {
            tryStartSync(true);
            return true;
        } else if (what == Keys.NewBarcodeScanned) {

            // Payload is the scanned barcode string; every handled scan creates one TicketCheck,
            // written and broadcast at the end.
            String ticketCode = (String) obj;
            int scanMode = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).getInt(Keys.PREF_MODE, 0);
            SharedPreferences prefs = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE);

            // Ignore the same code scanned again within the same second
            if (prefs.getString(Keys.PREF_LAST_SCANNED_CODE, "").equals(ticketCode) && prefs.getLong(Keys.PREF_LAST_SCANNED_TIME, 0) / 1000 == new Date().getTime() / 1000) {
                // Times are compared by whole-second bucket. Scans at 5999 ms and 6001 ms fall in
                // buckets 5 and 6, so the second scan is processed, while scans at 5001 ms and
                // 5999 ms share bucket 5 and the second is ignored.
                return true;
            }

            // The code and time are stored before the lookup, so an unknown barcode also starts
            // the one-second suppression.
            prefs.edit().putString(Keys.PREF_LAST_SCANNED_CODE, ticketCode).putLong(Keys.PREF_LAST_SCANNED_TIME, new Date().getTime()).commit();

            SQLiteDatabase db = dbOpener.getReadableDatabase();
            Cursor c = db.query("TICKETS", null, "TBCD = ?",
                    new String[]{ticketCode}, null, null, null, "1");
            TicketCheck check = new TicketCheck();

            // Checkpoint id from preferences, 0 when none is stored; GetMyChecks and the sync
            // merge filter on the same value.
            long checkpointId = prefs.getLong(Keys.PREF_ID, 0);

            check.setBarcode(ticketCode);
            check.setCheckpoint(checkpointId);
            // Creation time is cut to whole seconds, for example 123456 ms becomes 123000 ms.
            // syncChecks later matches server checks to local ones by barcode and this exact
            // value.
            check.setCreated((new Date().getTime() / 1000) * 1000);
            // SYNC_STATUS_CREATED marks the check as not yet sent; tryStartSync picks such rows
            // up.
            check.setSyncStatus(TicketCheck.SYNC_STATUS_CREATED);

            SQLiteDatabase writableDb = dbOpener.getWritableDatabase();

            if (c.moveToFirst()) {
                // found!
                Ticket ticket = Ticket.fromCursor(c);
                c.close();
                // Starts from the stored uses and drops to the smallest ticketUses among checks
                // for this barcode still waiting in the save queue. With stored uses 2 and a
                // queued check carrying 0, the value is 0 and the scan is a duplicate.
                int ticketUses = ticket.getUses();

                if (checksToSaveBarcodeMap.containsKey(ticketCode)) {
                    for (TicketCheck tc : checksToSaveBarcodeMap.get(ticketCode)) {
                        if (tc.getTicketUses() < ticketUses) {
                            ticketUses = tc.getTicketUses();
                        }
                    }
                }

                if (scanMode == Keys.MODE_ENTRY) {
                    // Only the stored count is decremented: with stored uses 2 and a queued
                    // minimum of 1, entry passes and the row becomes 1.
                    if (ticketUses > 0) {
                        ticket.setUses(ticket.getUses() - 1);
                        check.setStatus(TicketCheck.STATUS_PASSED);
                        (new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)).startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 125);
                        ticket.updateDatabase(writableDb, true);
                        sendBroadcastToUI(Keys.TicketUpdated, ticket);
                        sendBroadcastToUI(Keys.NewScanReaction, true);
                    } else {
                        // A duplicate leaves the ticket row unchanged, but the check still records
                        // the ticket's fields below.
                        check.setStatus(TicketCheck.STATUS_DUPLICATE);
                        (new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)).startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 250);
                        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(250);
                        sendBroadcastToUI(Keys.NewScanReaction, false);
                    }
                } else if (scanMode == Keys.MODE_LEAVE) {
                    // Leave mode sets the remaining uses to 0 whatever they were.
                    ticket.setUses(0);
                    check.setStatus(TicketCheck.STATUS_LEAVE);
                    (new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)).startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 125);
                    ticket.updateDatabase(writableDb, true);
                    sendBroadcastToUI(Keys.TicketUpdated, ticket);
                    sendBroadcastToUI(Keys.NewScanReaction, true);
                } else if (scanMode == Keys.MODE_RETREAT) {
                    // Retreat mode gives the ticket back one use.
                    ticket.setUses(ticket.getUses() + 1);
                    check.setStatus(TicketCheck.STATUS_RETREAT);
                    (new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)).startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 125);
                    ticket.updateDatabase(writableDb, true);
                    sendBroadcastToUI(Keys.TicketUpdated, ticket);
                    sendBroadcastToUI(Keys.NewScanReaction, true);
                }

                // Ticket fields are copied after the mode branch, so ticketUses holds the count
                // after this scan, and the price is stored as text or null.
                check.setTicket(ticket.getTcId());
                check.setTicketseat(ticket.getSeat());
                check.setTicketrow(ticket.getRow());
                check.setTicketprice(ticket.getPrice() != null ? ticket.getPrice() + "" : null);
                check.setTicketset(ticket.getTicketset());
                check.setTicketUses(ticket.getUses());

            } else {
                // An unknown barcode yields an invalid check with no ticket fields.
                c.close();
                // not found
                check.setStatus(TicketCheck.STATUS_INVALID);
                (new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)).startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 250);
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(250);
                sendBroadcastToUI(Keys.NewScanReaction, false);
            }
            // The scan's check is written directly, not through checksToSave. tryStartSync(false)
            // then sends it only when online and the tickets are complete; otherwise a retry is
            // scheduled.
            check.updateDatabase(writableDb);
            sendBroadcastToUI(Keys.NewCheck, check);
            tryStartSync(false);
            return true;
        } else if (what == Keys.GetMyChecks) {
            // Payload {row id or null}: returns this checkpoint's checks newest first, 20 per
            // page, older than the given row id when one is present.
            Object[] objs = (Object[]) obj;

            SharedPreferences prefs = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE);
            long checkpointId = prefs.getLong(Keys.PREF_ID, 0);

            String selection = "TCCHCKPNT = " + checkpointId;

            if (objs[0] != null) {
                selection += " AND TCROWID < " + objs[0];
            }

            ArrayList<TicketCheck> cc = new ArrayList<TicketCheck>();

            SQLiteDatabase db = dbOpener.getReadableDatabase();

            // LIMIT + 1 rows are read only to learn whether another page exists. 21 rows give
            // hasMore true and the 21st is dropped; 20 or fewer give false.
            Cursor c = db.query("CHECKSS", null, selection,
                    null, null, null, "TCROWID DESC", (Model.LIMIT + 1) + "");

            if (c.moveToFirst()) {
                do {
                    cc.add(TicketCheck.fromCursor(c));
                } while (c.moveToNext());
            }
            c.close();

            boolean hasMore = false;

            if (cc.size() == LIMIT + 1) {
                hasMore = true;
                cc.remove(LIMIT);
            }

            sendBroadcastToUI(Keys.NewMyChecks, new Object[]{cc, hasMore});
            return true;
        } else if (what == Keys.GetExtendedTicketInfo) {

            // Payload {barcode, Long row id or null}. A null id loads the ticket as well as the
            // first page of its checks; later pages reply with a null ticket.
            Ticket ticket = null;
            Object[] objs = (Object[]) obj;
            String barcode = (String) objs[0];
            Long moreThanId = (Long) objs[1];

            ArrayList<TicketCheck> cc = new ArrayList<TicketCheck>();

            SQLiteDatabase db = dbOpener.getReadableDatabase();

            String selection = "TCBRCD = ?";

            if (moreThanId == null) {
                Cursor c = db.query("TICKETS", null, "TBCD = ?",
                        new String[]{barcode}, null, null, null, "1");

                if (c.moveToFirst()) {
                    ticket = Ticket.fromCursor(c);
                }
                c.close();
            } else {
                // moreThanId is used as an upper bound on TCROWID, so each later page holds older
                // checks.
                selection += " AND TCROWID < " + moreThanId;
            }

            Cursor c = db.query("CHECKSS", null, selection,
                    new String[]{barcode}, null, null, "TCROWID DESC", (Model.LIMIT + 1) + "");

            if (c.moveToFirst()) {
                do {
                    cc.add(TicketCheck.fromCursor(c));
                } while (c.moveToNext());
            }
            c.close();

            boolean hasMore = false;

            if (cc.size() == LIMIT + 1) {
                hasMore = true;
                cc.remove(LIMIT);
            }

            sendBroadcastToUI(Keys.NewExtendedTicketInfo, new Object[]{ticket, cc, hasMore});
            return true;

        } else if (what == Keys.GetTicketsStartingWith) {

            // Prefix search over barcodes, at most 20 tickets; the reply carries the prefix beside
            // the list.
            String barcode = (String) obj;

            SQLiteDatabase db = dbOpener.getReadableDatabase();
            Cursor c = db.query("TICKETS", null, "TBCD LIKE ?",
                    new String[]{barcode + "%"}, null, null, null, "20");
            ArrayList<Ticket> tickets = new ArrayList<Ticket>();
            if (c.moveToFirst()) {
                do {
                    tickets.add(Ticket.fromCursor(c));
                } while (c.moveToNext());
            }
            c.close();

            sendBroadcastToUI(Keys.NewTicketsStartingWith, new Object[]{barcode, tickets});
            return true;
        } else if (what == Keys.CheckObjectsSaved) {
            // Reports whether either save queue still holds work, using the same codes that
            // postSaveRunnableIfNeeded and saveRunnable send.
            if (ticketsToSave.size() > 0 || checksToSave.size() > 0) {
                sendBroadcastToUI(Keys.ObjectsSaveInprogress, null);
            } else {
                sendBroadcastToUI(Keys.ObjectsSaveFinished, null);
            }
            return true;
        }


        return false;
    }

    /**
     * Queues the ticket unless an equal one is already queued. Adding the first item to empty
     * queues starts the save chain.
     */
    public void saveTicket(Ticket ticket) {
        if (!ticketsToSave.contains(ticket)) {
            ticketsToSave.add(ticket);
            postSaveRunnableIfNeeded();
        }
    }

    /**
     * Besides queueing, indexes the check by row id when it has one and by barcode. saveRunnable
     * removes both entries when it writes the check, and an equal check already queued is ignored.
     */
    public void saveTicketCheck(TicketCheck check) {
        if (!checksToSave.contains(check)) {
            if (check.getRowId() != null){
                checksToSaveMap.put(check.getRowId(), check);
            }
            if (!checksToSaveBarcodeMap.containsKey(check.getBarcode())) {
                checksToSaveBarcodeMap.put(check.getBarcode(), new LinkedList<TicketCheck>());
            }
            checksToSaveBarcodeMap.get(check.getBarcode()).add(check);

            checksToSave.add(check);
            postSaveRunnableIfNeeded();
        }
    }

    /**
     * A combined size of 1 right after an add means both queues were empty and no saveRunnable is
     * pending. Posting only then keeps a single chain: adding 300 tickets posts once, and
     * saveRunnable reposts itself.
     */
    private void postSaveRunnableIfNeeded() {
        if (checksToSave.size() + ticketsToSave.size() == 1) {
            Log.v("uiThreadHanlder", "Save started");
            sendBroadcastToUI(Keys.ObjectsSaveInprogress, null);
            uiThreadHanlder.post(saveRunnable);
        }
    }

    /**
     * Writes at most one ticket and one check per run, then reposts itself while work remains, so
     * large batches are written in small steps between other main-thread messages.
     */
    Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            SQLiteDatabase db = dbOpener.getWritableDatabase();
            SharedPreferences prefs = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE);
            boolean allTicketsLoaded = prefs.getBoolean(Keys.PREF_TICKETS_SYNC_COMPLETE, false);
            // Defaults to -1 so a missing expected total never equals a row count and cannot set
            // the completion flag.
            int ticketsPagesCount = prefs.getInt(Keys.PREF_TICKETS_COUNT, -1);
            if (ticketsToSave.size() > 0) {
                ticketsToSave.poll().updateDatabase(db, allTicketsLoaded);
                // Progress is sent every CHUNK_SIZE writes while loading, with the expected total
                // read at the start of this run.
                if (!allTicketsLoaded && ticketsToSave.size() % CHUNK_SIZE == 0) {
                    Cursor c = dbOpener.getReadableDatabase().query("TICKETS", new String[]{"count(*)"}, null,
                            null, null, null, null);
                    c.moveToFirst();
                    int cnt = c.getInt(0);
                    c.close();
                    sendBroadcastToUI(Keys.TicketsInfoUpdate, new Object[]{true, ticketsPagesCount, ticketsToSave.size() + cnt, cnt, downloadingTickets, !ticketsToSave.isEmpty()});
                }
            }
            if (checksToSave.size() > 0) {
                TicketCheck check = checksToSave.poll();
                // A check without a row id is new to the table and is broadcast as NewCheck after
                // writing. A check with one only leaves checksToSaveMap.
                final boolean showDialog = (check.getRowId() == null);
                check.updateDatabase(db);
                // Brings the ticket row's uses in line with the uses the check carries.
                updateTicketWithCheck(check);
                if (showDialog) {
                    sendBroadcastToUI(Keys.NewCheck, check);
                } else {
                    checksToSaveMap.remove(check.getRowId());
                }

                // Checks enter the queue and their barcode list in the same order, so the head of
                // the list is the check just written.
                checksToSaveBarcodeMap.get(check.getBarcode()).poll();
                if (checksToSaveBarcodeMap.get(check.getBarcode()).isEmpty()) {
                    checksToSaveBarcodeMap.remove(check.getBarcode());
                }

                // Tracks the highest server check id actually written. syncChecks rewinds
                // PREF_LAST_SYNC_ID to it when the queue is empty, so server checks whose save
                // never finished are requested again.
                long lastSyncId = prefs.getLong(Keys.PREF_LAST_SYNC_ID_SAVED, 0);
                if (check.getId() != null && lastSyncId < check.getId()){
                    prefs.edit().putLong(Keys.PREF_LAST_SYNC_ID_SAVED, check.getId()).commit();
                }
            }
            // When the ticket queue drains, completion is set by comparing the stored rows with
            // the expected total: 1200 rows against 1200 sets it, and 1199 clears it.
            if (!allTicketsLoaded && ticketsToSave.isEmpty()) {
                Cursor c = dbOpener.getReadableDatabase().query("TICKETS", new String[]{"count(*)"}, null,
                        null, null, null, null);
                c.moveToFirst();
                int cnt = c.getInt(0);
                c.close();
                if (cnt == ticketsPagesCount) {
                    prefs.edit().putBoolean(Keys.PREF_TICKETS_SYNC_COMPLETE, true).commit();
                } else {
                    prefs.edit().putBoolean(Keys.PREF_TICKETS_SYNC_COMPLETE, false).commit();
                }
            }

            if (ticketsToSave.size() > 0 || checksToSave.size() > 0) {
                uiThreadHanlder.post(saveRunnable);
            } else {
                Log.v("saveHandler", "Objects saved");
                sendBroadcastToUI(Keys.ObjectsSaveFinished, null);
            }
        }
    };


    /**
     * Page size for the check lists of GetMyChecks and GetExtendedTicketInfo.
     */
    private static final int LIMIT = 20;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private boolean hasMore;

    /**
     * Non-null from a page request until its parsing ends or fails; downloadChunk does nothing
     * while it is set.
     */
    private BaseNetworkingTask ticketLoadTask;
    /**
     * Non-null while a checks request is in flight; syncChecks returns at once while it is set.
     */
    private BaseNetworkingTask syncingTask;

    /**
     * Cancels the pending periodic sync. When no sync is running and all tickets are loaded, it
     * reads up to 100 unsynced check rows off the main thread and then sends them. Otherwise it
     * returns with nothing scheduled. forced sends a request even with no rows, which becomes a
     * GET that only pulls server checks.
     */
    private void tryStartSync(boolean forced) {
        uiThreadHanlder.removeCallbacks(syncRunnable);
        SharedPreferences prefs = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE);
        boolean allTicketsLoaded = prefs.getBoolean(Keys.PREF_TICKETS_SYNC_COMPLETE, false);
        if (syncingTask == null && allTicketsLoaded) {
            new AsyncTask<Object,Void,ArrayList<TicketCheck>>(){
                @Override
                protected ArrayList<TicketCheck> doInBackground(Object... objects) {
                    SQLiteDatabase db = (SQLiteDatabase)objects[0];
                    // objects[1] is a shallow clone taken on the main thread, so this thread reads
                    // a fixed set of keys while saveTicketCheck keeps changing the live map.
                    HashMap<Long, TicketCheck> checksToSaveMap = (HashMap<Long, TicketCheck>)objects[1];
                    Cursor c = db.query("CHECKSS", null, checksToSaveMap.isEmpty() ? "TCSYNCED = 0" : "TCSYNCED = 0 AND TCROWID NOT IN (" + TextUtils.join(",", checksToSaveMap.keySet()) + ")",
                            null, null, null, "TCROWID ASC", "100"); // first 100 unsynced checks that are not waiting to be saved

                    ArrayList<TicketCheck> ticketChecks = new ArrayList<TicketCheck>();

                    if (c.moveToFirst()) {
                        do {
                            TicketCheck check = TicketCheck.fromCursor(c);
                            if (!checksToSaveMap.containsKey(check.getRowId()) || checksToSaveMap.get(check.getRowId()).getSyncStatus() == TicketCheck.SYNC_STATUS_CREATED) {
                                ticketChecks.add(check);
                            }
                        } while (c.moveToNext());
                    }
                    c.close();

                    return ticketChecks;
                }

                @Override
                protected void onPostExecute(ArrayList<TicketCheck> ticketChecks) {
                    if (uiThreadHanlder == null) return; // the service was destroyed meanwhile
                    // Offline, or nothing to send without forced, means another attempt in 30
                    // seconds.
                    if (isOnline() && (ticketChecks.size() > 0 || forced)) {
                        syncChecks(ticketChecks, true);
                    } else {
                        postSyncRunnable();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dbOpener.getReadableDatabase(), checksToSaveMap.clone());
        }
    }

    /**
     * Schedules syncRunnable 30000 ms ahead; tryStartSync removes any earlier posting each time it
     * runs.
     */
    private void postSyncRunnable() {
        uiThreadHanlder.postDelayed(syncRunnable, 30*1000);
    }



    /**
     * Requests one page of tickets after lastLoadedTicketId, and does nothing when offline or
     * while a page is loading. isFirst marks a standalone request: on failure it reports {false},
     * and on success it starts the chain when more pages remain. Follow-up pages report counts
     * instead.
     */
    final void downloadChunk(final boolean isFirst) {
        final SharedPreferences prefs = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE);
        if (isOnline() && ticketLoadTask == null) {

            String URL = prefs.getString(Keys.PREF_URL, null);
            String TOKEN = prefs.getString(Keys.PREF_TOKEN, null);
            NetworkTaskParam params = new NetworkTaskParam(URL + "tickets?");
            params.setMethod("GET");

            // After start or ClearDatabase, the request resumes from the highest stored TID. An
            // empty table leaves the id null, so the request carries no X-Id-From.
            if (lastLoadedTicketId == null) {
                Cursor c = dbOpener.getReadableDatabase().query("TICKETS", new String[]{"TID"}, null, null, null, null, "TID DESC", "1");
                if (c.moveToFirst()) {
                    lastLoadedTicketId = c.getLong(0);
                }
                c.close();
            }

            if (lastLoadedTicketId != null) {
                params.getProperties().put("X-Id-From", "" + lastLoadedTicketId);
            }
            params.getProperties().put("X-TC-Token", TOKEN);

            ticketLoadTask = new BaseNetworkingTask(null) {
                @Override
                protected void onPostExecute(Object[] result) {
                    super.onPostExecute(result);
                    if (uiThreadHanlder == null) return; // the service was destroyed meanwhile
                    // Success is a three-element result with the response headers at index 1 and
                    // the JSON array at index 2. The array is parsed on the thread pool, off the
                    // main thread.
                    if (result != null && result.length == 3 && result[2] instanceof JSONArray) {
                        // Passed to Ticket.fromJSON for every ticket and read back after parsing;
                        // its new keys are copied into the categories preferences.
                        final HashMap<String, String> categoriesMap = new HashMap<String, String>();
                        new AsyncTask<Object, Void, ArrayList<Ticket>>() {

                            @Override
                            protected ArrayList<Ticket> doInBackground(Object... params) {
                                JSONArray arr = (JSONArray) params[0];
                                HashMap<String, String> categoriesMap = (HashMap<String, String>) params[1];
                                ArrayList<Ticket> tickets = new ArrayList<Ticket>();
                                try {
                                    for (int i = 0; i < arr.length(); i++) {
                                        tickets.add(Ticket.fromJSON(arr.getJSONObject(i), categoriesMap));
                                    }
                                    return tickets;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Any JSON error discards the whole page, and the null result is
                                // handled below as a failure.
                                return null;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<Ticket> tickets) {
                                super.onPostExecute(tickets);
                                if (uiThreadHanlder == null) return; // the service was destroyed meanwhile

                                // Cleared before any early return, so a later downloadChunk can
                                // start.
                                ticketLoadTask = null;

                                // Without a stored token the parsed page is dropped without
                                // saving.
                                if (!getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).contains(Keys.PREF_TOKEN)) {
                                    return;
                                }


                                SharedPreferences.Editor categoriesPrefsEditor = null;
                                SharedPreferences categoriesPrefs = getSharedPreferences(Keys.CATEGORIES_PREFS_NAME, MODE_PRIVATE);
                                for (String s : categoriesMap.keySet()) {
                                    // Only unknown category keys are written; existing entries are
                                    // never overwritten.
                                    if (!categoriesPrefs.contains(s)) {
                                        if (categoriesPrefsEditor == null) {
                                            categoriesPrefsEditor = categoriesPrefs.edit();
                                        }
                                        categoriesPrefsEditor.putString(s, categoriesMap.get(s));
                                    }
                                }
                                if (categoriesPrefsEditor != null) {
                                    categoriesPrefsEditor.commit();
                                }


                                int totalTicketsPagesCount = 0;
                                // A parse failure stops the chain and reports like a network
                                // failure.
                                if (tickets == null) {
                                    downloadingTickets = false;
                                    if (isFirst){
                                        sendBroadcastToUI(Keys.TicketsInfoUpdate, new Object[]{false});
                                    } else {
                                        int ticketsPagesCount = prefs.getInt(Keys.PREF_TICKETS_COUNT, 0);
                                        Cursor cursor = dbOpener.getReadableDatabase().query("TICKETS", new String[]{"count(*)"}, null,
                                                null, null, null, null);
                                        cursor.moveToFirst();
                                        int cnt = cursor.getInt(0);
                                        cursor.close();
                                        sendBroadcastToUI(Keys.TicketsInfoUpdate, new Object[]{true, ticketsPagesCount, ticketsToSave.size() + cnt, cnt, downloadingTickets, !ticketsToSave.isEmpty()});
                                    }

                                    return;
                                }

                                // X-Page-Last above 0 means more pages follow
                                Map<String, List<String>> headers = (Map<String, List<String>>) result[1];
                                final int lastInRes = Integer.parseInt(headers.get("X-Page-Last").get(0));
                                final int totalCount = Integer.parseInt(headers.get("X-Total-Count").get(0));

                                Cursor cursor = dbOpener.getReadableDatabase().query("TICKETS", new String[]{"count(*)"}, null,
                                        null, null, null, null);
                                cursor.moveToFirst();
                                int cnt = cursor.getInt(0);
                                cursor.close();
                                // The expected total is queued plus stored plus the server's
                                // count. With 200 queued, 300 stored and a header of 1000, the
                                // total is 1500.
                                totalTicketsPagesCount = ticketsToSave.size() + cnt + totalCount;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt(Keys.PREF_TICKETS_COUNT, totalTicketsPagesCount);
                                // A non-empty page clears the completion flag; saveRunnable sets
                                // it again once stored rows reach the expected total.
                                if (tickets.size() > 0) {
                                    editor.remove(Keys.PREF_TICKETS_SYNC_COMPLETE);
                                }
                                editor.commit();

                                for (Ticket t : tickets) {
                                    saveTicket(t);
                                }

                                if (tickets.size() > 0) {
                                    // The next page starts after the last ticket of this one; an
                                    // empty page keeps the previous id.
                                    lastLoadedTicketId = tickets.get(tickets.size() - 1).getId();
                                }

                                // A first page with more pages after it starts the chained
                                // download. The last page stops it. Otherwise the current flag
                                // decides, so StopTicketsDownload ends the chain after the page in
                                // flight.
                                if (isFirst && lastInRes > 0) {
                                    downloadingTickets = true;
                                } else if (lastInRes == 0) {
                                    downloadingTickets = false;
                                }

                                sendBroadcastToUI(Keys.TicketsInfoUpdate, new Object[]{true, totalTicketsPagesCount, ticketsToSave.size() + cnt,
                                        cnt, downloadingTickets, !ticketsToSave.isEmpty()});

                                // The next page is requested at once, while saveRunnable keeps
                                // writing this one.
                                if (downloadingTickets) {
                                    downloadChunk(false);
                                }
                            }
                        }.executeOnExecutor(THREAD_POOL_EXECUTOR, result[2], categoriesMap);
                    } else {
                        // Failures are told apart by shape: null means no connection, two elements
                        // are an error code and message, and anything else is an unexpected
                        // format.
                        if (result == null) {
                            Toast.makeText(Model.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        } else if (result.length == 2) {
                            Toast.makeText(Model.this, getString(R.string.server_returned_error) + " " + result[0] + " " + result[1], Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Model.this, R.string.unknown_format, Toast.LENGTH_SHORT).show();
                        }
                        // Clearing both lets a new request start and ends any chain.
                        ticketLoadTask = null;
                        downloadingTickets = false;
                        if (isFirst){
                            sendBroadcastToUI(Keys.TicketsInfoUpdate, new Object[]{false});
                        } else {
                            int ticketsPagesCount = prefs.getInt(Keys.PREF_TICKETS_COUNT, 0);
                            Cursor cursor = dbOpener.getReadableDatabase().query("TICKETS", new String[]{"count(*)"}, null,
                                    null, null, null, null);
                            cursor.moveToFirst();
                            int cnt = cursor.getInt(0);
                            cursor.close();
                            sendBroadcastToUI(Keys.TicketsInfoUpdate, new Object[]{true, ticketsPagesCount, ticketsToSave.size() + cnt, cnt, downloadingTickets, !ticketsToSave.isEmpty()});
                        }
                    }
                }
            };

            ticketLoadTask.executeOnExecutor(networkingExecutor, params);

        }
    }


    /**
     * Sends one request to checks/: a POST with the checks as a JSON array when sendChecks is set
     * and the list is non-empty, otherwise a GET. X-Id-From is the last received server check id.
     * The reply's checks are merged into local rows, and further pages are fetched with GET while
     * X-Page-Last is 1 or more.
     */
    private void syncChecks(final ArrayList<TicketCheck> ticketChecks, final boolean sendChecks) {
        if (syncingTask != null) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE);

        // With nothing waiting to be saved, the cursor is rewound to the last id really written.
        // With 500 stored as received and 480 saved, the request starts again from 480.
        if (checksToSave.isEmpty()) {
            long lastSyncId = prefs.getLong(Keys.PREF_LAST_SYNC_ID, 0);
            long lastSyncIdSaved = prefs.getLong(Keys.PREF_LAST_SYNC_ID_SAVED, 0);
            if (lastSyncIdSaved < lastSyncId){
                prefs.edit().putLong(Keys.PREF_LAST_SYNC_ID, lastSyncIdSaved).commit();
            }
        }

        sendBroadcastToUI(Keys.SyncStarted, null);

        String URL = prefs.getString(Keys.PREF_URL, null);
        String TOKEN = prefs.getString(Keys.PREF_TOKEN, null);
        long lastSyncId = prefs.getLong(Keys.PREF_LAST_SYNC_ID, 0);
        NetworkTaskParam params = new NetworkTaskParam(URL + "checks/");
        params.getProperties().put("X-TC-Token", TOKEN);
        params.getProperties().put("X-Id-From", lastSyncId + "");


        if (sendChecks && ticketChecks.size() > 0) {

            // Each check's toJSON is joined with commas inside brackets to form the POST body.
            StringBuilder b = new StringBuilder().append("[");

            try {
                for (int i = 0; i < ticketChecks.size(); i++) {
                    b.append(ticketChecks.get(i).toJSON());
                    if (i != ticketChecks.size() - 1) {
                        b.append(",");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            b.append("]");

            params.setMethod("POST");
            params.setBody("application/json", b.toString());
        } else {
            params.setMethod("GET");
        }

        syncingTask = new BaseNetworkingTask(null) {
            @Override
            protected void onPostExecute(Object[] result) {
                // Cleared first, so the syncChecks calls made below for retries and further pages
                // are not rejected.
                syncingTask = null;
                if (uiThreadHanlder == null) return; // the service was destroyed meanwhile

                // Status 200 marks every check still CREATED as SENT and queues it for saving. The
                // same objects are matched against the server's checks below.
                if (result != null && (Integer) result[0] == 200){
                    for (int i = 0; i < ticketChecks.size(); i++){
                        TicketCheck check = ticketChecks.get(i);
                        if (check.getSyncStatus() == TicketCheck.SYNC_STATUS_CREATED) {
                            check.setSyncStatus(TicketCheck.SYNC_STATUS_SENT);
                            saveTicketCheck(check);
                        }
                    }
                }

                // The reply's check array is parsed on the thread pool; TicketCheck.fromJSON also
                // fills idToNameMap, which is stored in the checkpoint preferences at the end.
                if (result != null && result.length == 3 && result[2] instanceof JSONArray) {

                    JSONArray resultArray = (JSONArray)result[2];

                    new AsyncTask<JSONArray,Void,Object[]>(){
                        @Override
                        protected Object[] doInBackground(JSONArray... jsonArrays) {
                            try {

                                HashMap<Long, String> idToNameMap = new HashMap<Long, String>();

                                JSONArray arr = jsonArrays[0];
                                ArrayList<TicketCheck> ticketChecks = new ArrayList<TicketCheck>();
                                for (int i = 0; i < arr.length(); i++){
                                    ticketChecks.add(TicketCheck.fromJSON(arr.getJSONObject(i), idToNameMap));
                                }

                                return new Object[]{ticketChecks, idToNameMap};

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object[] objects) {
                            if (uiThreadHanlder == null) return; // the service was destroyed meanwhile
                            if (objects == null) {
                                Toast.makeText(Model.this, R.string.unknown_format, Toast.LENGTH_SHORT).show();
                                sendBroadcastToUI(Keys.ChecksSynced, getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).getLong(Keys.PREF_LAST_SYNC_TIME, 0));
                                postSyncRunnable();
                                return;
                            }

                            ArrayList<TicketCheck> newChecks = (ArrayList<TicketCheck>)objects[0];
                            HashMap<Long, String> idToNameMap = (HashMap<Long, String>)objects[1];

                            SharedPreferences prefs = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE);
                            long checkpointId = prefs.getLong(Keys.PREF_ID, 0);

                            for (int j = 0; j < newChecks.size(); j++){
                                TicketCheck newCheck = newChecks.get(j);

                                // Server checks from this checkpoint are matched against local
                                // ones; checks from other checkpoints are stored as received.
                                if (newCheck.getCheckpoint() == checkpointId){
                                    // Match against the checks just sent
                                    int i;
                                    for (i = 0; i < ticketChecks.size(); i++){
                                        TicketCheck check = ticketChecks.get(i);
                                        // A match needs a SENT check with the same barcode and the
                                        // same seconds-truncated creation time set at scan.
                                        if (check.getSyncStatus() == TicketCheck.SYNC_STATUS_SENT
                                                && check.getBarcode().equals(newCheck.getBarcode())
                                                && check.getCreated() == newCheck.getCreated()) {

                                            boolean statusUpdated = check.updateFromAnotherCheck(newCheck);

                                            // The server's verdict is sounded only when exactly
                                            // one check was sent and its status changed, so a
                                            // single fresh scan is heard again while bulk uploads
                                            // stay silent.
                                            if (statusUpdated && ticketChecks.size() == 1) {
                                                if (check.getStatus().equals(TicketCheck.STATUS_DUPLICATE)) {
                                                    sendBroadcastToUI(Keys.NewScanReaction, false);
                                                    (new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)).startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 250);
                                                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(250);
                                                } else {
                                                    (new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)).startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 125);
                                                    sendBroadcastToUI(Keys.NewScanReaction, true);
                                                }
                                            }
                                            check.setSyncStatus(TicketCheck.SYNC_STATUS_SYNCED);
                                            saveTicketCheck(check);
                                            sendBroadcastToUI(Keys.CheckUpdated, check);
                                            break;
                                        }
                                    }

                                    // if not found
                                    if (i == ticketChecks.size()) {
                                        String selection = "TCSYNCED = 2 AND TCBRCD = ? AND TCCRTD = " + newCheck.getCreated();

                                        Cursor c = dbOpener.getReadableDatabase().query("CHECKSS", null, selection,
                                                new String[]{newCheck.getBarcode()}, null, null, "TCROWID ASC", "1");
                                        if (c.moveToFirst()) { // found
                                            TicketCheck check = TicketCheck.fromCursor(c);
                                            check.updateFromAnotherCheck(newCheck);
                                            check.setSyncStatus(TicketCheck.SYNC_STATUS_SYNCED);
                                            saveTicketCheck(check);
                                            sendBroadcastToUI(Keys.CheckUpdated, check);
                                        } else {
                                            newCheck.setSyncStatus(TicketCheck.SYNC_STATUS_RECEIVED);
                                            saveTicketCheck(newCheck);
                                        }
                                        c.close();
                                    }
                                } else {
                                    newCheck.setSyncStatus(TicketCheck.SYNC_STATUS_RECEIVED);
                                    saveTicketCheck(newCheck);
                                }

                                // The last check's id becomes the next X-Id-From; an empty page
                                // leaves the cursor unchanged.
                                if (j == newChecks.size() - 1){
                                    prefs.edit().putLong(Keys.PREF_LAST_SYNC_ID, newCheck.getId()).commit();
                                }

                            }

                            int ticketChecksPageLast = Integer.parseInt(((Map<String, List<String>>) result[1]).get("X-Page-Last").get(0));

                            // X-Page-Last below 1 ends paging. The sync time becomes the last
                            // check's creation time, or now when none arrived.
                            if (ticketChecksPageLast < 1){
                                if (newChecks.size() > 0){
                                    long lastSyncTS = newChecks.get(newChecks.size() - 1).getCreated();
                                    prefs.edit().putLong(Keys.PREF_LAST_SYNC_TIME, lastSyncTS).commit();
                                    sendBroadcastToUI(Keys.ChecksSynced, lastSyncTS);
                                } else {
                                    long lastSyncTS = (new Date()).getTime();
                                    prefs.edit().putLong(Keys.PREF_LAST_SYNC_TIME, lastSyncTS).commit();
                                    sendBroadcastToUI(Keys.ChecksSynced, lastSyncTS);
                                }
                                // Forced only when checks arrived, so paging repeats until an
                                // empty reply; after that, with no unsynced rows, the next attempt
                                // comes 30 seconds later.
                                tryStartSync(newChecks.size() > 0);
                            } else {
                                // Further pages use GET but keep the same list, so their server
                                // checks can still be matched to it.
                                syncChecks(ticketChecks, false);
                                sendBroadcastToUI(Keys.ChecksSyncing, ticketChecksPageLast);
                            }

                            SharedPreferences idToNamePrefs = getSharedPreferences(Keys.CHECKPOINT_PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor idToNamePrefsEditor = null;
                            // Only checkpoint ids not yet stored are written, and the editor is
                            // created only when one is found.
                            for(Long id : idToNameMap.keySet()) {
                                if (!idToNamePrefs.contains("" + id)) {
                                    if (idToNamePrefsEditor == null) {
                                        idToNamePrefsEditor = idToNamePrefs.edit();
                                    }
                                    idToNamePrefsEditor.putString("" + id, idToNameMap.get(id));
                                }
                            }
                            if (idToNamePrefsEditor != null){
                                idToNamePrefsEditor.commit();
                            }
                        }
                    }.executeOnExecutor(THREAD_POOL_EXECUTOR, resultArray);

                } else {
                    // A null result is retried at once while the device is online; offline,
                    // clients get the previous sync time and a retry is scheduled 30 seconds
                    // later.
                    if (result == null){
                        if (isOnline()){
                            syncChecks(ticketChecks, sendChecks);
                        } else {
                            Toast.makeText(Model.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                            sendBroadcastToUI(Keys.ChecksSynced, getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).getLong(Keys.PREF_LAST_SYNC_TIME, 0));
                            postSyncRunnable();
                        }
                    } else {
                        if (result.length == 2){
                            // A code of 999 is shown with the generic error text; any other code
                            // is shown with the server-error text.
                            if ((Integer)result[0] == 999){
                                Toast.makeText(Model.this, getString(R.string.error) + " " + result[1], Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Model.this, getString(R.string.server_returned_error) + " " + result[0] + " " + result[1], Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(Model.this, R.string.unknown_format, Toast.LENGTH_SHORT).show();
                        }
                        sendBroadcastToUI(Keys.ChecksSynced, getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).getLong(Keys.PREF_LAST_SYNC_TIME, 0));
                        postSyncRunnable();
                    }
                }
            }
        };

        syncingTask.executeOnExecutor(networkingExecutor, params);

    }
    /**
     * Finds the ticket whose TTCID equals the check's ticket id and, when its uses differ from the
     * check's ticketUses, stores the check's value and broadcasts the ticket. A check with no
     * matching ticket changes nothing.
     */
    private void updateTicketWithCheck(TicketCheck check){
        SQLiteDatabase writableDatabase = dbOpener.getWritableDatabase();
        Cursor c = writableDatabase.query("TICKETS", null, "TTCID = ?",
                new String[]{"" + check.getTicket()}, null, null, null, "1");
        if (c.moveToFirst()) {
            Ticket ticket = Ticket.fromCursor(c);
            if (ticket.getUses() != check.getTicketUses()){
                ticket.setUses(check.getTicketUses());
                ticket.updateDatabase(writableDatabase, true);
                sendBroadcastToUI(Keys.TicketUpdated, ticket);
            }
        }

        c.close();
    }

    private void clientResumed() {
        // Cancels a pending removeSyncRunnable; a syncRunnable already removed is not posted again
        // here.
        clientsResumed++;
        Log.v("asdasd", "clientResumed" + clientsResumed);
        uiThreadHanlder.removeCallbacks(removeSyncRunnable);
    }

    private void clientPaused() {
        clientsResumed--;
        Log.v("asdasd", "clientPaused" + clientsResumed);
        // When the count reaches 0, the pending periodic sync is cancelled 5000 ms later unless a
        // client resumes first.
        if (clientsResumed == 0){
            uiThreadHanlder.postDelayed(removeSyncRunnable, 1000*5);
        }
    }

    /**
     * A connecting network already counts as online, and no active network means offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

}
