/*
 * Holds one process-wide provider in a static field: the app registers its implementation, and the
 * dance-project field reaches the robot only through get(). Requests are asynchronous, and their
 * answers arrive through the returned LiveData.
 */
package com.google.blockly;

import android.arch.lifecycle.LiveData;

import com.google.blockly.model.FieldMCDanceEditorProject;

import java.io.File;
import java.util.List;

/**
 * Source of the connected robot's dances for the dance-project field. The app registers one at
 * start.
 */
public abstract class DanceProvider {
    /**
     * Null until register is called; a later register replaces the earlier provider.
     */
    private static DanceProvider sProvider;

    public static void register(DanceProvider provider) {
        sProvider = provider;
    }

    public static DanceProvider get() {
        // Returns null before register, so a caller must handle that case.
        return sProvider;
    }

    public abstract boolean isConnected();

    /** Asks the robot for its dance list; it arrives in {@link #getDanceList()}. */
    public abstract void requestDanceList();

    public abstract LiveData<List<FieldMCDanceEditorProject.DanceInfo>> getDanceList();

    public abstract String getRobotName();

    /**
     * Asks the robot for the dance's zip file.
     *
     * @return the file once it arrived, or null when no robot is connected.
     */
    public abstract LiveData<File> getDanceFile(FieldMCDanceEditorProject.DanceInfo danceInfo);
}
