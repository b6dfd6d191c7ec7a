package co.errlog;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Errlog error-reporting SDK, which no registry serves. Nothing is reported
 * anywhere: initialize only notes in the log that reporting is off.
 */
public class Errlog {

    public static void initialize(Context context, String appId, String secret, String appName) {
        Log.i("Errlog", "error reporting is not available for " + appName);
    }
}
