/*
 * Runs file transfers over one Connection as a stop-and-wait exchange. The sender sends a
 * state_data packet with a header and one chunk, the receiver writes the chunk and replies with
 * state_ack, and each ack makes the sender read and send the next chunk until the file is done.
 * Streams for both directions share one map keyed by session id; they are created on the first
 * send or the first incoming data, and removed and closed once finished or when a write fails.
 * Every outgoing packet goes first to the listener's onSendPacket and then to connection.send2.
 */
package com.braririo.lib.net.transport.stream;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.braririo.lib.net.connection.Connection;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportStreamer {
    /**
     * Callbacks are called directly from inside the streamer's methods; onSendPacket sees each
     * packet just before it is sent, with null data for header-only packets.
     */
    public interface StreamListener {
        void onReceiverStreamCreated(Connection connection, TransportStream stream);
        void onReceiverProgress(Connection connection, TransportStream stream, long bytesTransferred, long size);
        void onReceiverStreamRemoved(Connection connection, TransportStream stream);
        void onSendPacket(String sid, JSONObject header, byte[] data);
        void onSenderProgress(Connection connection, TransportStream stream, long bytesTransferred, long size);
        void onSenderStreamRemoved(Connection connection, TransportStream stream);
    }

    private final Connection connection;
    private final StreamListener listener;
    /**
     * Senders and receivers share this map, so the casts in the lookup methods hold only while a
     * session id is used for one direction.
     */
    private final Map<String, TransportStream> streams = new ArrayMap<>();

    public TransportStreamer(Connection connection, StreamListener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    /**
     * Null ids or null streams are ignored; an existing entry under the same id is replaced
     * without being closed.
     */
    private void addStream(String uuid, TransportStream mStream) {
        if (uuid == null || mStream == null) {
            return;
        }
        Log.d("TransportStreamer", "addStream(" + uuid + ")");
        streams.put(uuid, mStream);
    }

    private TransportStream getStream(String uuid) {
        return uuid == null ? null : streams.get(uuid);
    }

    /**
     * Closes the stream and tells the listener which direction ended, based on the runtime class;
     * returns false when nothing was stored under the id.
     */
    private boolean deleteStream(String uuid) {
        boolean removed;
        TransportStream mStream = streams.remove(uuid);
        if (mStream != null) {
            mStream.close();
            if (mStream instanceof ReceiverStream) {
                listener.onReceiverStreamRemoved(connection, mStream);
            } else {
                listener.onSenderStreamRemoved(connection, mStream);
            }
            removed = true;
            Log.d("TransportStreamer", "deleteStream(" + uuid + ")");
        } else {
            removed = false;
        }
        return removed;
    }

    // Looks up an existing sender stream without creating one
    private SenderStream findSenderStream(String uuid) {
        return getSenderStream(uuid, null, null);
    }

    /**
     * Returns the stored stream if there is one, and creates a sender only when none exists and a
     * path is given, so findSenderStream never creates one. For an existing session, the path and
     * description are ignored.
     */
    private SenderStream getSenderStream(String uuid, String path, String description) {
        SenderStream mStream = (SenderStream) getStream(uuid);
        if (mStream == null && path != null) {
            try {
                File file = new File(path);
                mStream = new TransportStream.StreamBuilder()
                        .setSid(uuid)
                        .setDesc(description)
                        .setFrom(connection.getName())
                        .setTo(connection.getPeerName())
                        .setFile(file)
                        .setSrc(file.getAbsolutePath())
                        .setSize(file.length())
                        .buildSender();
                addStream(uuid, mStream);
            } catch (IOException e) {
                Log.e("TransportStreamer", "getSenderStream: failed to create sender stream", e);
                deleteStream(uuid);
                mStream = null;
            }
        }
        return mStream;
    }

    /**
     * Only the first state_data for an id creates the stream, taking the description, peers, path
     * and size from that header; later packets reuse the stream, and their header values are
     * ignored.
     */
    private ReceiverStream getReceiverStream(String uuid, String description, String from, String to, String path, long size) {
        ReceiverStream mStream = (ReceiverStream) getStream(uuid);
        if (mStream == null) {
            try {
                mStream = new TransportStream.StreamBuilder()
                        .setSid(uuid)
                        .setDesc(description)
                        .setFrom(from)
                        .setTo(to)
                        .setSrc(path)
                        .setFile(getFileDestination(connection.getContext(), path))
                        .setSize(size)
                        .buildReceiver();
                addStream(uuid, mStream);
                listener.onReceiverStreamCreated(connection, mStream);
            } catch (IOException e) {
                Log.e("TransportStreamer", "getReceiverStream: failed to get receiver stream", e);
                deleteStream(uuid);
                mStream = null;
            }
        }
        return mStream;
    }

    // Keeps only the file name of the source path and places it in the app's download folder
    private static File getFileDestination(Context context, String sourcePath) {
        // For /a/b/c.txt the index is 4 and sourcePath becomes /c.txt, which new File(destDir,
        // child) still resolves inside destDir; a path without a separator is used whole.
        int index = sourcePath.lastIndexOf(File.separator);
        if (index >= 0) {
            sourcePath = sourcePath.substring(index);
        }
        File destDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "connectionmanager");
        if (!destDir.exists()) {
            // A failed mkdirs is only logged; opening the file then throws, and getReceiverStream
            // returns null.
            if (!destDir.mkdirs()) {
                Log.e("TransportStreamer", "getDestinationFile: failed to create download directory");
            }
        }
        File dest = new File(destDir, sourcePath);
        Log.d("TransportStreamer", "getFileDestination: dest=" + dest.getAbsolutePath());
        return dest;
    }

    /**
     * A read failure is logged and treated as 0 bytes, and end of file yields -1; for both,
     * sendOverStream attaches no data, while progress is still reported.
     */
    private int updateSenderStreamStatus(SenderStream mStream, int bufferSize) {
        if (mStream == null) {
            throw new IllegalStateException("The provided stream is not available");
        }
        int available = 0;
        try {
            available = mStream.read(bufferSize);
        } catch (IOException e) {
            Log.e("TransportStreamer", "updateSenderStreamStatus", e);
        }
        listener.onSenderProgress(connection, mStream, mStream.getBytesTransferred(), mStream.getSize());
        return available;
    }

    /**
     * Returns true when there is nothing to write, so an empty chunk still gets an ordinary ack.
     */
    private boolean saveStreamData(ReceiverStream mStream, byte[] buffer, int offset, int length) {
        boolean saved = true;
        if (mStream != null && length > 0) {
            try {
                mStream.write(buffer, offset, length);
                listener.onReceiverProgress(connection, mStream, mStream.getBytesTransferred(), mStream.getSize());
            } catch (IOException e) {
                Log.e("TransportStreamer", "saveStreamData: failed to write data", e);
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Returns false only when cmd is missing or unknown. A packet carrying an error is logged and
     * counted as handled without touching any stream. Missing strings become null and a missing
     * size becomes 0.
     */
    public boolean handleFtpStreamEvent(JSONObject header, byte[] buffer, int offset, int length, int bufferSize) throws Exception {
        Log.v("TransportStreamer", "handleFtpStreamEvent: header=" + header);
        boolean handled = true;

        String cmd = header.optString("cmd", null);
        String description = header.optString("desc", null);
        String sender = header.optString("from", null);
        String receiver = header.optString("to", null);
        String uuid = header.optString("sid", null);
        String src = header.optString("src", null);
        String error = header.optString("error", null);
        long size = header.optLong("size", 0);

        if (cmd == null) {
            Log.w("TransportStreamer", "handleFtpStreamEvent: not a ftp packet");
            handled = false;
        } else if (error != null) {
            Log.e("TransportStreamer", "handleFtpStreamEvent: error occurred: " + error);
        } else {
            switch (cmd) {
                case "state_data":
                    ReceiverStream receiverStream = getReceiverStream(uuid, description, sender, receiver, src, size);
                    if (receiverStream == null) {
                        // With no stream to read ids from, the error ack is built from the
                        // incoming header with from and to swapped, then sent by the same two
                        // calls sendOverStream makes.
                        JSONObject stateAck = new JSONObject();
                        stateAck.put("cmd", "state_ack");
                        stateAck.put("sid", uuid);
                        stateAck.put("from", receiver);
                        stateAck.put("to", sender);
                        stateAck.put("error", "session not found");
                        listener.onSendPacket(uuid, stateAck, null);
                        connection.send2(stateAck, null);
                    } else if (!saveStreamData(receiverStream, buffer, offset, length)) {
                        sendAck(receiverStream, "failed to write data");
                        deleteStream(receiverStream.getSid());
                    } else {
                        // The ack is what prompts the sender's next chunk, so it goes out before a
                        // finished stream is removed; a size of 0 makes isDone true at once.
                        sendAck(receiverStream, null);

                        if (receiverStream.isDone() && !sender.equals(receiver)) {
                            deleteStream(receiverStream.getSid());
                        }
                    }
                    break;
                case "state_ack":
                    SenderStream senderStream = findSenderStream(uuid);
                    if (senderStream == null) {
                        Log.d("TransportStreamer", "handleFtpStreamEvent (SEND_FTP_ACK): no stream, ignore ack");
                    } else if (senderStream.isDone()) {
                        deleteStream(senderStream.getSid());
                        Log.d("TransportStreamer", "handleFtpStreamEvent (SEND_FTP_ACK): sending end");
                    } else {
                        // For a 10,000-byte file and a bufferSize of 4096, send reads 4096 bytes,
                        // the next two acks read 4096 and 1808, and the third ack finds the stream
                        // done.
                        int available = updateSenderStreamStatus(senderStream, bufferSize);
                        sendDataOverStream(senderStream, senderStream.getBuffer(), 0, available);
                    }
                    break;
                default:
                    handled = false;
            }
        }
        return handled;
    }

    /**
     * Opens the sender stream if needed, reads one chunk and sends it with the full header; later
     * chunks are driven by acks. Throws when the file cannot be opened.
     */
    public void send(String uuid, String src, String description, int bufferSize) {
        SenderStream mStream = getSenderStream(uuid, src, description);
        if (mStream == null) {
            throw new IllegalStateException("send: no stream available");
        }
        int available = updateSenderStreamStatus(mStream, bufferSize);
        try {
            // Because the read above has already counted its bytes, a file no larger than one
            // chunk is done at this point and its header carries last=1.
            JSONObject stateData = buildStateData(mStream);
            sendOverStream(mStream, stateData, mStream.getBuffer(), 0, available);
        } catch (JSONException e) {
            Log.e("TransportStreamer", "send: failed to setup sendInfo", e);
        } catch (Exception e) {
            Log.e("TransportStreamer", "send: failed to send", e);
        }
    }

    /**
     * Later chunks carry only cmd, sid, from and to; the receiver already has the description,
     * path and size from the first packet.
     */
    private void sendDataOverStream(SenderStream mStream, byte[] buf, int off, int len) throws Exception {
        try {
            JSONObject stateData = new JSONObject();
            stateData.put("cmd", "state_data");
            stateData.put("sid", mStream.getSid());
            stateData.put("from", mStream.getFrom());
            stateData.put("to", mStream.getTo());
            sendOverStream(mStream, stateData, buf, off, len);
        } catch (JSONException e) {
            Log.e("TransportStreamer", "sendDataOverStream", e);
        }
    }

    private void sendAck(TransportStream mStream, String error) throws Exception {
        try {
            JSONObject stateAck = new JSONObject();
            stateAck.put("cmd", "state_ack");
            stateAck.put("sid", mStream.getSid());
            // From and to are swapped relative to the stream so that the ack goes back to the peer
            // that sent the data.
            stateAck.put("from", mStream.getTo());
            stateAck.put("to", mStream.getFrom());
            if (error != null) {
                stateAck.put("error", error);
            }
            sendMessage(mStream, stateAck);
        } catch (JSONException e) {
            Log.e("TransportStreamer", "sendAck", e);
        }
    }

    private void sendMessage(TransportStream mStream, JSONObject message) throws Exception {
        sendOverStream(mStream, message, null, 0, 0);
    }

    private void sendOverStream(TransportStream mStream, JSONObject header, byte[] buffer, int offset, int length) throws Exception {
        Log.v("TransportStreamer", "sendOverStream: " + header);
        byte[] buf = null;
        // Copies only the slice from offset of length bytes, so the receivers get an array exactly
        // the size of the chunk; with no buffer or a non-positive length, they get null.
        if (buffer != null && length > 0) {
            buf = new byte[length];
            System.arraycopy(buffer, offset, buf, 0, length);
        }
        listener.onSendPacket(mStream.getSid(), header, buf);
        connection.send2(header, buf);
    }

    /**
     * Returns null if a put fails; the size sent is the one recorded when the stream was built.
     */
    public static JSONObject buildStateData(TransportStream mStream) {
        JSONObject stateData = null;
        try {
            stateData = new JSONObject();
            stateData.put("cmd", "state_data");
            stateData.put("sid", mStream.getSid());
            stateData.put("desc", mStream.getDesc());
            stateData.put("from", mStream.getFrom());
            stateData.put("to", mStream.getTo());
            stateData.put("src", mStream.getSrc());
            stateData.put("size", mStream.getSize());
            if (mStream.isDone()) {
                stateData.put("last", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            stateData = null;
        }
        return stateData;
    }
}
