package com.velnemex.fransat.util.zapping.nc.autobahn;

/**
 * A handler that ignores every event; callers override what they need.
 */
public class WebSocketConnectionHandler implements WebSocket.ConnectionHandler {

    /**
     * Nothing is reported until a subclass overrides the event it needs.
     */
    @Override
    public void onOpen() {
    }

    @Override
    public void onClose(int code, String reason) {
    }

    @Override
    public void onTextMessage(String payload) {
    }
}
