/*
 * Exchanges a server address and a code for a session token. Typing in either field toggles the
 * authorize button. A tap builds the API base, adding a slash if it is missing and then api/v1/,
 * and requests token/?code= on a background task. onPostExecute then sorts the result array into
 * success, no connection, server error or unknown format. On success the token, id, checkpoint,
 * event and API base are committed to two preference stores, and MainActivity replaces this
 * screen.
 */
package org.pelvomex.ticketscanner.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.networking.BaseNetworkingTask;
import org.pelvomex.ticketscanner.networking.NetworkTaskParam;

public class LoginActivity extends AppCompatActivity {
    private EditText baseUrlField;
    private EditText codeField;
    private Button authorizeButton;
    /**
     * Default shared preferences, set in onCreate; the Keys.PREFS_NAME preferences get a second
     * copy of the login data.
     */
    SharedPreferences prefs;

    private TextWatcher textChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Recomputed on every edit of either field, so the button is enabled only while both
            // fields are non-empty.
            authorizeButton.setEnabled(codeField.getText().length() > 0
                    && baseUrlField.getText().length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        baseUrlField = (EditText) findViewById(R.id.baseurl);
        baseUrlField.addTextChangedListener(textChangeListener);
        codeField = (EditText) findViewById(R.id.code);
        codeField.addTextChangedListener(textChangeListener);
        authorizeButton = (Button) findViewById(R.id.authorize);
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled during the request so a second tap cannot start another one;
                // onPostExecute enables it again in every branch.
                authorizeButton.setEnabled(false);
                String baseUrl = baseUrlField.getText().toString();
                // Both "host" and "host/" give "host/api/v1/", and this is the string stored as
                // PREF_URL.
                String furl = (baseUrl.endsWith("/") ? baseUrl : (baseUrl + "/")) + "api/v1/";
                String code = codeField.getText().toString();
                NetworkTaskParam param = new NetworkTaskParam(furl + "token/?code=" + code);
                // executeOnExecutor with THREAD_POOL_EXECUTOR runs this request alongside other
                // AsyncTasks instead of queuing it behind them on the serial default executor.
                new BaseNetworkingTask(null) {
                    @Override
                    protected void onPostExecute(Object[] result) {
                        super.onPostExecute(result);
                        authorizeButton.setEnabled(true);
                        // Result shapes: null or code 999 (an I/O failure) means no connection;
                        // three entries with a JSONObject last means success; two entries are an
                        // error, shown as the first two values; anything else is an unknown format.
                        if (result != null &&
                                result.length == 3 && result[2] instanceof JSONObject) {
                            JSONObject json = (JSONObject) result[2];
                            try {
                                // getString and getLong throw JSONException when a key is missing.
                                // This happens before anything is written, so a partial reply
                                // stores nothing and only shows the error toast.
                                String token = json.getString("token");
                                String checkpoint = json.getString("checkpoint");
                                String event = json.getString("event");
                                long id = json.getLong("id");
                                // commit writes synchronously, so both stores hold the new values
                                // before MainActivity starts.
                                getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).edit()
                                        .putString(Keys.PREF_TOKEN, token)
                                        .putLong(Keys.PREF_ID, id)
                                        .putString(Keys.PREF_CHECKPOINT_NAME, checkpoint)
                                        .putString(Keys.PREF_EVENT_NAME, event)
                                        .putString(Keys.PREF_URL, furl)
                                        .commit();
                                prefs.edit().putString(Keys.PREF_TOKEN, token)
                                        .putLong(Keys.PREF_ID, id)
                                        .putString(Keys.PREF_CHECKPOINT_NAME, checkpoint)
                                        .putString(Keys.PREF_EVENT_NAME, event)
                                        .putString(Keys.PREF_URL, furl)
                                        .commit();
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            } catch (JSONException ex) {
                                Toast.makeText(LoginActivity.this,
                                        R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        } else if (result == null || (Integer) result[0] == 999) {
                            Toast.makeText(LoginActivity.this,
                                    R.string.no_connection, Toast.LENGTH_SHORT).show();
                        } else if (result.length == 2) {
                            // A two-entry reply like {404, "Not found"} shows the error label
                            // followed by "404 Not found".
                            String s = getString(R.string.server_returned_error) + " " + result[0];
                            s += " " + result[1];
                            Toast.makeText(LoginActivity.this,
                                    s, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this,
                                    R.string.unknown_format, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            }
        });
    }
}
