/*
 * Replaces the stored server address and token with new ones obtained from a code. onCreate fills
 * the address field from the stored API base with its api/v1/ suffix removed. Saving requests
 * token?code= on a background task. When the reply parses, it updates both preference stores,
 * returns RESULT_OK and closes. Failures stay on this screen with a toast.
 */
package org.pelvomex.ticketscanner.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.networking.BaseNetworkingTask;
import org.pelvomex.ticketscanner.networking.NetworkTaskParam;

public class SettingsActivity extends AppCompatActivity {
    private EditText urlField;
    private EditText codeField;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        urlField = (EditText) findViewById(R.id.urlField);
        codeField = (EditText) findViewById(R.id.code);

        String url = getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).getString(Keys.PREF_URL, "");
        // strip the trailing "/api/v1/"
        url = url.substring(0, url.length() - 8);
        // A stored "host/api/v1/" becomes "host", which the save handler turns back into the same
        // base.
        urlField.setText(url);

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The clicked button arrives as v and is disabled while the request runs, so
                // repeated taps send only one request; onPostExecute re-enables it in every
                // branch.
                v.setEnabled(false);
                String baseUrl = urlField.getText().toString();
                // As at login, "host" and "host/" both give "host/api/v1/".
                String furl = (baseUrl.endsWith("/") ? baseUrl : (baseUrl + "/")) + "api/v1/";
                String code = codeField.getText().toString();
                NetworkTaskParam param = new NetworkTaskParam(furl + "token?code=" + code);
                new BaseNetworkingTask(null) {
                    @Override
                    protected void onPostExecute(Object[] result) {
                        super.onPostExecute(result);
                        v.setEnabled(true);
                        // Only a three-entry array ending in a JSONObject counts as success; the
                        // other branches are ordered the same way as in LoginActivity.
                        if (result != null &&
                                result.length == 3 && result[2] instanceof JSONObject) {
                            JSONObject json = (JSONObject) result[2];
                            try {
                                String token = json.getString("token");
                                String checkpoint = json.getString("checkpoint");
                                String event = json.getString("event");
                                long id = json.getLong("id");
                                // PREFS2 is updated, and the token and URL that TSApp reads
                                // from the default preferences. Nothing is written unless all four
                                // keys parse.
                                getSharedPreferences(Keys.PREFS_NAME, MODE_PRIVATE).edit()
                                        .putString(Keys.PREF_TOKEN, token)
                                        .putLong(Keys.PREF_ID, id)
                                        .putString(Keys.PREF_CHECKPOINT_NAME, checkpoint)
                                        .putString(Keys.PREF_EVENT_NAME, event)
                                        .putString(Keys.PREF_URL, furl)
                                        .commit();
                                // Only the token and URL go to the default preferences here, so
                                // the id, checkpoint and event stored there keep their earlier
                                // values.
                                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
                                        .putString(Keys.PREF_TOKEN, token)
                                        .putString(Keys.PREF_URL, furl)
                                        .commit();
                                // A caller that used startActivityForResult sees RESULT_OK only
                                // after a save; leaving by Back gives the default RESULT_CANCELED.
                                setResult(RESULT_OK);
                                finish();
                            } catch (JSONException ex) {
                                Toast.makeText(SettingsActivity.this,
                                        R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        } else if (result == null || (Integer) result[0] == 999) {
                            Toast.makeText(SettingsActivity.this,
                                    R.string.no_connection, Toast.LENGTH_SHORT).show();
                        } else if (result.length == 2) {
                            // For example {500, "error"} shows the error label followed by "500
                            // error".
                            String s = getString(R.string.server_returned_error) + " " + result[0];
                            s += " " + result[1];
                            Toast.makeText(SettingsActivity.this,
                                    s, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SettingsActivity.this,
                                    R.string.unknown_format, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            }
        });
    }
}
