/*
 * Application subclass that stores itself in static fields when the platform creates it, and
 * starts Errlog error reporting. Token and URL are then read from the default shared preferences
 * through the stored context.
 */
package org.pelvomex.ticketscanner;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.errlog.Errlog;

public class TSApp extends Application {
    private SharedPreferences prefs;
    private static Context context;
    private static TSApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        instance = this;

        Errlog.initialize(this, "YOUR_ERRLOG_APP_ID", "YOUR_ERRLOG_SECRET", "TicketScanner");
    }

    /**
     * Returns the saved token, or an empty string if none was stored. The preferences object is
     * fetched again on every call.
     */
    public String getToken() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(Keys.PREF_TOKEN, "");
    }

    public String getUrl() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(Keys.PREF_URL, "");
    }

    /**
     * Returns the instance recorded by onCreate. A call made before onCreate runs creates a new
     * one instead.
     */
    public static TSApp getInstance() {
        if(instance == null) {
            instance = new TSApp();
        }
        return instance;
    }
}
