/*
 * Holds the shared state of one file transfer session: its ids and peer names, the file, the
 * expected size, the running byte count, the latest data chunk and a start time. The nested
 * builder collects these values, then opens the file for reading or writing and passes itself to a
 * subclass constructor, which copies the fields across. Subclasses decide when the transfer is
 * complete and own the open file stream.
 */
package com.braririo.lib.net.transport.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public abstract class TransportStream {
    public static class StreamBuilder {
        String sid;
        String desc;
        String from;
        String to;
        String src;

        File file;
        long size;
        long bytesTransferred;

        FileInputStream inputStream;
        FileOutputStream outputStream;
        byte[] buffer;
        long startTime;

        public StreamBuilder setSid(String sid) {
            this.sid = sid;
            return this;
        }

        public StreamBuilder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public StreamBuilder setFrom(String from) {
            this.from = from;
            return this;
        }

        public StreamBuilder setTo(String to) {
            this.to = to;
            return this;
        }

        public StreamBuilder setFile(File file) {
            this.file = file;
            return this;
        }

        public StreamBuilder setSize(long size) {
            this.size = size;
            return this;
        }

        public StreamBuilder setSrc(String src) {
            this.src = src;
            return this;
        }

        /**
         * Size and start time set here override any value given to setSize, so a sender always
         * reports the file length as it was at build time. A missing file makes the
         * FileInputStream constructor throw FileNotFoundException.
         */
        public SenderStream buildSender() throws FileNotFoundException {
            inputStream = new FileInputStream(file);
            size = file == null ? 0 : file.length();
            startTime = System.currentTimeMillis();
            return new SenderStream(this);
        }

        /**
         * Creates or truncates the target file; size stays at whatever setSize gave, and the start
         * time stays zero.
         */
        public ReceiverStream buildReceiver() throws FileNotFoundException {
            outputStream = new FileOutputStream(file);
            return new ReceiverStream(this);
        }
    }

    protected String sid;
    protected String desc;
    protected String from;
    protected String to;
    protected String src;
    protected File file;
    protected long size;
    protected long bytesTransferred;

    protected long startTime;
    protected byte[] buffer;

    protected TransportStream(StreamBuilder builder) {
        this.sid = builder.sid;
        this.desc = builder.desc;
        this.from = builder.from;
        this.to = builder.to;
        this.src = builder.src;
        this.file = builder.file;
        this.size = builder.size;
        // No builder setter touches bytesTransferred or buffer, so every new stream starts with
        // zero progress and a null buffer.
        this.bytesTransferred = builder.bytesTransferred;
        this.buffer = builder.buffer;
        this.startTime = builder.startTime;
    }

    public String getSid() {
        return sid;
    }

    public String getDesc() {
        return desc;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSrc() {
        return src;
    }

    public File getFile() {
        return file;
    }

    public long getSize() {
        return size;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public abstract boolean isDone();

    public abstract void close();
}
