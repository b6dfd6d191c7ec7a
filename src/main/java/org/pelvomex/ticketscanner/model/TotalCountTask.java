/*
 * Handles the reply to the total-count request that Model sends from GetTicketsInfo once all
 * tickets are stored. When the server reports more tickets than the stored expected total, the
 * total is raised in preferences and a first-page download starts through Model.downloadChunk. The
 * count is then reported to clients; a failure shows a toast and reports {false}.
 */
package org.pelvomex.ticketscanner.model;

import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.R;
import org.pelvomex.ticketscanner.networking.BaseNetworkingTask;

class TotalCountTask extends BaseNetworkingTask {
    final Model model;
    final SharedPreferences preferences;

    TotalCountTask(Model model, SSLSocketFactory ssl, SharedPreferences preferences) {
        super(ssl);
        this.model = model;
        this.preferences = preferences;
    }

    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        if (model.uiThreadHanlder == null) return; // the service was destroyed meanwhile
        if (result != null && result.length == 3 && result[2] instanceof JSONArray) {
            Map<String, List<String>> headers = (Map<String, List<String>>) result[1];
            int totalCount = Integer.parseInt(headers.get("X-Total-Count").get(0));
            int ticketsPagesCount = preferences.getInt(Keys.PREF_TICKETS_COUNT, 0);
            // With 1000 stored as expected and a header of 1200, the preference becomes 1200 and a
            // download starts; a header of 1000 changes nothing.
            if (ticketsPagesCount < totalCount) {
                preferences.edit().putInt(Keys.PREF_TICKETS_COUNT, totalCount).commit();
                model.downloadChunk(true);
            }

            // The count read before the update fills all three count slots, with downloading and
            // save-pending both false.
            model.sendBroadcastToUI(Keys.TicketsInfoUpdate, new Object[]{
                    true,
                    ticketsPagesCount,
                    ticketsPagesCount,
                    ticketsPagesCount,
                    false,
                    false});
        } else {
            if (result == null) {
                Toast.makeText(model, R.string.no_connection, Toast.LENGTH_SHORT).show();
            } else if (result.length == 2) {
                Toast.makeText(model, model.getString(R.string.server_returned_error) + " " + result[0] + " " + result[1], Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(model, R.string.unknown_format, Toast.LENGTH_SHORT).show();
            }

            model.sendBroadcastToUI(Keys.TicketsInfoUpdate, new Object[]{false});

        }
    }
}
