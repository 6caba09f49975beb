/*
 * Keeps one shared WebSocket connection in static state and turns remote-control key presses, raw
 * text and channel changes into JSON text messages for a box on the local network. init must run
 * before any other method, because it creates the connection that every other method dereferences.
 * connect then opens it with the given handler and a single subprotocol. Each JSON send method
 * builds a Params object holding an Action, Token LAN, the phone's manufacturer and model, and its
 * SDK level. A message goes out only when that method's connected check passes, so calls made
 * while disconnected are dropped silently.
 */
package com.velnemex.fransat.util.zapping.nc.autobahn;

import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketManager {

    public static boolean isInit = false;
    public static boolean isConnected = false;

    private static final String TAG = "WebSocketManager";
    /**
     * Created by init and replaced on each later init call; null until init first runs.
     */
    private static WebSocket mWebSocket;

    public static void init(){
        mWebSocket = new WebSocketConnection();
        isInit = true;
    }

    public static void connect(final WebSocketConnectionHandler handler, String uri) {
        Log.v(TAG, "Status: " + "Connecting to " + uri + " ..");

        WebSocketOptions options = new WebSocketOptions();
        options.setVerifyCertificateAuthority(false);

        // Offered to the server as the only subprotocol in the handshake.
        final String[] protocols = {"lws-bidirectional-protocol"};

        try {
            // A WebSocketException from connect is printed and not rethrown, so connect returns
            // normally either way.
            mWebSocket.connect(uri, protocols, handler, options);
        } catch (WebSocketException e) {
            e.printStackTrace();
        }
    }

    public static void setNewConnectionHandler(WebSocket.ConnectionHandler handler) {
        Log.v(TAG, "setNewConnectionHandler");
        mWebSocket.setNewConnectionHandler(handler);
    }

    public static void disconnect() {
        Log.v(TAG, "disconnect");
        mWebSocket.disconnect();
    }

    public static void sendTextToNcBox(String textMessage) throws WebSocketException {

        // Text is dropped without error when the socket reports it is not connected.
        if (mWebSocket.isConnected()) {
            mWebSocket.sendTextMessage(textMessage);
        }
    }

    // Envoi une transition de zapping NC-BOX (action de telecommande)
    public static void sendToNcBox(int action) throws WebSocketException {

        if (mWebSocket.isConnected()) {
            JSONObject jsonMain = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONArray jsonPress = new JSONArray();

            // If a put fails, the stack trace is printed and the partly built object is still
            // sent.
            try {
                jsonPress.put(action);
                jsonParams.put("Action", "ButtonEvent");
                jsonParams.put("Token", "LAN");
                jsonParams.put("DeviceModel", Build.MANUFACTURER + " " + Build.MODEL);
                jsonParams.put("DeviceSoftVersion", "SDK" + Build.VERSION.SDK_INT);
                jsonParams.put("Press", jsonPress);
                jsonMain.put("Params", jsonParams);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            mWebSocket.sendTextMessage(jsonMain.toString());
        }
    }

    // Envoi une transition de zapping NC-BOX (action de telecommande)
    public static void sendAsciiToNcBox(int action) throws WebSocketException {

        // Unlike sendToNcBox, this checks the static isConnected field instead of asking the
        // socket.
        if (isConnected) {
            JSONObject jsonMain = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONArray jsonPress = new JSONArray();

            try {
                jsonPress.put(action);
                // The second Press element, true, is what sets this message apart from
                // sendToNcBox; for example, action 5 gives Press [5,true].
                jsonPress.put(true);
                jsonParams.put("Action", "ButtonEvent");
                jsonParams.put("Token", "LAN");
                jsonParams.put("DeviceModel", Build.MANUFACTURER + " " + Build.MODEL);
                jsonParams.put("DeviceSoftVersion", "SDK" + Build.VERSION.SDK_INT);
                jsonParams.put("Press", jsonPress);
                jsonMain.put("Params", jsonParams);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.v(TAG, "send " + jsonMain.toString());
            mWebSocket.sendTextMessage(jsonMain.toString());

        }
    }


    // Asks the NC box to switch to the live channel with the given number
    public static void zapToNcBox(int lcn) throws WebSocketException {
        Log.v(TAG, "zapToNcBox ");

        if (isConnected) {

            JSONObject jsonMain = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONArray jsonPress = new JSONArray();

            try {
                jsonPress.put(lcn);
                // A CustomEvent with Event GotoLive carries the channel number in a nested Params
                // array; for example, lcn 12 gives Params [12].
                jsonParams.put("Action", "CustomEvent");
                jsonParams.put("Token", "LAN");
                jsonParams.put("DeviceModel", Build.MANUFACTURER + " " + Build.MODEL);
                jsonParams.put("DeviceSoftVersion", "SDK" + Build.VERSION.SDK_INT);
                jsonParams.put("Event", "GotoLive");
                jsonParams.put("Params", jsonPress);

                jsonMain.put("Params", jsonParams);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.v(TAG, "send " + jsonMain.toString());
            mWebSocket.sendTextMessage(jsonMain.toString());

        }


    }

}
