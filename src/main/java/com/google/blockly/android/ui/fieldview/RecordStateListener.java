/*
 * Callback contract with paired start and stop notifications for recording, playing and
 * transferring. Only transferring carries a progress value.
 */
package com.google.blockly.android.ui.fieldview;

/**
 * Told by a record, picture or video field when recording, playing and transferring start and
 * stop. Calls may arrive off the UI thread.
 */
public interface RecordStateListener {

    void notRecording();

    void recording();

    void notPlaying();

    void playing();

    void notTransferring();

    void transferring(float progressPercent);
}
