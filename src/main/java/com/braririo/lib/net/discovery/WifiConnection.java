/*
 * Adapts one open WebSocket to the Connection base class, so outgoing text and bytes go straight
 * to that socket. The connection counts as available only while the socket is still held and open,
 * and closing it drops the reference.
 */
package com.braririo.lib.net.discovery;

import android.content.Context;

import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.connection.Connection;
import com.braririo.lib.net.connection.ConnectionComponent;

import org.java_websocket.WebSocket;

/**
 * Wifi connection implementation
 *
 */
public class WifiConnection extends Connection {
    /**
     * Set once in the constructor and cleared only by doClose; writeBytes and writeText use it
     * without a check, so they must not be called after close.
     */
    private WebSocket socket;

    public WifiConnection(Context context, String connectionId, ConnectableDevice local, ConnectableDevice peer, WebSocket socket, ConnectionComponent.ConnectionListener callback) {
        super(NetworkType.Wifi, context, connectionId, local, peer, callback);
        this.socket = socket;
    }

    @Override
    protected boolean isAvailable() {
        return this.socket != null && this.socket.isOpen();
    }

    @Override
    protected void doClose(int reason) {
        if (this.socket != null) {
            this.socket.close();
            // Nulling the field makes isAvailable return false and makes a second doClose do
            // nothing.
            this.socket = null;
        }
    }

    @Override
    protected void writeBytes(byte[] bytes) throws Exception {
        this.socket.send(bytes);
    }

    @Override
    protected void writeText(String message) throws Exception {
        this.socket.send(message);
    }

    public WebSocket getSocket() {
        return socket;
    }
}
