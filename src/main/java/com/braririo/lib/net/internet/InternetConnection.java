/*
 * Wraps a WebSocket to a relay server as a Connection of Internet type. Text goes out once per
 * known peer, each copy wrapped in a pass_message command naming this sender and that peer, while
 * raw bytes go out unwrapped. The owning client replaces the peer set through setPeers as its
 * contacts change. Closing drops the socket, so the connection then reports itself unavailable.
 */
package com.braririo.lib.net.internet;

import android.content.Context;
import android.util.Log;

import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.connection.Connection;
import com.braririo.lib.net.connection.ConnectionComponent;

import java.util.Set;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

public class InternetConnection extends Connection {

    private WebSocket socket;
    private String senderId;
    private Set<String> peers;

    public InternetConnection(
            Context context,
            String id,
            ConnectableDevice myDevice,
            ConnectableDevice peerDevice,
            WebSocket socket,
            String senderId,
            Set<String> peers,
            ConnectionComponent.ConnectionListener callback) {
        super(
                NetworkType.Internet,
                context,
                id,
                myDevice,
                peerDevice,
                callback);
        this.socket = socket;
        this.senderId = senderId;
        this.peers = peers;
    }

    /**
     * Replaces the recipients used by later writeText calls; the connector passes its shared
     * contact set, so edits to that set also show up here.
     */
    public synchronized void setPeers(Set<String> peers) {
        this.peers = peers;
    }

    @Override
    protected void doClose(int reason) {

        // Nulling the socket makes isAvailable false and makes any further close a no-op.
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }

    @Override
    protected boolean isAvailable() {
        return this.socket != null && socket.isOpen();
    }

    @Override
    protected void writeText(String text) throws Exception {
        // With no peers the text is dropped without error.
        if (peers == null || peers.isEmpty()) return;

        for (String address : peers) {
            JSONObject command = new JSONObject();
            //{ "cmd": "pass_message", "data": { "to": "my_pad_id", "msg": "move", "from": "my_ro_id" } }
            command.put("cmd", "pass_message");
            JSONObject data = new JSONObject();
            data.put("from", senderId);
            data.put("to", address);
            data.put("msg", text);

            command.put("data", data);

            Log.d("InternetConnection", "msg=" + command.toString());

            socket.send(command.toString());
        }
    }

    @Override
    protected void writeBytes(byte[] bytes) throws Exception {
        socket.send(bytes);
    }
}
