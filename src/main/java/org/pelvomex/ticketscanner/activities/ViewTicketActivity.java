/*
 * Shows one ticket, chosen by a barcode passed in the intent, together with the history of its
 * checks in a RecyclerView. Position 0 holds the ticket card, then come the checks, newest row id
 * first, and then a loading row while the service reports more checks. Whenever the service is
 * ready or a new intent arrives, the activity resets its state and requests GetExtendedTicketInfo.
 * The reply and the pushed NewCheck, CheckUpdated and TicketUpdated messages change the shared
 * ticket and checks fields. Each change is then reported to the inner adapter at the list index
 * plus one.
 */
package org.pelvomex.ticketscanner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.model.Model;
import org.pelvomex.ticketscanner.model.Ticket;
import org.pelvomex.ticketscanner.model.TicketCheck;

public class ViewTicketActivity extends BaseActivity {

    /**
     * Intent extra key under which callers pass the ticket barcode to show.
     */
    public static final String TICKET_BARCODE = "TB";

    /**
     * Kept sorted by descending row id with no repeated row id. Adapter position equals list index
     * + 1 because of the ticket card at 0.
     */
    private ArrayList<TicketCheck> checks = new ArrayList<>();
    private Ticket ticket;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView headerTitle;
    private String barcode;
    /**
     * Whether the loading row is shown. When true, it sits at adapter position checks.size() + 1.
     */
    private boolean hasMore;
    private TicketInfoAdapter adapter;
    /**
     * Last NewExtendedTicketInfo payload: [0] the ticket, [1] a list of checks, [2] whether more
     * checks exist.
     */
    private Object[] response;
    /**
     * Formats check times as 24-hour time of day only, with no date part.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

    @Override
    protected Class<?> getServiceClass() {
        return Model.class;
    }

    @Override
    protected void onModelReady() {
        // Resets the ticket and its checks and asks the service (GetExtendedTicketInfo) for the
        // data for this barcode. The reply arrives as NewExtendedTicketInfo.
        barcode = getIntent().getStringExtra(TICKET_BARCODE);
        headerTitle.setText(barcode);
        // Cleared before the request so the reply's ticket passes the null test in handleMessage.
        // It also keeps checks from an earlier barcode out of the new list.
        ticket = null;
        checks.clear();
        adapter.notifyDataSetChanged();
        sendMessageToService(Keys.GetExtendedTicketInfo, new Object[]{barcode, null});
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must run before onModelReady, because getIntent would otherwise still return the old
        // intent and its old barcode.
        setIntent(intent);
        onModelReady();
    }

    // keeps checks ordered by descending row id; position 0 of the adapter is the ticket card
    private void insertCheck(TicketCheck ticketCheck) {
        int i;
        for (i = 0; i < checks.size(); i++) {

            // A check whose row id is already listed is dropped without changes. The equals test
            // catches equal values held in different Long objects, which == does not match.
            if (checks.get(i).getRowId() == ticketCheck.getRowId()
                    || checks.get(i).getRowId().equals(ticketCheck.getRowId())) {
                return;
            }

            // The first smaller id marks the slot. For example, with ids [9, 5, 2], inserting 7
            // passes 9, stops at 5, and gives [9, 7, 5, 2] with position 2 notified.
            if (checks.get(i).getRowId() < ticketCheck.getRowId()) {
                checks.add(i, ticketCheck);
                adapter.notifyItemInserted(i + 1);
                break;
            }
        }

        // Reached when the list is empty or every id is larger. After appending, checks.size() is
        // the new check's adapter position, for example 1 for the first check.
        if (i == checks.size()) {
            checks.add(ticketCheck);
            adapter.notifyItemInserted(checks.size());
        }
    }

    @Override
    protected void handleMessage(int what, Object msg) {
        // Also handles later replies carrying more checks; the existing checks are merged into,
        // not replaced.
        if (what == Keys.NewExtendedTicketInfo) {
            response = (Object[]) msg;
            // The ticket is taken only from the first reply. Later changes to it come through
            // TicketUpdated.
            if (ticket == null) {
                ticket = (Ticket) response[0];
                adapter.notifyItemChanged(0);
            }
            ArrayList<TicketCheck> arrayList = (ArrayList<TicketCheck>) response[1];
            boolean thereIsMoreChecks = (boolean) response[2];

            for (int i = 0; i < arrayList.size(); i++) {
                insertCheck(arrayList.get(i));
            }

            // The loading row's index is checks.size() + 1, taken after the new checks are
            // inserted, so the insert or remove targets its current position.
            if (thereIsMoreChecks != hasMore) {
                hasMore = thereIsMoreChecks;
                if (thereIsMoreChecks)
                    adapter.notifyItemInserted(checks.size() + 1);
                else adapter.notifyItemRemoved(checks.size() + 1);
            }

        } else if (what == Keys.NewCheck) {
            TicketCheck ticketCheck = (TicketCheck) msg;
            // Only checks for the checkpoint saved in preferences, which defaults to 0, are added.
            // Checks from other checkpoints are ignored.
            long currentChkpntId = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).getLong(Keys.PREF_ID, 0);
            if (ticketCheck.getCheckpoint() == currentChkpntId) {
                insertCheck(ticketCheck);
            }

        } else if (what == Keys.CheckUpdated) {
            TicketCheck changedTicketCheck = (TicketCheck) msg;
            // Finds the check by row id value and replaces it. An unknown row id changes nothing.
            for (int i = 0; i < checks.size(); i++) {
                if (changedTicketCheck.getRowId().longValue() == checks.get(i).getRowId().longValue()) {
                    checks.set(i, changedTicketCheck);
                    // Offset by one for the ticket card at position 0.
                    adapter.notifyItemChanged(i + 1);
                    return;
                }
            }
        } else if (what == Keys.TicketUpdated) {

            Ticket updateTicket = (Ticket) msg;

            // An update is ignored until the first NewExtendedTicketInfo reply has set the
            // ticket, and also when the ids differ.
            if (ticket != null) {
                if (updateTicket.getId() == ticket.getId()) {
                    ticket = updateTicket;
                    adapter.notifyItemChanged(0);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_ticket);
        // Header back button behaves like the system back action.
        findViewById(R.id.headerBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.useTicket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the service (NewBarcodeScanned) to use the ticket with the displayed barcode.
                sendMessageToService(Keys.NewBarcodeScanned, barcode);
            }
        });
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Vertical list: ticket card, then the check rows, then the optional loading row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter must exist before onModelReady and handleMessage run, because both notify
        // it.
        adapter = new TicketInfoAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected ProgressBar getProgressBar() {
        return null;
    }

    @Override
    protected View getProgressView() {
        return null;
    }

    /**
     * Renders three view types from the shared fields: 0 is the ticket card, 1 is a check row, and
     * 2 is the loading row.
     */
    private class TicketInfoAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                return new TicketViewHolder(getLayoutInflater().inflate(R.layout.list_item_ticket, parent, false));
            } else if (viewType == 1) {
                return new CheckViewHolder(getLayoutInflater().inflate(R.layout.list_item_check_history, parent, false));
            } else if (viewType == 2) {
                return new SimpleViewHolder(getLayoutInflater().inflate(R.layout.list_item_loading, parent, false));
            }
            // getItemViewType yields only 0, 1 or 2, so this return is not reached.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The loading row's holder matches neither branch, so nothing is bound for it.
            if (holder instanceof TicketViewHolder) {
                ((TicketViewHolder) holder).update(ticket);
            } else if (holder instanceof CheckViewHolder) {
                ((CheckViewHolder) holder).update(checks.get(position - 1));
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            // For example, with 3 checks, positions 1 to 3 are check rows and position 4 is the
            // loading row. That position exists only when hasMore adds it to the count.
            if (position - 1 == checks.size()) return 2;
            else return 1;
        }

        @Override
        public int getItemCount() {
            // One card, plus one row per check, plus one loading row when hasMore is set.
            return checks.size() + 1 + (hasMore ? 1 : 0);
        }

        private class CheckViewHolder extends RecyclerView.ViewHolder {
            TextView statusLabel, usesLabel, timeLabel;

            public CheckViewHolder(View itemView) {
                super(itemView);
                statusLabel = (TextView) itemView.findViewById(R.id.statusLabel);
                usesLabel = (TextView) itemView.findViewById(R.id.usesLabel);
                timeLabel = (TextView) itemView.findViewById(R.id.timeLabel);
            }

            /**
             * Each known status sets its own colour and text. A status outside the three leaves
             * whatever a recycled view last showed.
             */
            void update(TicketCheck check) {
                itemView.setTag(check);

                if (check.getStatus().equals(TicketCheck.STATUS_INVALID)) {
                    statusLabel.setTextColor(0xfff5d328);
                    usesLabel.setTextColor(0xfff5d328);
                    timeLabel.setTextColor(0xfff5d328);

                    statusLabel.setText(R.string.status_invalid);
                    usesLabel.setVisibility(View.INVISIBLE);
                } else if (check.getStatus().equals(TicketCheck.STATUS_DUPLICATE)) {
                    statusLabel.setTextColor(0xffc82506);
                    usesLabel.setTextColor(0xffc82506);
                    timeLabel.setTextColor(0xffc82506);

                    statusLabel.setText(R.string.status_duplicate);
                    usesLabel.setVisibility(View.VISIBLE);
                } else if (check.getStatus().equals(TicketCheck.STATUS_PASSED)) {
                    statusLabel.setTextColor(0xff70bf41);
                    usesLabel.setTextColor(0xff70bf41);
                    timeLabel.setTextColor(0xff70bf41);

                    statusLabel.setText(R.string.status_passed);
                    usesLabel.setVisibility(View.VISIBLE);
                }
                // Shows the string stored under the check's checkpoint id in the checkpoint
                // preferences, or empty text if none is stored.
                usesLabel.setText(
                        getSharedPreferences(Keys.CHECKPOINT_PREFS_NAME, MODE_PRIVATE)
                                .getString(check.getCheckpoint() + "", "")
                );
                // getCreated is read as milliseconds since the epoch by Date.
                timeLabel.setText(getString(R.string.scan_time) + " " + simpleDateFormat.format(new Date(check.getCreated())));
            }
        }

        private class TicketViewHolder extends RecyclerView.ViewHolder {
            TextView barcodeLabel, usesLabel, ownerLabel, infoLabel;
            CardView cardView;

            public TicketViewHolder(View itemView) {
                super(itemView);
                cardView = (CardView) itemView.findViewById(R.id.cardView);
                barcodeLabel = (TextView) itemView.findViewById(R.id.barcodeLabel);
                infoLabel = (TextView) itemView.findViewById(R.id.infoLabel);
                usesLabel = (TextView) itemView.findViewById(R.id.usesLabel);
                ownerLabel = (TextView) itemView.findViewById(R.id.ownerLabel);
            }

            void update(Ticket ticket) {
                // The ticket is null until the first NewExtendedTicketInfo reply. The card then
                // keeps its layout defaults.
                if (ticket == null) return;

                itemView.setTag(ticket);

                barcodeLabel.setText("ШК: " + ticket.getBarcode());

                // Zero or negative uses show the used-up text instead of a count.
                if (ticket.getUses() > 0)
                    usesLabel.setText(getString(R.string.uses_left) + " " + ticket.getUses());
                else usesLabel.setText(getString(R.string.ticket_used));

                // Built only from the fields that are present, each followed by a space. The
                // category text is looked up by ticketset key in the category preferences and is
                // empty if missing.
                String info = "";

                if (ticket.getTicketset() != null) {
                    info += getString(R.string.category) +
                            ": " + getSharedPreferences(Keys.CATEGORIES_PREFS_NAME, MODE_PRIVATE)
                            .getString(ticket.getTicketset(), "") + " ";
                }
                if (ticket.getPrice() != null) {
                    info += getString(R.string.price) + ": " + ticket.getPrice() + " ";
                }
                if (ticket.getRow() != null) {
                    info += getString(R.string.row) + ": " + ticket.getRow() + " ";
                }
                if (ticket.getSeat() != null) {
                    info += getString(R.string.seat) + ": " + ticket.getSeat() + " ";
                }
                infoLabel.setText(info);

                // GONE rather than INVISIBLE, so a ticket with no holder leaves no empty space on
                // the card.
                if (ticket.getHolder() != null) {
                    ownerLabel.setText(ticket.getHolder());
                    ownerLabel.setVisibility(View.VISIBLE);
                } else ownerLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Holder for the loading row, which has nothing to bind.
         */
        private class SimpleViewHolder extends RecyclerView.ViewHolder {

            public SimpleViewHolder(View itemView) {
                super(itemView);

            }
        }
    }
}
