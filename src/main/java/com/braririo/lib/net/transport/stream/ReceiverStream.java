/*
 * Writes incoming chunks of one transfer to a file and counts the bytes written, so the stream can
 * tell when the expected size has been reached.
 */
package com.braririo.lib.net.transport.stream;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class ReceiverStream extends TransportStream {
    private FileOutputStream outputStream;

    protected ReceiverStream(StreamBuilder builder) {
        super(builder);
        outputStream = builder.outputStream;
        Log.v("TransportReceiverStream", "Receiver stream " + sid + " created");
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        outputStream.write(buffer, offset, length);
        // Only positive lengths are counted, so a zero-length write leaves progress unchanged.
        if (length > 0) {
            bytesTransferred += length;
        }
    }

    @Override
    public boolean isDone() {
        return bytesTransferred >= size;
    }

    @Override
    public void close() {
        try {
            if (outputStream != null) {
                outputStream.close();
                // Clearing the field makes a second close call do nothing.
                outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
