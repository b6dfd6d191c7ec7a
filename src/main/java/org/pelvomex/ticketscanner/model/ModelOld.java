/*
 * An Android service that cannot be bound, since onBind returns null for every intent.
 */
package org.pelvomex.ticketscanner.model;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class ModelOld extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
