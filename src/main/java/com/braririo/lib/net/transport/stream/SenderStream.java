/*
 * Reads a source file in chunks for sending and keeps the latest chunk in the inherited buffer
 * field. It counts the bytes read so that completion can be judged against the file size.
 */
package com.braririo.lib.net.transport.stream;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class SenderStream extends TransportStream {

    private FileInputStream inputStream;

    protected SenderStream(StreamBuilder builder) {
        super(builder);
        inputStream = builder.inputStream;
        Log.v("TransportSenderStream", "Sender stream " + sid + " created");
    }

    public int read(int bufferSize) throws IOException {
        // A new array on each call leaves buffers handed out earlier untouched.
        buffer = new byte[bufferSize];
        int available = inputStream.read(buffer);
        // At end of file read returns -1, which goes back to the caller but is not added to the
        // count.
        if (available > 0) {
            bytesTransferred += available;
        }
        return available;
    }

    @Override
    public boolean isDone() {
        return bytesTransferred >= size;
    }

    @Override
    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
