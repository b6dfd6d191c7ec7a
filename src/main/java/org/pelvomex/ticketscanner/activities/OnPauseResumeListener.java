/*
 * Callback pair an implementer supplies to react to pause and resume.
 */
package org.pelvomex.ticketscanner.activities;

public interface OnPauseResumeListener {
    void onPause();
    void onResume();
}
