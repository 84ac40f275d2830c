/*
 * Records microphone audio with MediaRecorder into a temporary file for each option, and passes
 * playback, preview and update to the inherited startPlaying, stopPlaying, preview and update.
 * prepRecordAudio toggles: called while a recording is running, it stops it. mRecorder is non-null
 * only between a successful start and the next stop. stopRecordingAudio clears it before anything
 * else, so a second stop returns at once, whether it comes from the user or from the max-duration
 * callback.
 */
package com.google.blockly.model;

import android.media.MediaRecorder;
import android.util.Log;

import com.google.blockly.utils.BlockLoadingException;
import com.google.blockly.utils.MediaDirs;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Field choosing one of the project's recordings; records a new one with the microphone.
 */
public final class FieldMCRecordAudio extends FieldMCMedia {
    private static final String TAG = FieldMCRecordAudio.class.getSimpleName();
    /** Matches the record dialog's 5 s progress bar. */
    private static final int MAX_RECORD_MS = 5000;

    private MediaRecorder mRecorder;
    /**
     * Set only from outside; while true, the next prepRecordAudio stops instead of starting.
     */
    private boolean mRecording;

    private FieldMCRecordAudio(String name, JSONObject json) throws BlockLoadingException {
        super(name, 31, json);
    }

    public static FieldMCRecordAudio fromJson(JSONObject json) throws BlockLoadingException {
        return new FieldMCRecordAudio(json.optString("name"), json);
    }

    @Override
    String getMediaType() {
        return "audio";
    }

    @Override
    File getTempFile() {
        // The name carries the selected index, e.g. index 2 gives temp_audio2.m4a in the audio
        // folder, so each option has its own temporary file.
        return new File(MediaDirs.getAudioDir(mContext), "temp_audio" + getSelectedIndex() + ".m4a");
    }

    public boolean isTempRecordedAudioExist() {
        return getTempFile().exists();
    }

    public void setRecording(boolean recording) {
        mRecording = recording;
    }

    /** Starts a recording into the temporary file, or stops the one running. */
    public void prepRecordAudio() {
        if (mRecording || mRecorder != null) {
            stopRecordingAudio();
            return;
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder and output file before
            // prepare, then start. Out of order it throws IllegalStateException, which the catch
            // below handles.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(getTempFile().getAbsolutePath());
            recorder.setMaxDuration(MAX_RECORD_MS);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecordingAudio();
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not record: " + e);
            recorder.release();
            if (mListener != null) mListener.notRecording();
            return;
        }
        // Assigned only after start succeeded, so a stop never reaches an unstarted recorder.
        mRecorder = recorder;
        if (mListener != null) mListener.recording();
    }

    public void stopRecordingAudio() {
        MediaRecorder recorder = mRecorder;
        if (recorder == null) return;
        // Cleared first so a repeated or concurrent stop call returns at the null check.
        mRecorder = null;
        try {
            // stop throws RuntimeException when no valid audio was captured, e.g. when stopped
            // right after starting; markRecorded is then skipped.
            recorder.stop();
            markRecorded();
        } catch (RuntimeException e) {
            Log.e(TAG, "Recording failed: " + e);
        }
        // Runs on success and on failure, so the recorder is always freed.
        recorder.release();
        if (mListener != null) mListener.notRecording();
    }

    public void startPlayingAudio(String fileName, boolean temp) {
        startPlaying(fileName, temp);
    }

    public void stopPlayingAudio() {
        stopPlaying();
    }

    public void prepPreviewAudio() {
        preview();
    }

    public void prepUpdateAudio() {
        update();
    }
}
