/*
 * FileEvent subtype for the remote program manager, built either as a copy of a FileEvent or from
 * a bare message treated as done.
 */
package com.braririo.android.microcoding_air.event;

import com.braririo.lib.net.Message2;

public class RemoteProgramEvent extends FileEvent {
    public RemoteProgramEvent(FileEvent message) {
        super(message.getMessage(), message.getStatus(), message.getFilePath(), message.getProgress());
    }

    public RemoteProgramEvent(Message2 message) {
        super(message, Status.DONE, null, 100d);
    }
}
