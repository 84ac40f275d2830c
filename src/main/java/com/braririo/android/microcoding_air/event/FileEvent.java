/*
 * Immutable record of one file transfer step: the Message2 it belongs to, a START, PROGRESS or
 * DONE status, the resulting path and a progress value. The factories set status and defaults, so
 * START begins at 0 and DONE reports 100 with the path.
 */
package com.braririo.android.microcoding_air.event;

import com.braririo.lib.net.Message2;

public class FileEvent {

    public enum Status {
        START, PROGRESS, DONE
    }

    private final Message2 message;
    private final Status status;
    private final String filePath;
    /**
     * Stored as given; the factories use 0 for start and 100 for done, and progress(p) does no
     * range check.
     */
    private final double progress;

    public static FileEvent start(Message2 message) {
        return new FileEvent(message, Status.START, null, 0);
    }

    public static FileEvent progress(Message2 message, double p) {
        return new FileEvent(message, Status.PROGRESS, null, p);
    }

    public static FileEvent done(Message2 message, String filePath) {
        // 100f widens to the double 100.0.
        return new FileEvent(message, Status.DONE, filePath, 100f);
    }

    public FileEvent(Message2 message, Status status, String filePath, double progress) {
        this.message = message;
        this.status = status;
        this.filePath = filePath;
        this.progress = progress;
    }

    public Message2 getMessage() {
        return message;
    }

    public Status getStatus() {
        return status;
    }

    public String getFilePath() {
        return filePath;
    }

    public double getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "FileEvent{" +
                "message=" + message +
                ", status=" + status +
                ", filePath='" + filePath + '\'' +
                ", progress=" + progress +
                '}';
    }
}
