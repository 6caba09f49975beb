/*
 * Declares a text-only WebSocket client: connect opens a connection to a URI with optional
 * subprotocols and options, and a ConnectionHandler receives the open, close and incoming text
 * events.
 */
package com.velnemex.fransat.util.zapping.nc.autobahn;

/**
 * A text WebSocket connection and what it tells its handler.
 */
public interface WebSocket {

    public interface ConnectionHandler {
        public void onOpen();

        public void onClose(int code, String reason);

        public void onTextMessage(String payload);
    }

    public void connect(String uri, String[] protocols, ConnectionHandler handler, WebSocketOptions options) throws WebSocketException;

    public void setNewConnectionHandler(ConnectionHandler handler);

    public void disconnect();

    public boolean isConnected();

    public void sendTextMessage(String payload);
}
