/*
 * Runs the record, preview and update cycle shared by the media fields, working through the editor
 * activity and two kinds of shared preferences. setContext must come first: it stores the activity
 * and registers for changes to the playing flag, which are forwarded to the RecordStateListener.
 * preview and update both go through transferTemp, which sends the option's temporary file to the
 * robot. On success it either plays that file or stores it as the option's file and clears the
 * updatable flag. The per-type preferences hold that flag, so isUpdatable, markRecorded and a
 * finished update all meet there. stopTransferring cancels by making later transfer callbacks
 * return early.
 */
package com.google.blockly.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.ui.fieldview.RecordStateListener;
import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

import java.io.File;

/**
 * Shared part of the record, picture and video fields. Each option is a file of the project
 * ({@code record1.m4a}, {@code picture2.jpg}, ...); a new recording or capture for option n goes
 * to a temporary file ({@code temp_audio<n-1>.m4a}, ...) in the media folder. A preview sends the
 * temporary file to the robot and plays it there; an update sends it and stores it under the
 * option's file name in the project. Whether the robot is playing comes from the
 * {@code mc_block_preview_is_playing} preference the editor keeps.
 */
public abstract class FieldMCMedia extends FieldMCOptionList
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = FieldMCMedia.class.getSimpleName();
    /**
     * Used both as the preferences file name and as the key inside it.
     */
    private static final String PREF_PLAYING = "mc_block_preview_is_playing";
    /**
     * Kept in a preferences file named by the media type, so every field of one type shares these
     * two flags, whichever option was recorded.
     */
    private static final String PREF_UPDATABLE = "mc_block_type_file_updatable";
    private static final String PREF_TRANSFERRED = "mc_block_type_file_transferred";

    /**
     * Set by setContext; getActivity casts it, so it must be the editor activity before any
     * playing or transfer call.
     */
    protected Context mContext;
    protected RecordStateListener mListener;
    /**
     * Changed only through setPlaying; stopPlaying and preview rely on it to know whether the
     * robot is playing.
     */
    private boolean mPlaying;
    private boolean mTempAction;
    /**
     * Cleared by success, failure or stopTransferring; the transfer callbacks check it so a
     * cancelled transfer stays silent.
     */
    private boolean mTransferring;
    private SharedPreferences mPlayingPrefs;

    FieldMCMedia(String name, int type, JSONObject json) throws BlockLoadingException {
        super(name, type, json);
    }

    /** "audio", "picture" or "video": the type the editor and the robot use for the files. */
    abstract String getMediaType();

    abstract File getTempFile();

    public void setContext(Context context) {
        mContext = context;
        // Registers only once; a later setContext replaces the context but keeps the first
        // preferences object.
        if (mPlayingPrefs == null) {
            // Mode 0 is Context.MODE_PRIVATE.
            mPlayingPrefs = context.getSharedPreferences(PREF_PLAYING, 0);
            mPlayingPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /** Tells the listener when the robot starts or stops playing a preview. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Other keys are ignored, and so is everything when no listener is set.
        if (PREF_PLAYING.equals(key) && mListener != null) {
            if (prefs.getBoolean(PREF_PLAYING, false)) {
                mListener.playing();
            } else {
                mListener.notPlaying();
            }
        }
    }

    public void unregisterOnSharedPreferenceChangeListenerIsPlaying() {
        if (mPlayingPrefs != null) {
            mPlayingPrefs.unregisterOnSharedPreferenceChangeListener(this);
            // Cleared so that a later setContext registers again.
            mPlayingPrefs = null;
        }
    }

    public void setRecordStateListener(RecordStateListener listener) {
        mListener = listener;
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
    }

    public boolean isTempAction() {
        return mTempAction;
    }

    private SharedPreferences getFilePrefs() {
        return mContext.getSharedPreferences(getMediaType(), 0);
    }

    /**
     * True while a new recording or capture exists that was not yet sent as the option's file.
     */
    public boolean isUpdatable() {
        // Both the flag and the file must be present, so deleting the temporary file makes this
        // false even while the flag is set.
        return getFilePrefs().getBoolean(PREF_UPDATABLE, false) && getTempFile().exists();
    }

    void markRecorded() {
        // A new recording makes the field updatable and marks it as not yet transferred.
        getFilePrefs().edit().putBoolean(PREF_UPDATABLE, true)
                .putBoolean(PREF_TRANSFERRED, false).apply();
    }

    AbstractBlocklyActivity getActivity() {
        return (AbstractBlocklyActivity) mContext;
    }

    /** Plays one of the project's files, or a temporary one, on the robot. */
    void startPlaying(String fileName, boolean temp) {
        getActivity().sendStartPlayingAudioCommand(getTempFile().getAbsolutePath(), fileName,
                getMediaType(), temp);
    }

    void stopPlaying() {
        // Without setPlaying(true) nothing is sent.
        if (mPlaying) {
            getActivity().sendStopPlayingAudioCommand(getTempFile().getAbsolutePath(),
                    getSelectedValue(), getMediaType());
        }
    }

    /** Sends the temporary file to the robot and plays it there; stops it while it plays. */
    void preview() {
        // Acts as a toggle: while playing it stops; otherwise it sends the temporary file if one
        // exists, and does nothing when there is none.
        if (mPlaying) {
            stopPlaying();
        } else if (getTempFile().exists()) {
            transferTemp(true);
        }
    }

    /** Sends the temporary file to the robot and stores it as the option's file. */
    void update() {
        // Nothing happens unless a recording is waiting to be sent.
        if (isUpdatable()) transferTemp(false);
    }

    public void stopTransferring() {
        // A transfer already under way still runs, but its later success and progress callbacks
        // return early.
        mTransferring = false;
        if (mListener != null) mListener.notTransferring();
    }

    private void transferTemp(final boolean temp) {
        final AbstractBlocklyActivity activity = getActivity();
        final File tempFile = getTempFile();
        // Read now, so the file stored on success is the option that was selected when the
        // transfer began.
        final String blockFileName = getSelectedValue();
        mTempAction = temp;
        mTransferring = true;
        activity.transferFile(tempFile.getAbsolutePath(), tempFile.getName(), getMediaType(),
                new AbstractBlocklyActivity.TransferCallback() {
                    @Override
                    public void onSuccess() {
                        // Ignores a success that arrives after stopTransferring.
                        if (!mTransferring) return;
                        mTransferring = false;
                        if (temp) {
                            activity.sendStartPlayingAudioCommand(tempFile.getAbsolutePath(),
                                    tempFile.getName(), getMediaType(), true);
                        } else {
                            // Stores the temporary file under the option's name in the project,
                            // then flips the flags so isUpdatable turns false.
                            activity.updateFile(tempFile.getAbsolutePath(), tempFile.getName(),
                                    blockFileName, getMediaType());
                            getFilePrefs().edit().putBoolean(PREF_UPDATABLE, false)
                                    .putBoolean(PREF_TRANSFERRED, true).apply();
                        }
                        if (mListener != null) mListener.notTransferring();
                    }

                    @Override
                    public void onProgress(double percent) {
                        if (mTransferring && mListener != null) {
                            mListener.transferring((float) percent);
                        }
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        Log.e(TAG, "transfer failed: " + throwable);
                        // The flags stay as they were, so isUpdatable remains true and update can
                        // be tried again.
                        mTransferring = false;
                        if (mListener != null) mListener.notTransferring();
                    }
                });
    }
}
