/*
 * Callback for receiving an integer message code with an untyped payload.
 */
package org.pelvomex.ticketscanner.activities;

public interface OnMessageListener {
    void onMessage(int msg, Object data);
}
