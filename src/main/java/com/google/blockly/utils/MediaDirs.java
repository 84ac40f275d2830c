/*
 * Returns folders under the app's private files directory by fixed name, creating each one on
 * every call.
 */
package com.google.blockly.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's folders for sample programs, new recordings, photos and videos, and imported dances.
 * Each folder is created when asked for.
 */
public final class MediaDirs {
    private MediaDirs() {
    }

    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // The result is ignored: mkdirs returns false when the folder already exists, and the File
        // is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static File getSampleDir(Context context) {
        return dir(context, "mc_default_program_folder");
    }

    public static File getAudioDir(Context context) {
        return dir(context, "mc_audio");
    }

    public static File getPictureDir(Context context) {
        return dir(context, "mc_picture");
    }

    public static File getVideoDir(Context context) {
        return dir(context, "mc_video");
    }

    public static File getDanceDir(Context context) {
        return dir(context, "mc_dance");
    }
}
