/*
 * Plain stand-in for the home network's SSDP answers (the devices are not rebuilt): it listens for
 * M-SEARCH requests on a loopback port and answers with the LOCATION of each device stand-in whose
 * search target matches, or of all of them for ssdp:all.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SsdpResponder {

    private final DatagramSocket mSocket;
    private final List<String[]> mDevices = new ArrayList<>();

    public SsdpResponder(int port) throws IOException {
        mSocket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::answer);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers the searches for this target with this description URL. */
    public synchronized void advertise(String searchTarget, String location) {
        mDevices.add(new String[] {searchTarget, location});
    }

    public void stop() {
        mSocket.close();
    }

    private void answer() {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!request.startsWith("M-SEARCH")) {
                    continue;
                }
                String target = request.replaceAll("(?is).*\r\nST:\\s*(\\S+).*", "$1");
                synchronized (this) {
                    for (String[] device : mDevices) {
                        if (target.equals("ssdp:all") || target.equals(device[0])) {
                            // Answers carry only CACHE-CONTROL, ST and LOCATION; UPnP devices also
                            // send USN, EXT and SERVER headers.
                            byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + device[0]
                                    + "\r\nLOCATION: " + device[1] + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                            mSocket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }
}
