/*
 * Shows how far ticket download and scanning have got, driven by messages from the Model service.
 * onModelReady sends GetTicketsInfo and shows the spinner. Every TicketsInfoUpdate reply goes
 * through handleMessage, which hides the spinner and redraws counts, bars and button states from
 * the reply's array. The stop, resume and clear buttons only send requests and leave the screen to
 * be redrawn by a later update. The screen is left for MainActivity once every ticket is scanned,
 * or for LoginActivity after logout.
 */
package org.pelvomex.ticketscanner.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.model.Model;

public class LoadTicketsActivity extends BaseActivity {
    private TextView currentTicketsProgress;
    private TextView totalTicketsCount;
    private View progressContainer;
    private TextView clearDatabase;
    /**
     * Bar for the scanned fraction; progressIndicator2 is the bar for the downloaded fraction.
     */
    private View progressIndicator1;
    private View progressIndicator2;
    private TextView progressPercent;
    private TextView stopDownload;
    private TextView resumeDownload;
    private View nextScreen;
    private View logout;

    /**
     * Both views are looked up in the layout set in onCreate, so they resolve only after
     * setContentView has run.
     */
    @Override
    protected ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    protected View getProgressView() {
        return findViewById(R.id.progressView);
    }

    @Override
    protected Class<?> getServiceClass() {
        return Model.class;
    }

    @Override
    protected void onModelReady() {
        // Asks the service for the current state; the spinner stays up until the
        // TicketsInfoUpdate reply arrives.
        sendMessageToService(Keys.GetTicketsInfo, null);
        showLoading();
    }

    @Override
    protected void handleMessage(int what, Object data) {
        // Only TicketsInfoUpdate is handled; any other message code is ignored.
        if (what == Keys.TicketsInfoUpdate) {
            hideLoading();
            Object[] parms = (Object[]) data;
            // Only a one-entry array holding false counts as an error, e.g. {false}. An array such
            // as {false, 10, 7, 3, false, false} is still read as a state reply, so parms[0] alone
            // does not mark failure.
            boolean error = !(Boolean) parms[0] && parms.length == 1;
            if (error) {
                // The error text reuses the total-count field and every control except logout is
                // hidden, so logout stays reachable.
                totalTicketsCount.setText(R.string.something_went_wrong);
                totalTicketsCount.setVisibility(View.VISIBLE);
                currentTicketsProgress.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.INVISIBLE);
                clearDatabase.setVisibility(View.INVISIBLE);
                stopDownload.setVisibility(View.INVISIBLE);
                resumeDownload.setVisibility(View.INVISIBLE);
                nextScreen.setVisibility(View.INVISIBLE);
            } else {
                // A state reply carries total, downloaded, scanned, the downloading flag and the
                // sending flag at indices 1 to 5, so it needs at least six entries.
                int total = (Integer) parms[1];
                int downloaded = (Integer) parms[2];
                int scanned = (Integer) parms[3];
                boolean downloading = (Boolean) parms[4];
                boolean sending = (Boolean) parms[5];

                totalTicketsCount.setVisibility(View.VISIBLE);
                currentTicketsProgress.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
                clearDatabase.setVisibility(View.VISIBLE);
                stopDownload.setVisibility(View.VISIBLE);
                resumeDownload.setVisibility(View.VISIBLE);

                totalTicketsCount.setText(total + "");
                // With 3 scanned, 7 downloaded and 10 total this reads "3 (7) из 10".
                currentTicketsProgress.setText(scanned + " (" + downloaded + ") из " + total);

                // indicators are scaled horizontally from the left edge by the completed fraction
                progressIndicator2.setScaleX(total > 0 ? downloaded * 1f / total : 0);
                progressIndicator1.setScaleX(total > 0 ? scanned * 1f / total : 0);
                // The int cast truncates, so 1 scanned of 3 shows 33. With 3 scanned and 7
                // downloaded of 10 the text is "30%(70%)". When total and the counts are all 0,
                // 0f/0 is NaN and the cast yields 0.
                progressPercent.setText((int) (scanned * 100f / total)
                        + "%(" + (int) (downloaded * 100f / total) + "%)");

                // Clearing is allowed only while neither a download nor a send is running. Resume
                // is allowed only while idle with tickets left, e.g. 7 of 10 downloaded and not
                // downloading.
                clearDatabase.setEnabled(!downloading && !sending);
                stopDownload.setEnabled(downloading);
                resumeDownload.setEnabled(!downloading && downloaded < total);
                // The next-screen control appears only when scanned equals total, which also holds
                // when both are 0.
                nextScreen.setVisibility(scanned == total ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_tickets);
        totalTicketsCount = (TextView) findViewById(R.id.totalTicketsCount);
        currentTicketsProgress = (TextView) findViewById(R.id.currentTicketsProgress);
        progressContainer = findViewById(R.id.progressContainer);
        progressIndicator1 = findViewById(R.id.progressIndicator1);
        // The default pivot is the view centre; a pivot of 0 makes setScaleX shrink the bar toward
        // its left edge.
        progressIndicator1.setPivotX(0);
        progressIndicator2 = findViewById(R.id.progressIndicator2);
        progressIndicator2.setPivotX(0);
        progressPercent = (TextView) findViewById(R.id.progressPercent);
        clearDatabase = (TextView) findViewById(R.id.clearDatabase);
        clearDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing needs confirmation, and only the positive button sends the request;
                // this screen changes nothing itself.
                AlertDialog.Builder builder = new AlertDialog.Builder(LoadTicketsActivity.this);
                builder.setTitle(R.string.query_clear_db);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the same ClearDatabase request that logout sends.
                        sendMessageToService(Keys.ClearDatabase, null);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        stopDownload = (TextView) findViewById(R.id.stopDownload);
        stopDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps do not resend StopTicketsDownload; the next
                // state message sets it again from the downloading flag.
                stopDownload.setEnabled(false);
                sendMessageToService(Keys.StopTicketsDownload, null);
            }
        });
        resumeDownload = (TextView) findViewById(R.id.resumeDownload);
        resumeDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike stop, this button is not disabled on tap; its state is set only by the
                // next state reply.
                sendMessageToService(Keys.ResumeTicketsDownload, null);
            }
        });
        nextScreen = findViewById(R.id.nextScreen);
        nextScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() removes this screen, so Back from MainActivity does not return here.
                startActivity(new Intent(LoadTicketsActivity.this, MainActivity.class));
                finish();
            }
        });
        logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoadTicketsActivity.this);
                builder.setTitle(R.string.query_logout);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order is ClearDatabase, then a synchronous clear of PREFS2, then the
                        // login screen. The copy that LoginActivity also writes to the default
                        // preferences is not cleared here.
                        sendMessageToService(Keys.ClearDatabase, null);
                        getSharedPreferences(
                                Keys.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
                        dialog.dismiss();
                        // finish() drops this screen, so Back from the login screen does not
                        // return to the cleared session.
                        startActivity(new Intent(LoadTicketsActivity.this, LoginActivity.class));
                        finish();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }
}
