/*
 * Adapts a Java-WebSocket client to the WebSocket interface. connect builds the client with a
 * Draft_6455 that offers the caller's subprotocols and no extensions. For a wss uri it may swap in
 * its own TLS socket factory, then it starts the connection. The client's open, text and close
 * callbacks go to whichever handler mHandler holds when they fire, so setNewConnectionHandler
 * redirects later events without reconnecting, while errors the client reports are dropped.
 * disconnect and isConnected tolerate a connect that was never made, but sendTextMessage needs
 * one.
 */
package com.velnemex.fransat.util.zapping.nc.autobahn;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A WebSocket connection on Java-WebSocket, offering the given subprotocols; without certificate
 * verification it trusts any server certificate.
 */
public class WebSocketConnection implements WebSocket {

    private WebSocketClient mClient;
    /**
     * Volatile because the client's callbacks read it on the library's connection thread while
     * setNewConnectionHandler may write it from another thread.
     */
    private volatile ConnectionHandler mHandler;

    @Override
    public void connect(String uri, String[] protocols, ConnectionHandler handler, WebSocketOptions options) throws WebSocketException {
        mHandler = handler;
        List<IProtocol> offered = new ArrayList<IProtocol>();
        // A null protocols array throws here, before the try, so it surfaces as a
        // NullPointerException rather than a WebSocketException.
        for (String protocol : protocols) {
            offered.add(new Protocol(protocol));
        }
        try {
            mClient = new WebSocketClient(new URI(uri), new Draft_6455(Collections.<IExtension>emptyList(), offered)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    mHandler.onOpen();
                }

                @Override
                public void onMessage(String message) {
                    mHandler.onTextMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    mHandler.onClose(code, reason);
                }

                @Override
                public void onError(Exception e) {
                }
            };
            // The custom factory is used only for a uri beginning with "wss" whose options turn
            // verification off; a non-wss uri never reads options, so it may then be null.
            if (uri.startsWith("wss") && !options.getVerifyCertificateAuthority()) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } }, null);
                mClient.setSocketFactory(context.getSocketFactory());
            }
            // connect() starts the handshake on the library's thread and returns without waiting,
            // so success shows up later as onOpen. Failures in building the URI, setting up TLS or
            // starting the client are wrapped below.
            mClient.connect();
        } catch (Exception e) {
            throw new WebSocketException("cannot connect to " + uri, e);
        }
    }

    @Override
    public void setNewConnectionHandler(ConnectionHandler handler) {
        mHandler = handler;
    }

    @Override
    public void disconnect() {
        if (mClient != null) {
            mClient.close();
        }
    }

    @Override
    public boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    @Override
    public void sendTextMessage(String payload) {
        mClient.send(payload);
    }
}
