/*
 * Finds fransat boxes on the local network and adds them as zapping devices. After activate(), a
 * timer broadcasts a UDP greeting to port 8026 every 30 seconds until a box is known. A reply
 * containing "ASTONOK" adds an AstonZappingDevice at the replying address. UPnP devices passed to
 * addDevice have their descriptor fetched over HTTP, and an "application-url" header adds a
 * HumaxZappingDevice. The boxOnNetwork flag, shared between the timer thread and those threads,
 * stops the probing once either kind of box is found.
 */
package com.velnemex.fransat.util.zapping.aston;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnemex.fransat.util.zapping.ZappingDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;

/**
 * Gérant des actions de zapping
 */
public class FransatZappingHelper extends UpnpStZappingHelper {

    private static final String TAG = "FransatZappingHelper";
    private static final String HUMAXPORT = "9010";
    /**
     * Written by the discovery timer thread and the addDevice threads. While it is true, the timer
     * skips setupSocket, so this also pauses probing after a Humax box is found. deactivate()
     * resets it.
     */
    private boolean boxOnNetwork = false;
    private Context mContext;
    private Timer timerConnectAttempt;
    private int attempt = 0;
    private static final String ASTON_UDP_DISCOVERY_GREETINGS = "Waiting for connection";
    private static final String ASTON_UDP_DISCOVERY_GREETINGSBACK = "ASTONOK";

    private static final int SERVERPORT = 8026;
    private static final int TIMEOUT_RECEPTION_REPONSE = 15000;
    private String bouquetID = "fransat";

    /**
     * Holds the address of the last UDP reply, whether or not that reply contained the expected
     * text.
     */
    private InetAddress mIPAddress;

    public FransatZappingHelper(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The timer is created on a separate thread, so timerConnectAttempt stays null until that
     * thread runs.
     */
    @Override
    public void activate() {
        // HUMAX boxes
        super.activate();
        Log.d(TAG, "activate()");
        new Thread() {

            @Override
            public void run() {
                Log.d(TAG, "setupSocket run in thread");
                timerConnectAttempt = new Timer();
                // The first probe runs at once, then every 30000 ms. Each probe can block for up
                // to 15 s waiting for a reply.
                timerConnectAttempt.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        if (!boxOnNetwork) {
                            setupSocket();
                        }
                    }
                }, 0, 30000);
            }
        }.start();
    }

    /**
     * Box devices are removed only when a box had been found. The discovery timer keeps running;
     * cancelNetworkCheck stops it.
     */
    @Override
    public void deactivate() {
        if (boxOnNetwork) {
        	try{
            List<ZappingDevice> devices = new ArrayList<ZappingDevice>(getDevices());

            // The loop runs over a second copy so that devices.remove does not disturb the
            // iteration.
            for (ZappingDevice zappingDevice : new ArrayList<ZappingDevice>(devices)) {
                if (zappingDevice instanceof AstonZappingDevice || zappingDevice instanceof HumaxZappingDevice) {
                    devices.remove(zappingDevice);
                }
            }

            setDevices(devices);
            setActiveDevice(null, null);
        }
        	catch (Exception e){
      		Log.e(TAG, " erreur deactivate");
      	}
        }
        boxOnNetwork = false;
        super.deactivate();
        Log.d(TAG, "FransatZappingHelper deactivate()");
    }

    /**
     * One discovery round. Any exception, including a receive timeout when no box answers, removes
     * the known Aston device. The active device is cleared first if it was that Aston device.
     */
    public void setupSocket() {

        try {

            Log.e(TAG, " start setup UDP " + boxOnNetwork);
            envoyerTrameUDP(ASTON_UDP_DISCOVERY_GREETINGS, SERVERPORT);
        } catch (Exception e) {
            Log.e(TAG, " erreur setup UDP " + boxOnNetwork + " erreur " + e);
            List<ZappingDevice> devices = new ArrayList<ZappingDevice>(getDevices());
            AstonZappingDevice astonDevice = null;
            for (ZappingDevice zappingDevice : devices) {
                if (zappingDevice instanceof AstonZappingDevice) {
                    astonDevice = (AstonZappingDevice) zappingDevice;
                    break;
                }
            }
            if (astonDevice != null) {

                if (getActiveDevice() == astonDevice) {
                    setActiveDevice(null, null);
                }
                devices.remove(astonDevice);
                setDevices(devices);
            }

        }

    }

    /**
     * Builds the subnet broadcast address from the Wi-Fi DHCP address and netmask.
     */
    private InetAddress getAdresseBroadcast() throws UnknownHostException {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        // Keeps the network bits and sets every host bit. With a netmask whose last octet is 0,
        // the last octet of the result becomes 255.
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // quads[0] takes the lowest 8 bits, so the int is read with its first octet in its low
        // byte.
        for (int k = 0; k < 4; k++) {
        	quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * Sends the greeting to the broadcast address and waits for one reply, which is returned. The
     * socket is closed on every path.
     */
    private DatagramPacket envoyerTrameUDP(String trame, int port) throws Exception {

        // Envoi du message.
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setBroadcast(true);
            InetAddress dstAddress = getAdresseBroadcast();

            // The greeting is plain ASCII, so trame.length() equals the number of bytes from
            // getBytes().
            DatagramPacket data = new DatagramPacket(trame.getBytes(), trame.length(), dstAddress, port);
            socket.send(data);

            // Récupération de la réponse, en ignorant nos propres paquets.
            byte[] bytesReponse = new byte[1024];
            DatagramPacket datagramReponse = new DatagramPacket(bytesReponse, bytesReponse.length);
            // The timeout applies to each receive() separately. A SocketTimeoutException reaches
            // setupSocket's catch block.
            socket.setSoTimeout(TIMEOUT_RECEPTION_REPONSE);
            String myIpAddress = getMonAdresseIP();
            socket.receive(datagramReponse);
            // Our own broadcast can arrive back on this socket, so packets from our own address are
            // skipped.
            while (datagramReponse.getAddress().getHostAddress().equals(myIpAddress)) {
                socket.receive(datagramReponse);
            }
            // getData() returns the whole 1024-byte buffer, so the string is 1024 characters long
            // and substring(0, 20) cannot fail.
            String response = new String(datagramReponse.getData());
            mIPAddress = datagramReponse.getAddress();
            int replyPort = datagramReponse.getPort();
            Log.d(TAG, "sentence : " + response.substring(0, 20) + " \n");
            Log.d(TAG, "IPAddress : " + mIPAddress);
            Log.d(TAG, "port : " + replyPort);

            // Only the first "ASTONOK" reply since the last deactivate adds a device, which avoids
            // duplicate Aston devices.
            if (!boxOnNetwork && response.contains(ASTON_UDP_DISCOVERY_GREETINGSBACK)) {
                Log.d(TAG, "appairage UDP OK");
                boxOnNetwork = true;
                attempt = 0;

                List<ZappingDevice> devices = new ArrayList<ZappingDevice>(getDevices());
                devices.add(new AstonZappingDevice(this, mIPAddress, true));

                setDevices(devices);

            } else if (response.contains(ASTON_UDP_DISCOVERY_GREETINGSBACK)) {
                boxOnNetwork = true;
            }
            return datagramReponse;
        } finally {
            // Closed on a receive timeout too, so each discovery attempt releases its socket.
            socket.close();
        }

    }

    /**
     * Returns null if no such address exists or the interfaces cannot be listed. With null, the
     * own-packet check in envoyerTrameUDP never matches, so the first packet received is taken as
     * the reply.
     */
    public String getMonAdresseIP() {
        String adresseIP = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        // Returns the first non-loopback IPv4 address found on any interface. This
                        // may belong to a different interface than Wi-Fi.
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return adresseIP;
    }

    /**
     * Stops the periodic discovery. If the timer has not been created yet, the
     * NullPointerException is caught and logged.
     */
    @Override
    public void cancelNetworkCheck() {
        Log.d(TAG, "cancelNetworkCheck on timerConnectAttempt");
        try {
            timerConnectAttempt.cancel();
        } catch (Exception e) {
            Log.e(TAG, "error on cancelNetworkCheck on timerConnectAttempt");
        }

    }

    /**
     * The HTTP request runs on a new thread, so this method returns null at once. The Humax device
     * shows up later through setDevices.
     */
    @Override
    public ZappingDevice addDevice(final RemoteDevice device) {

        new Thread() {

            @Override
            public void run() {
                super.run();

                RemoteDeviceIdentity identity = device.getIdentity();

                URL descriptorURL = identity.getDescriptorURL();

                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(descriptorURL.toString());
                    HttpResponse response = httpclient.execute(httpget);
                    // A device is added only for an HTTP 200 response that has at least one
                    // "application-url" header. The first such header's value becomes the Humax
                    // device's URL.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        Header[] humaxIPHeaders = response.getHeaders("application-url");
                        if (humaxIPHeaders.length > 0) {
                            String newUrl = humaxIPHeaders[0].getValue();

                            Log.e(TAG, "Application-URL -> " + newUrl);

                            HumaxZappingDevice humaxDevice = new HumaxZappingDevice(
                                    FransatZappingHelper.this, newUrl, true);
                            boxOnNetwork = true;
                            List<ZappingDevice> devices = new ArrayList<ZappingDevice>(getDevices());
                            devices.add(humaxDevice);
                            setDevices(devices);

                        }

                    }
                } catch (Exception e) {

                    e.printStackTrace();

                }

            }
        }.start();

        return null;

    }

    @Override
    public boolean allowsLiveRecording() {
        return true;
    }

}
