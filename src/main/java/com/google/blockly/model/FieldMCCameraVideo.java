/*
 * Video variant of the shared media field. It names the video type, keeps each option's new
 * recording in temp_video<index> in the video folder, and launches the camera app through the
 * picture field's capture helper. Playing, stopping, preview and update all pass through to
 * FieldMCMedia.
 */
package com.google.blockly.model;

import android.provider.MediaStore;

import com.google.blockly.utils.BlockLoadingException;
import com.google.blockly.utils.MediaDirs;

import org.json.JSONObject;

import java.io.File;

/**
 * Field choosing one of the project's videos; records a new one with the camera app (its result
 * arrives in the editor's onActivityResult, request 2).
 */
public final class FieldMCCameraVideo extends FieldMCMedia {

    private FieldMCCameraVideo(String name, JSONObject json) throws BlockLoadingException {
        super(name, 33, json);
    }

    public static FieldMCCameraVideo fromJson(JSONObject json) throws BlockLoadingException {
        return new FieldMCCameraVideo(json.optString("name"), json);
    }

    @Override
    String getMediaType() {
        return "video";
    }

    @Override
    File getTempFile() {
        // No extension is added, so index 1 gives plain temp_video1.
        return new File(MediaDirs.getVideoDir(mContext), "temp_video" + getSelectedIndex());
    }

    public boolean isTempRecordedVideoExist() {
        return getTempFile().exists();
    }

    public void prepRecordVideo() {
        // Request code 2 separates this result from the photo capture's 1.
        FieldMCCameraPicture.capture(mContext, MediaStore.ACTION_VIDEO_CAPTURE, getTempFile(), 2);
    }

    public void startPlayingVideo(String fileName, boolean temp) {
        startPlaying(fileName, temp);
    }

    public void stopPlayingVideo() {
        // Sends nothing unless setPlaying(true) was called.
        stopPlaying();
    }

    public void prepPreviewVideo() {
        preview();
    }

    public void prepUpdateVideo() {
        update();
    }
}
