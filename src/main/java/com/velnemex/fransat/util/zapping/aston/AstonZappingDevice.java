/*
 * Drives an Aston satellite box over one TCP connection to port 8027. connect() opens the socket
 * on a background thread. zapToChannel, sendAstonRemoteCode and programRecording each build a
 * small command frame and pass it to sendBytes, which writes the frame's length and then its
 * bytes. The socket, its cached streams and the mIsConnected flag are shared by the connect thread
 * and the senders. connect() must have opened a socket before any command is sent; until then
 * every send fails with an IOException.
 */
package com.velnemex.fransat.util.zapping.aston;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Contrôle les commandes de zapping envoyés par le terminal Android. Stocké sous la forme d'un tableau de bytes, les
 * commandes sont envoyées en TCP à la box aston via la méthode sendBytes
 */
public class AstonZappingDevice extends ZappingDevice {

    private static final String TAG = "AstonZappingDevice";

    private static final int ASTON_TCP_REMOTE_PORT = 8027;
    /**
     * Shared between the connect thread, the senders and closeSocket. out and dos wrap whichever
     * socket is current: connect() sets them to null when it replaces the socket, and sendBytes
     * rebuilds them on the next send.
     */
    private Socket socket;
    OutputStream out;
    DataOutputStream dos;
    private InputStreamReader reader;
    private BufferedWriter writer;

    private InetAddress mIPAddress;
    private int attempt = 0;
    /**
     * Only connect() sets this to true, and only after a new socket is open. disconnect(), a
     * failed remote-key send and a failed connect clear it. While it is true, connect() does
     * nothing at all.
     */
    private boolean mIsConnected;
    private Timer myTimer;

    /**
     * The connection flag is not taken from the isConnected argument; it starts false and only
     * connect() changes it, so the log line always prints false.
     */
    public AstonZappingDevice(ZappingHelper helper, InetAddress ipAddress, boolean isConnected) {
        super(helper);

        mIPAddress = ipAddress;

        Log.d(TAG, "AstonZappingDevice new instance !!! " + mIsConnected);
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * The frame is 0xFD followed by the channel's zapCode as a high and a low byte. For zapCode
     * 300 the frame is FD 01 2C. Any IOException, including "Not connected yet" from sendBytes,
     * gives false, and no reconnect is tried here.
     */
    @Override
    public boolean zapToChannel(TVChannel channel) {

        int channelNumber = channel.zapCode;
        byte[] myByteArray = new byte[3];
        byte[] channelArray = get2OctetsFromInteger(channelNumber);
        myByteArray[0] = (byte) 0xFD;
        myByteArray[1] = channelArray[0];
        myByteArray[2] = channelArray[1];

        try {
            sendBytes(myByteArray);
            return true;

        } catch (IOException e) {
            Log.e(TAG, "erreur envoi TCP Channel number");
        }
        return false;

    }

    /**
     * The key code is cast to a byte, so only its low 8 bits are sent after the 0xFE marker.
     * Unlike the other senders, a failure here tears the connection down and reconnects.
     */
    public void sendAstonRemoteCode(int infraKeycode) {

        Log.v(TAG, "keyCode : " + infraKeycode);
        byte[] myByteArray = new byte[2];
        myByteArray[0] = (byte) 0xFE;
        myByteArray[1] = (byte) infraKeycode;

        try {
            sendBytes(myByteArray);
        } catch (IOException e) {
            Log.e(TAG, "erreur envoi TCP infraKeycode " + e);
            // The flag must be cleared before connect(null), because connect() does nothing while
            // mIsConnected is true.
            mIsConnected = false;
            if (socket != null) {
                if (socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Log.e(TAG, "erreur fermeture socket TCP infraKeycode " + e1);

                    }
                }
            }
            // The socket was closed but not set to null, so connect() sees it as closed and opens
            // a new one. The key that failed is not sent again.
            connect(null);
        }
    }

    /**
     * Each call creates a new Timer and stores it in myTimer. Key code 26 is sent once, 3000 ms
     * later, on that timer's thread.
     */
    @Override
    public void putInLiveRecordingMode() {
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.v(TAG, " launch putInLiveRecordingMode ");
                sendAstonRemoteCode(26);
            }

        }, 3000);
    }

    /**
     * Opening the socket blocks on the network, so it runs on a new thread and this method returns
     * at once. The result reaches the caller only through listener.onConnectionSuccess.
     */
    @Override
    public void connect(final OnConnectListener listener) {
        Log.v(TAG, ">>>>>>>>>>>>>>>> Connect AstonZappingDevice " + mIsConnected);
        if (!mIsConnected) {
            new Thread() {

                public void run() {
                    try {
                        Log.v(TAG, "Creating socket for host " + mIPAddress + " on port " + ASTON_TCP_REMOTE_PORT);
                        // A new socket is opened only if none exists, the existing one is closed or
                        // it points to another address. If an open socket already matches
                        // mIPAddress, neither mIsConnected nor the listener is touched.
                        if (socket == null || socket.isClosed() || socket.getInetAddress().toString()
                                .compareTo(mIPAddress.toString()) != 0) {
                            socket = new Socket(mIPAddress, ASTON_TCP_REMOTE_PORT);
                            // The streams of the previous socket are dropped with it.
                            out = null;
                            dos = null;

                            Log.v(TAG, "Socket TCP successfully created and connected");
                            Log.v(TAG,
                                    "Local address is " + socket.getLocalAddress().getHostAddress());
                            Log.v(TAG,
                                    "socket.getInetAddress().toString() "
                                            + socket.getInetAddress().toString());
                            Log.v(TAG, "mIPAddress " + mIPAddress);

                            mIsConnected = true;
                            if (listener != null) {
                                listener.onConnectionSuccess(AstonZappingDevice.this);
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        Log.v(TAG, "connect UnknownHostException " + e);
                        // interrupt() only sets this thread's interrupt flag; the cleanup below
                        // still runs.
                        interrupt();
                        if (socket != null) {
                            if (socket.isConnected()) {
                                try {
                                    socket.close();
                                    mIsConnected = false;
                                    // A retry happens only if a socket object already exists and
                                    // reports connected. If the very first socket could not be
                                    // created, socket is still null, so there is no retry and the
                                    // listener is never called.
                                    connect(listener);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    Log.e(TAG, "connect IOException socket.close " + e1);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.v(TAG, "connect IOException " + e);
                        interrupt();
                        if (socket != null) {
                            if (socket.isConnected()) {
                                try {
                                    socket.close();
                                    mIsConnected = false;
                                    connect(listener);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    Log.e(TAG, "connect IOException socket.close " + e1);
                                }
                            }
                        }
                    }

                }
            }.start();
        }

    }

    /**
     * Clearing the flag lets a later connect() open a new socket. closeSocket sets the socket to
     * null only if it was connected and closed without error.
     */
    @Override
    public void disconnect() {
        Log.d(TAG, "AstonZappingDevice:disconnect()");
        mIsConnected = false;
        closeSocket();

    }

    /**
     * The start is in seconds and runtime is added to it directly, so runtime is taken as seconds
     * too. Date parts and hours are computed in the device's default time zone. The result is
     * false if the frame could not be sent.
     */
    @Override
    public boolean programRecording(TVProgramAiring programmedRecording) {
        Log.d(TAG, "AstonZappingDevice : programRecording()");
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH':'mm");
        long startTime = programmedRecording.start;
        // Only the end's hour and minute are sent. A recording that runs past midnight therefore
        // carries just the start date.
        long endTime = startTime + programmedRecording.runtime;

        // The airing start is in seconds, so it is multiplied by 1000 to get milliseconds for Date.
        Date currentDate = new Date(startTime * 1000);
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        int year = cal.get(Calendar.YEAR);

        // Calendar.MONTH counts from 0, so 1 is added to get the usual month number, 1 to 12.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);

        // The year is sent as two BCD bytes, century and year within century, because a single BCD
        // byte holds only 0 to 99.
        int siecle = year / 100;
        int annee = year % 100;

        // The pattern gives text such as "21:45", which splits into {"21","45"}. These are parsed
        // back to ints and become BCD 0x21 and 0x45.
        String[] startHour = hourFormat.format(new Date(startTime * 1000)).split(":");
        String[] endHour = hourFormat.format(new Date(endTime * 1000)).split(":");

        Log.d(TAG,
                "AstonZappingDevice : programRecording  " + endHour[0] + " -- "
                        + endHour[1] + " ---- " + hourFormat.format(new Date(startTime * 1000)));

        Log.d(TAG,
                "AstonZappingDevice : programRecording  " + year + " - " + annee + " ----- "
                        + siecle + " - " + month + " -- " + day + " -- hours -- " + startHour[0] + " --- " + startHour[1]);

        // The 16-byte recording frame is: FB, 1, zap code (2 bytes), century, year, month and day
        // of the airing's date, 0, start hour and minute, 0, 0, end hour and minute, 0. Date and
        // time fields are BCD.
        byte[] myByteArray = new byte[16];
        byte[] channelArray = get2OctetsFromInteger(programmedRecording.channel.zapCode);

        myByteArray[0] = (byte) 0xFB;
        myByteArray[1] = 1;
        myByteArray[2] = channelArray[0];
        myByteArray[3] = channelArray[1];
        myByteArray[4] = (byte) decimalToBCD(siecle);
        myByteArray[5] = (byte) decimalToBCD(annee);
        myByteArray[6] = (byte) decimalToBCD(month);
        myByteArray[7] = (byte) decimalToBCD(day);
        myByteArray[8] = 0;
        myByteArray[9] = (byte) decimalToBCD(Integer.parseInt(startHour[0]));
        myByteArray[10] = (byte) decimalToBCD(Integer.parseInt(startHour[1]));
        // Pas d'enregistrement de secondes
        myByteArray[11] = 0;
        myByteArray[12] = 0;
        myByteArray[13] = (byte) decimalToBCD(Integer.parseInt(endHour[0]));
        myByteArray[14] = (byte) decimalToBCD(Integer.parseInt(endHour[1]));
        myByteArray[15] = 0;
        try {
            sendBytes(myByteArray);
            return true;

        } catch (IOException e) {
            Log.e(TAG, "erreur envoi TCP recording");
        }

        return false;
    }

    /**
     * Packs a value from 0 to 99 as two decimal digits, one per 4-bit half. For 45: units 5, tens
     * 4, result 5 + 4*0x10 = 0x45.
     */
    private int decimalToBCD(int decimal) {
        int units = decimal % 10;
        int dizaines = decimal / 10;
        return units + dizaines * 0x10;
    }

    /**
     * Sends an array of bytes to the remote device.
     *
     * @param buffer the array of bytes
     * @throws java.io.IOException
     */
    public void sendBytes(byte[] buffer) throws IOException {
        sendBytes(buffer, 0, buffer.length);
    }

    /**
     * Sends an array of bytes to the remote device, preceded by its length.
     *
     * @param buffer the array of bytes
     * @param offset where to start copying the bytes from
     * @param count  the number of bytes to write
     * @throws java.io.IOException if writing to the socket fails
     */
    public void sendBytes(byte[] buffer, int offset, int count) throws IOException {
        Log.d(TAG, "send :myByteArray");
        if (count < 0)
            throw new IllegalArgumentException("Negative length not allowed");
        // An empty buffer is rejected here even when count is 0, because offset 0 is not below
        // length 0.
        if (offset < 0 || offset >= buffer.length) {
            throw new IndexOutOfBoundsException("Out of bounds: " + offset);
        }
        // The streams are created once per socket and then reused; connect() drops them when it
        // opens a new socket.
        if (socket == null)
            throw new IOException("Not connected yet");
        if (out == null) {
            out = socket.getOutputStream();
        }
        if (dos == null) {
            dos = new DataOutputStream(out);
        }

        // Write out length
        Log.d(TAG, "myByteArray length : " + count);
        // writeInt sends the count as 4 big-endian bytes. A 3-byte zap frame therefore goes out as
        // 00 00 00 03 FD 01 2C.
        dos.writeInt(count);

        // Write out bytes
        if (count > 0) {
            dos.write(buffer, offset, count);

        }
    }

    /**
     * Two devices are equal when both are AstonZappingDevice and their box addresses are equal.
     * Socket state is not compared.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameDevice = false;

        if (object instanceof AstonZappingDevice) {
            AstonZappingDevice anotherDevice = (AstonZappingDevice) object;
            sameDevice = mIPAddress.equals(anotherDevice.mIPAddress);
        }

        return sameDevice;
    }

    @Override
    public boolean allowsLiveRecording() {
        return true;
    }

    @Override
    public int getIconDrawableId() {
        return R.drawable.pairing_box;
    }

    @Override
    public String getName() {
        return "fransat ASTON";
    }

    @Override
    public void showRemote(Activity parent) {
        // The remote screen is RemoteActivity hosting AstonRemoteFragment.
        Intent intent = new Intent(getHelper().getContext(), RemoteActivity.class);
        intent.putExtra(RemoteActivity.EXTRA_FRAGMENT_CLASS, AstonRemoteFragment.class);

        if (parent == null) {

            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getHelper().getContext().startActivity(intent);

        } else {
            parent.startActivity(intent);
        }
    }

    /**
     * Splits a value below 65536 into a high byte and a low byte. For 300, 300/256 is 1 and 300 -
     * 256 is 44, giving {0x01, 0x2C}. A value of 65536 or more skips the split and returns {0, 0}.
     */
    public byte[] get2OctetsFromInteger(int chiffre) {
        byte[] integer = new byte[2];
        if (chiffre < Math.pow(16, 4)) {
            double chiffreQuotientPar256 = Math.floor(chiffre / 256);
            integer[0] = (byte) chiffreQuotientPar256;
            integer[1] = (byte) (chiffre - chiffreQuotientPar256 * 256);

            Log.d(TAG, "myByteArray retVal[0] : " + integer[0]);
            Log.d(TAG, "myByteArray retVal[1] : " + integer[1]);
        }

        return integer;
    }

    /**
     * Only a socket that reports connected is closed and set to null. If close() throws, the field
     * keeps the old socket object.
     */
    public void closeSocket() {
        if (socket != null) {
            if (socket.isConnected()) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "IOException closeSocket : " + e);

                }
            }

        }
    }

}
