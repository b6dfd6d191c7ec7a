/*
 * Runs the main check screen. Barcodes arrive from a hardware scanner (chosen by
 * Build.MANUFACTURER or Build.MODEL), from the camera detector, or from manual entry, and each is
 * funnelled into barcodeScanned. That method routes each code to the presenter (online mode), to
 * ViewTicketActivity (view mode), or to the Model service as a NewBarcodeScanned message. Replies
 * from the presenter come back through the MainView callbacks, and replies from the service
 * through handleMessage. handleMessage updates the check list, which is paged in descending row-id
 * order, along with the sync bar, the suggestion list and the ok/fail reaction overlay. The
 * scanner and camera are opened in onResume and released in onPause, and onResume first sends the
 * user to login or ticket loading if either step is still needed.
 */
package org.pelvomex.ticketscanner.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.m3.sdk.scannerlib.Barcode;
import com.m3.sdk.scannerlib.BarcodeListener;
import com.m3.sdk.scannerlib.BarcodeManager;
import com.rscja.deviceapi.Barcode2D;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.camera.CameraSource;
import org.pelvomex.ticketscanner.camera.CameraSourcePreview;
import org.pelvomex.ticketscanner.camera.GraphicOverlay;
import org.pelvomex.ticketscanner.model.Model;
import org.pelvomex.ticketscanner.model.Ticket;
import org.pelvomex.ticketscanner.model.TicketCheck;
import org.pelvomex.ticketscanner.refactoring.MainPresenter;
import org.pelvomex.ticketscanner.refactoring.MainView;
import org.pelvomex.ticketscanner.refactoring.data.network.entities.TicketEntity;

import ru.evotor.integrations.BarcodeBroadcastReceiver;

/**
 * Shared state lives in plain fields touched only from the main thread, apart from the background
 * halves of InitTask and ScanTask, which read reader and mInstance. checks, hasMore and
 * loadingBefore together drive ChecksAdapter and the paging scroll listener.
 */
public class MainActivity extends BaseActivity implements MainView {

    private static final String HONEYWELL_SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";
    private static final String HONEYWELL_INTENT_EXTRA = "barcode_string";
    private static final String UROVO_SCAN_ACTION = "urovo.rcv.message";
    private static final String EVOTOR = "EVOTOR";
    private static final String UROVO = "UROVO";
    private static final String UBX = "UBX";
    private static final String EMDOOR = "EMDOOR";
    /**
     * Request code passed to the Play services error dialog shown by startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Request code for the camera permission; onRequestPermissionsResult handles only this code
     * itself and hands every other code to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private View reacitonFrame;
    private ImageView reacitonIcon;
    private ScanManager urovoManager;
    /**
     * Created in onCreate only when the manufacturer string contains UROVO or UBX. It is
     * registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mUrovoScanReceiver;
    private BarcodeBroadcastReceiver mEvotorScanReceiver;
    private Barcode mEmdoorBarcode = null;
    private BarcodeListener mEmdoorListener = null;
    private BarcodeManager mEmdoorManager = null;
    private View databaseIndicator;

    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    private SlidingMenu menu;
    private ToggleButton menuLight;

    private boolean modeIsOnline = false;
    private TextView modeView;

    private EditText codeField;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChecksAdapter adapter;
    private RecyclerView suggestionsView;
    private SuggestionsAdapter suggestionsAdapter;
    private String searchPhrase;

    /**
     * Kept sorted by row id, highest first, with no two entries sharing a row id (see
     * insertCheck). ChecksAdapter positions map one-to-one onto this list, plus an optional
     * loading row after the last entry.
     */
    ArrayList<TicketCheck> checks = new ArrayList<>();
    private ArrayList<String> suggestions;

    /**
     * syncPagesTotal is derived from the largest remaining-page count seen since the last
     * ChecksSynced, which resets both values to zero.
     */
    private int syncPagesLeft, syncPagesTotal;
    private View syncProgressBar;
    private View syncProgressIndicator;
    private TextView syncStatusLabel;

    /**
     * True while the service reports further older checks. In that state ChecksAdapter shows an
     * extra loading row at position checks.size().
     */
    private boolean hasMore;
    /**
     * Set when the loading row scrolls into view, and cleared when the next NewMyChecks page
     * arrives, so that only one page request is outstanding at a time.
     */
    private boolean loadingBefore = false;

    private ToggleButton viewTicket;

    /**
     * Handed to BarcodeTrackerFactory in createCameraSource, so camera detections take the same
     * path as hardware and manual scans.
     */
    private BarcodeTrackerFactory.OnBarcodeScannedListener barcodeScannedListener = s -> barcodeScanned(s);

    /**
     * Set once the permission-denied dialog is shown. After that, onResume skips initCamera, so
     * the permission is not requested again while the dialog that finishes the activity is up.
     */
    private boolean isAlertNoCameraPermissionVisible = false;

    private MainPresenter presenter;
    /**
     * Closes the reaction overlay. The frame is made INVISIBLE at once, before the fade-out plays,
     * so barcodeScanned, which tests only the visibility, accepts new scans from the moment this
     * runs rather than after the 500 ms fade.
     */
    private Runnable reactionCloseRunnable = new Runnable() {
        @Override
        public void run() {

            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    canScan = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            reacitonFrame.setVisibility(View.INVISIBLE);
            reacitonFrame.startAnimation(animation);
        }
    };

    /**
     * Presenter callback for an accepted online check. It asks the service to sync checks, then
     * shows the ok overlay for 1500 ms and plays a 125 ms tone.
     */
    @Override
    public void onScanSuccess() {
        sendMessageToService(Keys.SyncChecks, null);
        // Cancels any pending close from an earlier reaction. Suppose a first reaction was shown
        // 1000 ms ago: without this, its close would fire 500 ms into the new reaction and cut it
        // short.
        reacitonFrame.removeCallbacks(reactionCloseRunnable);
        reacitonFrame.setBackgroundResource(R.drawable.bg_ok);
        reacitonIcon.setImageResource(R.mipmap.ic_ok);
        reacitonFrame.setVisibility(View.VISIBLE);
        // barcodeScanned ignores input while the frame is VISIBLE. The visibility set just above
        // is therefore what blocks repeat scans during the reaction.
        canScan = false;

        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator());

        reacitonFrame.startAnimation(animation);
        reacitonFrame.postDelayed(reactionCloseRunnable, 1500);

        // ToneGenerator.startTone takes a duration in milliseconds, here 125 ms. The error path
        // uses a different tone for 250 ms, so the two outcomes sound different.
        new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 125);
    }

    /**
     * Presenter callback for a rejected online check. It follows the same show, cancel and close
     * sequence as onScanSuccess, but uses the fail background and icon and does not request a
     * sync.
     */
    @Override
    public void onScanError() {
        reacitonFrame.removeCallbacks(reactionCloseRunnable);
        reacitonFrame.setBackgroundResource(R.drawable.bg_fail);
        reacitonIcon.setImageResource(R.mipmap.ic_fail);
        reacitonFrame.setVisibility(View.VISIBLE);
        canScan = false;

        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator());

        reacitonFrame.startAnimation(animation);
        reacitonFrame.postDelayed(reactionCloseRunnable, 1500);

        new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 250);
    }

    @Override
    protected ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    protected View getProgressView() {
        return findViewById(R.id.progressView);
    }

    @Override
    public void onNetworkError() {
        Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Class<?> getServiceClass() {
        return Model.class;
    }

    /**
     * Requests a sync, the first page of this user's checks (a null cursor rather than a row id),
     * and the saved-objects state. The ObjectsSave messages handled below toggle the database
     * indicator.
     */
    @Override
    protected void onModelReady() {
        sendMessageToService(Keys.SyncChecks, null);
        sendMessageToService(Keys.GetMyChecks, new Object[]{null});
        sendMessageToService(Keys.CheckObjectsSaved, null);
    }

    /**
     * Dispatches service messages by the what code; the payload type depends on the code. The
     * first if-chain and the second are independent, so each code is tested against both chains,
     * though any one code matches at most one branch.
     */
    @Override
    protected void handleMessage(int what, Object object) {
        // Service-side result of an offline scan. The payload is a Boolean, and true selects the
        // ok styling. It shows the same overlay as onScanSuccess/onScanError but plays no tone.
        if (what == Keys.NewScanReaction) {
            boolean result = (boolean) object;
            reacitonFrame.removeCallbacks(reactionCloseRunnable);
            reacitonFrame.setBackgroundResource(result ? R.drawable.bg_ok : R.drawable.bg_fail);
            reacitonIcon.setImageResource(result ? R.mipmap.ic_ok : R.mipmap.ic_fail);
            reacitonFrame.setVisibility(View.VISIBLE);
            canScan = false;

            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(300);
            animation.setInterpolator(new DecelerateInterpolator());

            reacitonFrame.startAnimation(animation);
            reacitonFrame.postDelayed(reactionCloseRunnable, 1500);
        } else if (what == Keys.ObjectsSaveFinished) {
            databaseIndicator.setVisibility(View.GONE);
        } else if (what == Keys.ObjectsSaveInprogress) {
            databaseIndicator.setVisibility(View.VISIBLE);
        } else if (what == Keys.NewTicketsStartingWith) {
            Object[] data = (Object[]) object;
            // The list is rebuilt from the ticket barcodes, and an empty result hides the
            // suggestion view instead of showing an empty list.
            if (searchPhrase != null && searchPhrase.startsWith((String) data[0])) {
                ArrayList<Ticket> result = (ArrayList<Ticket>) data[1];
                if (result.size() > 0) {
                    suggestions = new ArrayList<>();
                    for (int i = 0; i < result.size(); i++)
                        suggestions.add(result.get(i).getBarcode());
                    suggestionsAdapter.notifyDataSetChanged();
                    suggestionsView.setVisibility(View.VISIBLE);
                } else {
                    suggestions = null;
                    suggestionsAdapter.notifyDataSetChanged();
                    suggestionsView.setVisibility(View.GONE);
                }
            }
        }

        // ChecksSynced carries the sync time in epoch milliseconds. It hides both progress views,
        // resets the page counters, and prints the time through simpleDateFormat as HH:mm:ss.
        if (what == Keys.ChecksSynced) {
            Long syncTime = (Long) object;
            syncProgressIndicator.setVisibility(View.INVISIBLE);
            syncProgressBar.setVisibility(View.INVISIBLE);
            syncPagesLeft = syncPagesTotal = 0;
            syncStatusLabel.setText(getString(R.string.synced_at) + " " + simpleDateFormat.format(new Date(syncTime)));
        } else if (what == Keys.ChecksSyncing) {
            // The payload is the number of pages still to fetch. A count larger than the last one
            // starts a new total of that count plus one. For example, a first message of 4 (after
            // a reset to 0) gives total 5, left 4, scale 1/5 = 0.2; a following 3 gives (5-3)/5 =
            // 0.4. The indicator grows from its left edge because the pivot X is set to 0 in
            // onCreate.
            int leftNow = (int) object;
            if (leftNow > syncPagesLeft) syncPagesTotal = leftNow + 1;
            syncPagesLeft = leftNow;
            syncProgressIndicator.setVisibility(View.VISIBLE);
            syncProgressIndicator.setScaleX((syncPagesTotal - syncPagesLeft) * 1.0f / syncPagesTotal);
            syncStatusLabel.setText(getString(R.string.syncing_now));
        } else if (what == Keys.SyncStarted) {
            syncProgressBar.setVisibility(View.VISIBLE);
        } else if (what == Keys.NewCheck) {
            // Only checks whose checkpoint equals the stored PREF_ID (0 when unset) are shown, so
            // checks from other checkpoints never enter the list. The list scrolls to the top
            // because new checks sort first.
            TicketCheck newCheck = (TicketCheck) object;
            SharedPreferences p = this.getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE);
            if (newCheck.getCheckpoint() == p.getLong(Keys.PREF_ID, 0)) {
                insertCheck(newCheck);
                recyclerView.scrollToPosition(0);
            }
        } else if (what == Keys.CheckUpdated) {
            // Finds the check with the same row id by a linear scan and replaces it in place. An
            // update for a row id that is not in the list is ignored.
            TicketCheck updatedCheck = (TicketCheck) object;
            for (int i = 0; i < checks.size(); i++)
                if (updatedCheck.getRowId().longValue() == checks.get(i).getRowId().longValue()) {
                    checks.set(i, updatedCheck);
                    adapter.notifyItemChanged(i);
                    break;
                }
        } else if (what == Keys.NewMyChecks) {
            // A page of older checks arrives as {list, hasMore}. Each entry goes through
            // insertCheck, so entries already present are skipped and the order is kept.
            Object[] data = (Object[]) object;
            ArrayList<TicketCheck> newChecks = (ArrayList<TicketCheck>) data[0];
            boolean hasMoreNow = (boolean) data[1];

            // Clears the paging guard so that the scroll listener can ask for the next page.
            loadingBefore = false;

            for (int i = 0; i < newChecks.size(); i++)
                insertCheck(newChecks.get(i));

            // Adds or removes the loading footer row only when the flag actually changes. The
            // footer always sits at index checks.size(), after the checks just inserted.
            if (hasMoreNow != hasMore) {
                hasMore = hasMoreNow;
                if (hasMore) adapter.notifyItemInserted(checks.size());
                else adapter.notifyItemRemoved(checks.size());
            }
        }
    }

    /**
     * Inserts into the descending-by-row-id list and notifies the adapter of the exact position.
     * Example with row ids [9,7,4]: 8 goes in at index 1, giving [9,8,7,4]; 7 stops at index 1 as
     * a duplicate and adds nothing; 2 runs off the end (i == size) and is appended.
     */
    private void insertCheck(TicketCheck newCheck) {
        int i;
        for (i = 0; i < checks.size(); i++) {
            if (checks.get(i).getRowId().longValue() == newCheck.getRowId().longValue())
                break;
            if (checks.get(i).getRowId() < newCheck.getRowId()) {
                checks.add(i, newCheck);
                adapter.notifyItemInserted(i);
                break;
            }
        }
        // Reached with i equal to the size only when no entry was equal or smaller, so the new
        // check has the lowest row id and belongs at the end.
        if (i == checks.size()) {
            checks.add(newCheck);
            adapter.notifyItemInserted(checks.size() - 1);
        }
    }

    /**
     * Builds the UI and wires every listener, then prepares at most one hardware scanner back end
     * chosen from Build values. Opening the scanner and registering receivers happen later, in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The presenter is attached to this view before any scan can arrive, because
        // barcodeScanned uses it in online mode.
        presenter = new MainPresenter();
        presenter.attach(this);

        reacitonFrame = findViewById(R.id.reactionFrame);
        reacitonIcon = (ImageView) findViewById(R.id.reactionIcon);
        databaseIndicator = findViewById(R.id.databaseIndicator);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Tapping the camera preview forces an autofocus pass through focusNow.
        mPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusNow();
            }
        });

        toggleCamera = (Button) findViewById(R.id.toggleCamera);
        toggleCamera.bringToFront();
        reacitonFrame.bringToFront();

        // Flips the stored PREF_CAMERA_ON flag and swaps the camera preview for the check list, or
        // back. The stored flag is what cameraPermissionGranted reads on later resumes.
        toggleCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cameraOn = !getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Keys.PREF_CAMERA_ON, false);
                getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(Keys.PREF_CAMERA_ON, cameraOn).commit();

                if (cameraOn) {
                    mPreview.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    startCameraSource();
                    toggleCamera.setText(R.string.camera_off);
                } else {
                    if (mPreview != null) {
                        mPreview.stop();
                    }
                    mPreview.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    toggleCamera.setText(R.string.camera_on);
                }

            }
        });

        // configure the slidingmenu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        // The behind offset is the screen width minus 304 dp, which leaves the menu panel 304 dp
        // wide. For example, on 1080 px at density 3 the offset is 1080 - 912 = 168 px.
        menu.setBehindOffset((int) (getResources().getDisplayMetrics().widthPixels - 304 * getResources().getDisplayMetrics().density));
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_left);

        // The spinner position is stored as PREF_MODE and restored on creation, with position 0 as
        // the default.
        modeSpinner = (Spinner) menu.findViewById(R.id.modeSpinner);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(Keys.PREF_MODE, position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        modeSpinner.setSelection(getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).getInt(Keys.PREF_MODE, 0));

        menu.findViewById(R.id.menuStatistics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, StatisticsActivity.class));
            }
        });

        // Opening ticket loading ends this activity, so the activity is created again (and
        // onCreate runs again) on return.
        menu.findViewById(R.id.menuLoadTickets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoadTicketsActivity.class));
                finish();
            }
        });

        ((TextView) menu.findViewById(R.id.deviceModel)).setText(Build.MANUFACTURER + ":" + Build.MODEL + "\n" + Build.DISPLAY);

        menu.findViewById(R.id.menuSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), REQUEST_SETTINGS);
            }
        });

        // Logout asks for confirmation, then clears every preference, tells the service to clear
        // its database, and opens login. onResume would also redirect to login once PREF_TOKEN is
        // gone.
        menu.findViewById(R.id.menuLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(R.string.query_logout);
                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
                        sendMessageToService(Keys.ClearDatabase, null);
                        dialog.dismiss();
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        });

        // The flashlight toggle stays visible only on camera devices and on C4000 scanners with
        // SDK above 15, which are the only cases where the listener below has a reader to switch
        // the light on.
        if (isScanner() && (Build.VERSION.SDK_INT <= 15 || Build.MANUFACTURER.toUpperCase().contains(UROVO) ||
                Build.MANUFACTURER.toUpperCase().contains(UBX) || Build.MANUFACTURER.toUpperCase().contains(EMDOOR))) {
            // hide the flashlight option on these scanners
            menu.findViewById(R.id.menuLightLabel).setVisibility(View.GONE);
            menu.findViewById(R.id.menuLight).setVisibility(View.GONE);
        }

        menuLight = (ToggleButton) menu.findViewById(R.id.menuLight);
        // On scanners with a Barcode2DWithSoft reader the light is a reader parameter. On camera
        // devices the flash mode is fixed when the CameraSource is built, so the source is
        // released and rebuilt through initCamera to apply it.
        menuLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(Keys.PREF_LIGHT, isChecked).commit();
                if (isScanner()) {
                    if (reader != null) {
                        reader.setParameter(298, isChecked ? 1 : 0);
                    }
                } else {
                    if (mCameraSource != null) {
                        mCameraSource.release();
                        mCameraSource = null;
                    }
                    if (mPreview != null) {
                        mPreview.stop();
                    }
                    initCamera();
                }
            }
        });

        // OnCheckedChangeListener fires only when the state changes. A stored PREF_LIGHT of true
        // therefore runs the listener during onCreate, which on camera devices builds the camera
        // early.
        menuLight.setChecked(getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Keys.PREF_LIGHT, false));

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ChecksAdapter();
        recyclerView.setAdapter(adapter);

        // Paging: when the last visible position equals checks.size(), the loading footer is on
        // screen. The next page is then requested after a 1000 ms delay, using the oldest loaded
        // row id as the cursor.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The loading footer exists only while hasMore is true. Without it the last
                // position is at most checks.size() - 1, so this condition cannot match.
                if (layoutManager.findLastVisibleItemPosition() == checks.size() && !loadingBefore) {
                    loadingBefore = true;
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendMessageToService(Keys.GetMyChecks, new Object[]{checks.get(checks.size() - 1).getRowId()});
                        }
                    }, 1000);
                }
            }
        });

        // When checked, scans open the ticket view instead of being recorded, and the field hint
        // changes to say so.
        viewTicket = (ToggleButton) findViewById(R.id.viewTicket);
        viewTicket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    codeField.setHint(R.string.search);
                else
                    codeField.setHint(R.string.scanning);
            }
        });

        // Online mode is not stored and starts as offline on every creation. Tapping the label
        // flips it, along with its text and color.
        modeView = (TextView) findViewById(R.id.modeView);
        modeView.setTextColor(ContextCompat.getColor(this, modeIsOnline ? R.color.colorGreen : R.color.colorRed));
        modeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeIsOnline = !modeIsOnline;
                modeView.setText(getResources().getString(modeIsOnline ? R.string.online : R.string.offline));
                modeView.setTextColor(ContextCompat.getColor(MainActivity.this, modeIsOnline ? R.color.colorGreen : R.color.colorRed));
            }
        });

        suggestionsView = (RecyclerView) findViewById(R.id.suggestionsView);
        suggestionsView.setLayoutManager(new LinearLayoutManager(this));
        suggestionsAdapter = new SuggestionsAdapter();
        suggestionsView.setAdapter(suggestionsAdapter);

        // Pressing Done submits the trimmed text as a scan; an empty entry is ignored. The field
        // is cleared either way, which through the watcher below also hides suggestions.
        codeField = (EditText) findViewById(R.id.codeField);
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String barcode = v.getText().toString().trim();
                    if (barcode.length() > 0) {
                        barcodeScanned(barcode);
                        hideSoftInput(v);
                    }
                    v.setText("");
                }
                // Returning false leaves the default IME handling in place.
                return false;
            }
        });
        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Prefix search starts at 5 trimmed characters. Each change sends a new query, and
                // shorter text clears the phrase and hides the suggestions, so late replies are
                // then dropped in handleMessage.
                if (s.toString().trim().length() >= 5) {
                    searchPhrase = s.toString().trim();
                    sendMessageToService(Keys.GetTicketsStartingWith, searchPhrase);
                } else {
                    searchPhrase = null;
                    suggestions = null;
                    suggestionsAdapter.notifyDataSetChanged();
                    suggestionsView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        syncStatusLabel = (TextView) findViewById(R.id.syncStatusLabel);
        syncProgressBar = findViewById(R.id.syncProgressBar);
        syncProgressIndicator = findViewById(R.id.syncProgressIndicator);
        syncProgressIndicator.setPivotX(0);
        // Tapping the sync bar starts a manual sync only when no sync is running, that is, when
        // the progress bar is hidden.
        findViewById(R.id.syncStatusBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (syncProgressBar.getVisibility() == View.INVISIBLE)
                    sendMessageToService(Keys.SyncChecks, null);
            }
        });


        // Picks one scanner back end by manufacturer in the order EVOTOR, UROVO/UBX, EMDOOR. Other
        // scanners (the C4000 model match) fall through to a native reader: Barcode2DWithSoft
        // above SDK 15, Barcode2D otherwise.
        if (isScanner()) {
            if (Build.MANUFACTURER.toUpperCase().contains(EVOTOR)) {
                mEvotorScanReceiver = new BarcodeBroadcastReceiver() {
                    @Override
                    public void onBarcodeReceived(String barcode, Context context) {
                        barcodeScanned(barcode);
                    }
                };
            } else if (Build.MANUFACTURER.toUpperCase().contains(UROVO) ||
                    Build.MANUFACTURER.toUpperCase().contains(UBX)) {
                urovoManager = new ScanManager();
                mUrovoScanReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The barcode bytes and their length come from intent extras. The string
                        // is built from the first length bytes with the platform default charset.
                        byte[] barocode = intent.getByteArrayExtra("barocode");
                        int barocodelen = intent.getIntExtra("length", 0);
                        byte temp = intent.getByteExtra("barcodeType", (byte) 0);
                        android.util.Log.i("debug", "----codetype--" + temp);
                        String barcodeStr = new String(barocode, 0, barocodelen);
                        barcodeScanned(barcodeStr);
                    }

                };
            } else if (Build.MANUFACTURER.toUpperCase().contains(EMDOOR)) {
                // The EMDOOR listener is added here and stays attached; onResume and onPause do
                // not touch it.
                mEmdoorBarcode = new Barcode(this);
                mEmdoorBarcode.setScanner(true);
                mEmdoorManager = new BarcodeManager(this);
                mEmdoorListener = new BarcodeListener() {
                    @Override
                    public void onBarcode(String data) {
                        barcodeScanned(data);
                    }

                    @Override
                    public void onBarcode(String category, String barcode) {
                    }

                    @Override
                    public void onGetSymbology(int type, int symbology) {

                    }
                };
                mEmdoorManager.addListener(mEmdoorListener);
            } else if (Build.VERSION.SDK_INT > 15) {
                // If the native reader cannot be loaded, reader stays null. onResume's InitTask
                // then reports "Reader is not created", and its dialog finishes the activity.
                try {
                    reader = Barcode2DWithSoft.getInstance();
                } catch (Exception te) {
                    return;
                } catch (UnsatisfiedLinkError e) {
                    return;
                }
            } else {
                // On SDK 15 and below the Barcode2D instance is used instead, and scanning is
                // polled by ScanTask while the key is held.
                try {
                    mInstance = Barcode2D.getInstance();
                } catch (ConfigurationException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    void hideSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Tap-to-focus. In continuous mode it cancels, switches to auto and triggers autoFocus 100 ms
     * later. mAutoFocusCallback then restores continuous mode, so each tap is a single focus pass.
     * Any exception is only logged.
     */
    void focusNow() {
        try {
            if (mCameraSource.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                mCameraSource.cancelAutoFocus();
                mCameraSource.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCameraSource.autoFocus(mAutoFocusCallback);
                    }

                }, 100);
            } else {
                mCameraSource.autoFocus(mAutoFocusCallback);
            }
        } catch (Exception ex) {
            Log.e("myApp", ex.getMessage());
        }
    }

    /**
     * Single entry point for every scan source. It drops input while the reaction overlay is
     * visible, then routes by mode: online goes to the presenter, view mode opens the ticket,
     * otherwise the code goes to the service, whose result comes back as NewScanReaction.
     */
    private void barcodeScanned(String barcode) {

        if (reacitonFrame.getVisibility() == View.VISIBLE)
            return;

        if (modeIsOnline) {
            TicketEntity ticket = new TicketEntity(barcode, true);
            presenter.barcodeCheckRemote(ticket);
        } else if (viewTicket.isChecked()) {
            Intent intent = new Intent(this, ViewTicketActivity.class);
            intent.putExtra(ViewTicketActivity.TICKET_BARCODE, barcode);
            startActivity(intent);
        } else {
            sendMessageToService(Keys.NewBarcodeScanned, barcode);
        }
    }

    /**
     * Below API 23 the camera permission is granted at install, so the runtime check is skipped.
     */
    private void initCamera() {
        if ((Build.VERSION.SDK_INT < 23 ? PackageManager.PERMISSION_GRANTED :
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionGranted();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Builds the CameraSource once with the stored flash setting; a null source (after release or
     * a start failure) is rebuilt on the next call. The preview starts only if the stored
     * camera-on flag is set.
     */
    private void cameraPermissionGranted() {
        boolean flash = getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Keys.PREF_LIGHT, false);
        if (mCameraSource == null) {
            createCameraSource(flash);
        }
        toggleCamera.setVisibility(View.VISIBLE);

        if (getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Keys.PREF_CAMERA_ON, false)) {
            mPreview.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            startCameraSource();
            toggleCamera.setText(R.string.camera_off);
        } else {
            toggleCamera.setText(R.string.camera_on);
        }
    }

    /**
     * Requests the permission directly unless the platform says a rationale should be shown. In
     * that case the request is deferred until the user taps OK on an indefinite Snackbar.
     */
    private void requestCameraPermission() {
        Log.w("ASD", "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * A grant builds and starts the camera. A denial or an empty result (an interrupted request)
     * shows a dialog whose OK finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d("asd", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("asd", "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            cameraPermissionGranted();
            return;
        }

        Log.e("asd", "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();

        // Blocks the onResume call to initCamera so the denied permission is not requested in a
        // loop.
        isAlertNoCameraPermissionVisible = true;
    }

    /**
     * Connects the barcode detector to per-barcode trackers from BarcodeTrackerFactory, each
     * reporting to barcodeScannedListener, and builds a back-camera source with torch flash when
     * flash is true.
     */
    private void createCameraSource(boolean flash) {

        Context context = getApplicationContext();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();

        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);
        barcodeFactory.setBarcodeListener(barcodeScannedListener);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        // A non-operational detector usually means its native parts are still downloading. A
        // sticky low-storage broadcast is checked because low storage can block that download.
        if (!barcodeDetector.isOperational()) {
            Log.w("asdasd", "Detector dependencies are not yet available.");

            // warn the user when the device storage is low
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver returns the current sticky Intent, or null if
            // none was sent, so this is a query and registers nothing.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("asdasd", getString(R.string.low_storage_error));
            }
        }

        // back camera, 1600x1024 preview at 15 fps
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    Camera.Parameters.FOCUS_MODE_AUTO);
            builder = builder.setFocusMode(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // A null flash mode leaves the flash setting untouched, so the torch is only requested
        // when the preference is on.
        mCameraSource = builder
                .setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * The Play services dialog is only shown, and starting continues afterwards. If the preview
     * fails to start, the source is released and nulled so the next cameraPermissionGranted builds
     * a fresh one.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e("asdasd", "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Redirects first: with no stored token it opens login, and with an incomplete ticket sync it
     * opens ticket loading. Only then does it attach the scanner receivers or camera and, when
     * connected, request a sync.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).contains(Keys.PREF_TOKEN)) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
        } else if (!getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Keys.PREF_TICKETS_SYNC_COMPLETE, false)) {
            startActivity(new Intent(MainActivity.this, LoadTicketsActivity.class));
            finish();
        } else {
            if (isScanner()) {
                if (mEvotorScanReceiver != null) {
                    // Only broadcasts from senders holding the given permission reach the
                    // receiver.
                    registerReceiver(mEvotorScanReceiver, BarcodeBroadcastReceiver.BARCODE_INTENT_FILTER,
                            "ru.evotor.devices.SCANNER_SENDER", null);
                }
                if (urovoManager != null) {
                    urovoManager.openScanner();
                    IntentFilter intfilter = new IntentFilter();
                    intfilter.addAction("urovo.rcv.message");
                    registerReceiver(mUrovoScanReceiver, intfilter);
                }
                // The native readers (reader or mInstance) are opened off the main thread by
                // InitTask. The broadcast-based and EMDOOR back ends need no opening here.
                if (urovoManager == null && mEvotorScanReceiver == null && mEmdoorManager == null) {
                    new InitTask().execute();
                }
                toggleCamera.setVisibility(View.GONE);
            } else {
                if (!isAlertNoCameraPermissionVisible)
                    initCamera();
            }
            // isConnected comes from the base class; without a connection no sync is requested on
            // resume.
            if (isConnected()) {
                sendMessageToService(Keys.SyncChecks, null);
            }
        }
    }

    /**
     * A device counts as a hardware scanner when the model contains C4000 or the manufacturer
     * contains any of the four maker constants, compared in upper case.
     */
    private boolean isScanner() {
        return Build.MODEL.toUpperCase().contains("C4000") || Build.MANUFACTURER.toUpperCase().contains(UROVO) ||
                Build.MANUFACTURER.toUpperCase().contains(UBX) || Build.MANUFACTURER.toUpperCase().contains(EVOTOR) ||
                Build.MANUFACTURER.toUpperCase().contains(EMDOOR);
    }

    /**
     * Releases the scanner back end picked in onCreate; the else-if chain runs at most one branch.
     * IllegalArgumentException covers a receiver that was never registered, for example after an
     * early redirect in onResume. The camera preview is stopped in every case.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (isScanner()) {
            try {
                if (urovoManager != null) {
                    try {
                        unregisterReceiver(mUrovoScanReceiver);
                    } catch (IllegalArgumentException ignored) {
                    }
                } else if (reader != null) {
                    reader.close();
                } else if (mInstance != null) {
                    mInstance.close();
                } else if (mEvotorScanReceiver != null) {
                    try {
                        unregisterReceiver(mEvotorScanReceiver);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (UnsatisfiedLinkError ignored) {
            }
        }

        if (mPreview != null) {
            mPreview.stop();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Non-null while a ScanTask poll is running or queued, which stops onKeyDown from starting a
     * second one.
     */
    private AsyncTask<Barcode2D, Void, String> scanTask;

    /**
     * Opens the native reader in the background while the base loading view is shown. The result
     * {opened, message} decides between a failure dialog, which finishes the activity, and
     * configuring the reader.
     */
    public class InitTask extends AsyncTask<String, Integer, Object[]> {
        /**
         * An UnsatisfiedLinkError from the native library becomes the message shown in the failure
         * dialog instead of crashing.
         */
        @Override
        protected Object[] doInBackground(String... params) {
            boolean result = false;
            String message = null;
            try {
                if (reader != null)
                    result = reader.open(MainActivity.this);
                else if (mInstance != null)
                    result = mInstance.open();
                else
                    message = "Reader is not created";
            } catch (UnsatisfiedLinkError e) {
                message = e.getMessage();
            }
            if (result && reader != null) {
                reader.setParameter(22, 4);
                reader.setParameter(23, 20);
            }
            return new Object[]{result, message};
        }

        /**
         * On success with reader, the stored light preference is applied and scanCallback is
         * registered to receive results. For mInstance no callback is set, because ScanTask reads
         * its results directly.
         */
        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            hideLoading();
            Boolean inited = (Boolean) result[0];
            String message = (String) result[1];
            Log.v("asdasd", "Init result" + inited);
            if (!inited) {
                AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
                if (message != null) {
                    adb.setTitle(R.string.init_scanner_failed);
                    adb.setMessage(message);
                } else {
                    adb.setMessage(R.string.init_scanner_failed);
                    adb.setTitle(R.string.error);
                }
                adb.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Any way of closing the failure dialog, including OK, ends the activity.
                adb.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                adb.show();

            } else {
                boolean light = getSharedPreferences(Keys.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Keys.PREF_LIGHT, false);
                if (reader != null) {
                    reader.setParameter(298, light ? 1 : 0);

                    // register the scan callback
                    reader.setScanCallback(scanCallback);

                } else if (mInstance == null) {
                    throw new IllegalStateException();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }
    }

    /**
     * The F9 key starts a scan only on its first press event (repeat count 0) and only while the
     * loading view is hidden. keyPressed stays true until onKeyUp and keeps ScanTask polling.
     */
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        if (progressView.getVisibility() != View.VISIBLE && keyCode == KeyEvent.KEYCODE_F9 && event.getRepeatCount() == 0) {
            keyPressed = true;
            hideSoftInput(codeField);
            if (isScanner()) {
                if (reader != null) {
                    reader.scan();
                } else if (mInstance != null) {
                    // For Barcode2D, scan() is called on a pool thread by ScanTask, and a new task
                    // starts only when none is running.
                    if (scanTask == null) {
                        scanTask = new ScanTask();
                        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mInstance);
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Releasing F9 clears keyPressed, which ends ScanTask re-polling after its current attempt,
     * and stops an ongoing reader scan.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (progressView.getVisibility() != View.VISIBLE && keyCode == KeyEvent.KEYCODE_F9) {
            keyPressed = false;
            if (isScanner()) {
                if (reader != null) {
                    reader.stopScan();
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Wraps a single scan() call of a Barcode2D on a background thread. Empty results are retried
     * while the key is held; a non-empty result is sent to barcodeScanned.
     */
    private class ScanTask extends AsyncTask<Barcode2D, Void, String> {

        @Override
        protected String doInBackground(Barcode2D... barcode2DWithSofts) {

            return barcode2DWithSofts[0].scan();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Empty means no code was read. Re-posting through progressView queues the next
            // attempt on the main thread, where keyPressed is rechecked, so polling stops soon
            // after the key is released.
            if (result.isEmpty()) {
                Log.v("barcode", "empty");
                if (keyPressed) {
                    progressView.post(new Runnable() {
                        @Override
                        public void run() {
                            scanTask = new ScanTask();
                            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mInstance);
                        }
                    });
                } else {
                    scanTask = null;
                }
            } else {
                scanTask = null;
                barcodeScanned(result);
            }
        }
    }

    /**
     * Back first closes an open suggestion search, then the sliding menu, and only then leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (searchPhrase != null) {
            suggestions = null;
            searchPhrase = null;
            suggestionsAdapter.notifyDataSetChanged();
            suggestionsView.setVisibility(View.GONE);
        } else if (menu.isMenuShowing()) {
            menu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * After settings return OK, the list and footer are reset and the first page is reloaded with
     * a null cursor, as on startup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
            checks.clear();
            hasMore = false;
            adapter.notifyDataSetChanged();
            sendMessageToService(Keys.GetMyChecks, new Object[]{null});
        }
    }

    /**
     * Result callback for the Barcode2DWithSoft reader. A length below 1 is a failed read and
     * beeps only while the key is still held; otherwise the first length bytes are decoded with
     * the default charset and sent to barcodeScanned.
     */
    public Barcode2DWithSoft.ScanCallback scanCallback = new Barcode2DWithSoft.ScanCallback() {
        @Override
        public void onScanComplete(int i, int length, byte[] bytes) {
            Log.i("asdasd", "onScanComplete() i=" + i);
            if (length < 1) {
                if (keyPressed) {
                    new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 250);
                }
            } else {
                String result = new String(bytes, 0, length);
                barcodeScanned(result);
                Log.i("asdasd", "scaned " + result);
            }
        }
    };

    /**
     * Renders checks plus an optional trailing loading row. View type 0 is a check card and type 1
     * is the footer at position checks.size(); getItemCount adds 1 for it only while hasMore.
     */
    private class ChecksAdapter extends RecyclerView.Adapter {
        /**
         * Tapping a card opens the ticket by barcode, except for invalid checks, which lead
         * nowhere.
         */
        private final View.OnClickListener checkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TicketCheck check = (TicketCheck) v.getTag();
                if (check.getStatus().equals(TicketCheck.STATUS_INVALID))
                    return;
                Intent intent = new Intent(MainActivity.this, ViewTicketActivity.class);
                intent.putExtra(ViewTicketActivity.TICKET_BARCODE, check.getBarcode());
                startActivity(intent);
            }
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
                return new CheckViewHolder(getLayoutInflater().inflate(R.layout.list_item_check, parent, false));
            else
                return new SimpleViewHolder(getLayoutInflater().inflate(R.layout.list_item_loading, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CheckViewHolder)
                ((CheckViewHolder) holder).update(checks.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            if (position == checks.size()) return 1;
            return 0;
        }

        @Override
        public int getItemCount() {
            return checks.size() + (hasMore ? 1 : 0);
        }

        private class CheckViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            TextView statusLabel;
            TextView barcodeLabel;
            TextView usesLabel;
            TextView timeLabel;
            private final TextView infoLabel;

            public CheckViewHolder(View itemView) {
                super(itemView);
                cardView = (CardView) itemView.findViewById(R.id.cardView);
                barcodeLabel = (TextView) itemView.findViewById(R.id.barcodeLabel);
                statusLabel = (TextView) itemView.findViewById(R.id.statusLabel);
                infoLabel = (TextView) itemView.findViewById(R.id.infoLabel);
                usesLabel = (TextView) itemView.findViewById(R.id.usesLabel);
                timeLabel = (TextView) itemView.findViewById(R.id.timeLabel);

                itemView.setOnClickListener(checkClickListener);
            }

            /**
             * Status picks the card color, status text and whether the uses and info lines show;
             * invalid checks hide both lines. The info line joins only the fields that are
             * non-null. The category name is looked up by ticketset in the categories preferences,
             * with an empty name when the key is missing.
             */
            void update(TicketCheck check) {
                itemView.setTag(check);
                barcodeLabel.setText("ШК: " + check.getBarcode());
                if (check.getStatus().equals(TicketCheck.STATUS_INVALID)) {
                    cardView.setCardBackgroundColor(0xFFF5D328);
                    statusLabel.setText(R.string.status_invalid);
                    usesLabel.setVisibility(View.INVISIBLE);
                    infoLabel.setVisibility(View.INVISIBLE);
                } else if (check.getStatus().equals(TicketCheck.STATUS_DUPLICATE)) {
                    cardView.setCardBackgroundColor(0xFFC82506);
                    statusLabel.setText(R.string.status_duplicate);
                    usesLabel.setVisibility(View.VISIBLE);
                    infoLabel.setVisibility(View.VISIBLE);
                } else if (check.getStatus().equals(TicketCheck.STATUS_PASSED)) {
                    cardView.setCardBackgroundColor(0xFF70BF41);
                    statusLabel.setText(R.string.status_passed);
                    usesLabel.setVisibility(View.VISIBLE);
                    infoLabel.setVisibility(View.VISIBLE);
                } else if (check.getStatus().equals(TicketCheck.STATUS_RETREAT)) {
                    cardView.setCardBackgroundColor(0xFF414ABF);
                    statusLabel.setText(R.string.exit_temporary);
                    usesLabel.setVisibility(View.VISIBLE);
                    infoLabel.setVisibility(View.VISIBLE);
                } else if (check.getStatus().equals(TicketCheck.STATUS_LEAVE)) {
                    cardView.setCardBackgroundColor(0xFFBB41BF);
                    statusLabel.setText(R.string.exit_permanent);
                    usesLabel.setVisibility(View.VISIBLE);
                    infoLabel.setVisibility(View.VISIBLE);
                }
                // A positive remaining-use count is shown as a number; zero or below shows the
                // used-up text instead.
                if (check.getTicketUses() > 0)
                    usesLabel.setText(getString(R.string.uses_left) + " " + check.getTicketUses());
                else
                    usesLabel.setText(getString(R.string.ticket_used));
                timeLabel.setText(getString(R.string.scan_time) + " " + simpleDateFormat.format(new Date(check.getCreated())));
                String str = "";
                if (check.getTicketset()!= null)
                    str += getString(R.string.category) + ": " + getSharedPreferences(Keys.CATEGORIES_PREFS_NAME, Context.MODE_PRIVATE).getString(check.getTicketset(), "") + " ";
                if (check.getTicketprice() != null)
                    str += getString(R.string.price) + ": " + check.getTicketprice() + " ";
                if (check.getTicketrow() != null)
                    str += getString(R.string.row) + ": " + check.getTicketrow() + " ";
                if (check.getTicketseat() != null)
                    str += getString(R.string.seat) + ": " + check.getTicketseat() + " ";
                infoLabel.setText(str);
            }
        }

        private class SimpleViewHolder extends RecyclerView.ViewHolder {
            public SimpleViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Lists the barcodes held in suggestions; a null list gives zero rows. Tapping one opens its
     * ticket.
     */
    private class SuggestionsAdapter extends RecyclerView.Adapter {
        private final View.OnClickListener suggestionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field also runs the text watcher, which at under 5 characters hides
                // the suggestion list and drops any late reply.
                searchPhrase = null;
                codeField.setText("");
                hideSoftInput(codeField);
                String suggestion = (String) v.getTag();
                Intent intent = new Intent(MainActivity.this, ViewTicketActivity.class);
                intent.putExtra(ViewTicketActivity.TICKET_BARCODE, suggestion);
                startActivity(intent);
            }
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StringViewHolder(getLayoutInflater().inflate(R.layout.list_item_suggestion, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((StringViewHolder) holder).update(suggestions.get(position));
        }

        @Override
        public int getItemCount() {
            return suggestions == null ? 0 : suggestions.size();
        }

        private class StringViewHolder extends RecyclerView.ViewHolder {
            TextView text;

            public StringViewHolder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(R.id.text);
                itemView.setOnClickListener(suggestionClickListener);
            }

            public void update(String what) {
                text.setText(what);
                itemView.setTag(what);
            }
        }
    }

    /**
     * True between an F9 down and up. It controls ScanTask re-polling and the failure beep in
     * scanCallback.
     */
    private boolean keyPressed;

    private static final int REQUEST_SETTINGS = 1231;
    /**
     * Used for both the sync time label and each card's scan time, showing only hours, minutes and
     * seconds.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Set false while a reaction overlay shows and true when its fade-out ends.
     */
    private boolean canScan = true;

    /**
     * Restores continuous-picture focus after the single pass triggered by focusNow.
     */
    private CameraSource.AutoFocusCallback mAutoFocusCallback = new CameraSource.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean b) {
            mCameraSource.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    };
    private Button toggleCamera;
    private CameraSource mCameraSource;
    /**
     * Used on devices at SDK 15 and below without a broadcast back end. At most one of mInstance
     * and reader is set by onCreate.
     */
    private Barcode2D mInstance;
    private Barcode2DWithSoft reader;
    private Spinner modeSpinner;
}
