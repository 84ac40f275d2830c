/*
 * Photo variant of the shared media field. It names the picture type, points each option's new
 * capture at temp_picture<index>.jpg in the picture folder, and asks the camera app to write a new
 * photo there. The preview, update and playing calls pass straight through to FieldMCMedia, which
 * sends the temporary file to the robot. capture is shared with the video field, so both launch
 * the camera the same way.
 */
package com.google.blockly.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.blockly.utils.BlockLoadingException;
import com.google.blockly.utils.MediaDirs;

import org.json.JSONObject;

import java.io.File;

/**
 * Field choosing one of the project's photos and how many seconds the robot shows it; takes a new
 * photo with the camera app (its result arrives in the editor's onActivityResult, request 1).
 */
public final class FieldMCCameraPicture extends FieldMCMedia {
    private static final String TAG = FieldMCCameraPicture.class.getSimpleName();

    private FieldMCCameraPicture(String name, JSONObject json) throws BlockLoadingException {
        super(name, 32, json);
    }

    public static FieldMCCameraPicture fromJson(JSONObject json) throws BlockLoadingException {
        return new FieldMCCameraPicture(json.optString("name"), json);
    }

    @Override
    String getMediaType() {
        return "picture";
    }

    @Override
    File getTempFile() {
        // Selected index 2 gives temp_picture2.jpg; each option has its own temporary file.
        return new File(MediaDirs.getPictureDir(mContext), "temp_picture" + getSelectedIndex() + ".jpg");
    }

    public boolean isTempRecordedPictureExist() {
        return getTempFile().exists();
    }

    public void prepTakePicture() {
        // Request code 1 lets the editor's result handler tell a photo from a video, which uses 2.
        capture(mContext, MediaStore.ACTION_IMAGE_CAPTURE, getTempFile(), 1);
    }

    static void capture(android.content.Context context, String action, File output, int requestCode) {
        // EXTRA_OUTPUT tells the camera app to write the capture to this file URI.
        Intent intent = new Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        // The context must be an Activity or the cast throws ClassCastException; the result comes
        // back to that activity.
        try {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Without a camera app the request is only logged; no file is created and nothing is
            // reported to the caller.
            Log.e(TAG, "No camera app: " + e);
        }
    }

    public void startPlayingPicture(String fileName, boolean temp) {
        startPlaying(fileName, temp);
    }

    public void prepPreviewPicture() {
        preview();
    }

    public void prepUpdatePicture() {
        update();
    }
}
