package com.braririo.lib.net.connection;

import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.protocol.Protocol;
import com.braririo.lib.net.protocol.ProtocolFactory;
import com.braririo.lib.net.transport.stream.TransportStream;
import com.braririo.lib.net.transport.stream.TransportStreamer;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to define the connection between two real devices
 */
public abstract class Connection extends com.braririo.lib.net.Connection {

    protected WeakReference<android.content.Context> contextRef;

    protected ConnectionComponent.ConnectionListener listener;

    /**
     * Starts with protocol 1. It is replaced by whatever the peer negotiates in handleAck or
     * receive.
     */
    private Protocol protocol = ProtocolFactory.createProtocol(1);

    protected TransportStreamer channel;

    /**
     * Bridges transport stream events to the connection listener. The stream description is passed
     * as the tag, or as the filename on receive start and progress.
     */
    private TransportStreamer.StreamListener eventListener = new TransportStreamer.StreamListener() {

        @Override
        public void onSenderStreamRemoved(Connection con, TransportStream ftp) {
            android.util.Log.v("UnderlyingConnection", "onSendFinish");
            // Completion is reported with the literal value 100.
            listener.onSendProgress(con, ftp.getFile().getAbsolutePath(), ftp.getDesc(), 100);
        }

        @Override
        public void onReceiverStreamCreated(Connection conn, TransportStream ftp) {

            android.util.Log.v("UnderlyingConnection", "onReceiveStart");
            listener.onReceiveStart(conn, ftp.getDesc());
        }

        @Override
        public void onReceiverProgress(Connection conn, TransportStream ftp, long current, long total) {

            android.util.Log.v("UnderlyingConnection", "onReceiveProgress");
            // This is a fraction, not a percent: 512 of 2048 bytes gives 0.25. A total of 0 gives
            // NaN or infinity.
            listener.onReceiveProgress(conn, ftp.getDesc(), ((double)current)/((double)total));
        }

        @Override
        public void onReceiverStreamRemoved(Connection conn, TransportStream ftp) {

            android.util.Log.v("UnderlyingConnection", "onReceiveFinish");
            listener.onReceiveFinish(conn, ftp.getFile().getAbsolutePath(), ftp.getDesc());
        }

        // Only logged. Outgoing packets are not forwarded to the listener.
        @Override
        public void onSendPacket(String connectionId, JSONObject msg, byte[] data) {

            android.util.Log.v("UnderlyingConnection", "onSendMessage");
        }

        @Override
        public void onSenderProgress(Connection conn, TransportStream ftp, long current, long total) {

            android.util.Log.v("UnderlyingConnection", "onSendProgress");
            listener.onSendProgress(conn, ftp.getFile().getAbsolutePath(), ftp.getDesc(), ((double)current)/((double)total));
        }
    };

    public android.content.Context getContext(){
        return contextRef.get();
    }

    /**
     * The abstract function to write bytes through the real connection to the remote device
     * @param data  target data
     * @throws Exception
     */
    protected abstract void writeBytes(byte[] data) throws Exception;

    /**
     * The abstract function to close the real connection with the remote device
     * @param reason    reason to close
     */
    protected abstract void doClose(int reason);

    /**
     * The abstract function to write a string through the real connection to the remote device
     * @param msg   target message
     * @throws Exception
     */
    protected abstract void writeText(String msg) throws Exception;

    /**
     * The function to check if the real connection is online
     * @return  true if it's online
     */
    protected abstract boolean isAvailable();

    /**
     * The constructor of this object
     * @param type      network type of this connection
     * @param context   context of this connection
     * @param id        id of this connection
     * @param local     local device
     * @param remote    remote device
     * @param l         listener of the connection events
     */
    protected Connection(NetworkType type, android.content.Context context, String id, com.braririo.lib.net.ConnectableDevice local, com.braririo.lib.net.ConnectableDevice remote, ConnectionComponent.ConnectionListener l){
        super(id, type, local, remote);

        this.contextRef = new WeakReference<>(context);
        // eventListener is already set here, because field initializers run after super() and
        // before this line.
        this.channel = new TransportStreamer(this, eventListener);
        this.listener = l;
    }

    /**
     * The entry function to close the connection
     * @param reason    reason to close
     */
    public synchronized void close2(int reason){

        // Synchronized so concurrent closes do not interleave. The subclass tears down the link
        // before the listener is told.
        android.util.Log.v("UnderlyingConnection", "close: flag="+reason);
        doClose(reason);

        if(listener != null){
            try {
                // Closing is reported through onClose with this connection's id and type. A
                // listener failure is logged, so close still completes.
                listener.onClose(getId(), getType());
            } catch (Exception e) {
                android.util.Log.e("UnderlyingConnection", "close: unexpected error occurred", e);
            }
        }
    }

    /**
     * The function to send a string message through the real connection
     * @param msg   target message
     */
    public void sendMessage(String msg){

        // When the link is down the message is dropped with a log. Write failures are also
        // swallowed, so callers never see an error.
        if(!isAvailable()){
            android.util.Log.e("UnderlyingConnection", "send(msg): connection resources not available");
            return;
        }

        try {
            writeText(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The function to send a json header with binary data through the real connection
     * @param header    target json object
     * @param data      target byte[]
     */
    public void send2(JSONObject header, byte[] data){

        // register protocol to the header object
        ProtocolFactory.writeNegotiation(header, protocol);

        // With no data, the header and its negotiation fields are sent as plain text through
        // sendMessage.
        if(data == null) {
            sendMessage(header.toString());
        }else if(header == null || !isAvailable()){
            android.util.Log.e("UnderlyingConnection", "send(msg, data): output stream or header is null");
            return;
        }else {
            android.util.Log.v("UnderlyingConnection", "send: protocol="+protocol.getId());

            // Header and data are packed into one frame with the currently negotiated protocol.
            byte[] packet = protocol.encode(header, data);

            android.util.Log.v("UnderlyingConnection", "send(msg, data): send with data ("+packet.length+" bytes)");

            try {
                writeBytes(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendFile(String target, String packageID, String tag){
        // The chunk size is bounded by the current protocol's maximum length.
        channel.send(target, packageID, tag, protocol.getMaxLength());
    }

    /**
     * Any text containing "state_ack" counts as negotiation: the protocol is replaced from its
     * JSON, and the ack goes to the channel with no payload. It returns true even if parsing
     * fails, so such text never reaches the listener.
     */
    protected boolean handleAck(String content){

        boolean ack = content.contains("state_ack");
        if(ack){

            try {
                JSONObject header = new JSONObject(content);

                protocol = ProtocolFactory.negotiate(header);

                channel.handleFtpStreamEvent(header, null, 0, 0, protocol.getMaxLength());
            } catch (Exception je){
                je.printStackTrace();
            }
        }

        return ack;
    }

    public void receiveText(String value){

        if(handleAck(value)){
            // this is negotiation or any predefined formatted text messages
            // DO NOT NOTIFY TO THE CONNECT MANAGER SERVICE
            android.util.Log.v("UnderlyingConnection", "receive: do not pass to the connection manager service: "+value);
            return;
        }

        if(listener != null){
            try {
                listener.onMessage(this, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The protocol is re-read from every frame. A frame with nothing after its first block is
     * handled as text. Otherwise the header is JSON and the trailing bytes are decoded as the
     * payload.
     */
    public void receive(byte[] data){

        android.util.Log.v("UnderlyingConnection", "receive: data size="+data.length);

        // update the protocol according to the data
        protocol = ProtocolFactory.fromBytes(data);

        android.util.Log.v("UnderlyingConnection", "receive: protocol="+protocol.getId());

        byte[] bytes = ProtocolFactory.getPayload(data);
        // Decoded with the platform default charset, which is UTF-8 on Android.
        String header = new String(bytes);

        android.util.Log.d("UnderlyingConnection", "receive: header length="+bytes.length);

        boolean isTextMessage = ProtocolFactory.isTextMessage(data);

        if(isTextMessage){
            // trigger here as a plain text message
            receiveText(header);
        }else{
            try {
                JSONObject json = new JSONObject(header);
                byte[] payload = protocol.decode(json, ProtocolFactory.getTrailing(data));

                // Negotiation from this header takes effect only after decoding, so this frame's
                // payload uses the protocol read from its own bytes.
                protocol = ProtocolFactory.negotiate(json);

                android.util.Log.v("UnderlyingConnection", "receive: header="+header+", payload length="+(payload != null ? payload.length : 0));

                channel.handleFtpStreamEvent(json, payload, 0, payload != null ? payload.length : 0, protocol.getMaxLength());
            } catch (JSONException e) {
                android.util.Log.e("UnderlyingConnection", "receive: failed to convert header to JSON", e);
            } catch (Exception e) {
                android.util.Log.e("UnderlyingConnection", "receive: failed to parse payload", e);
            }
        }
    }

    /**
     * The function to pack a variable length byte array
     * @param buffer    target byte[] as the results to be appended
     * @param bufferIndex   target index to append
     * @param value     target byte[] to be appended
     * @return the position of buffer which should be writen
     */
    protected static int appendWithLength(byte[] buffer, int bufferIndex, byte[] value){

        // Writes a 2-byte big-endian length and then the bytes, so the length must be below 65536.
        // For example, 300 bytes writes 0x01 0x2C and returns bufferIndex + 302. The caller must
        // size buffer for both.
        final int len = value.length;

        if(len >= 0x10000){
            throw new IllegalArgumentException("UnderlyingConnection cannot append data with length over 65535.");
        }

        buffer[bufferIndex++] = (byte)((len >> 8) & 0xff);
        buffer[bufferIndex++] = (byte)(len & 0xff);

        // An empty value writes only the two zero length bytes.
        if(len > 0){
            System.arraycopy(value, 0, buffer, bufferIndex, len);
            bufferIndex += len;
        }
        return bufferIndex;
    }
}
