/*
 * Plain stand-in for the Aston set-top box (a device, not rebuilt): it answers the UDP discovery
 * greeting on port 8026 with "ASTONOK" and keeps the frames (a 4-byte big-endian length, then the
 * bytes) that the app sends to its TCP port 8027.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AstonBoxServer {

    private final DatagramSocket mDiscovery;
    private final ServerSocket mRemote;
    /** The frames received, in order. */
    public final List<byte[]> frames = new ArrayList<>();

    public AstonBoxServer() throws IOException {
        mDiscovery = new DatagramSocket(8026);
        mRemote = new ServerSocket(8027, 5, InetAddress.getByName("127.0.0.1"));
        thread(this::answerDiscovery);
        thread(this::acceptRemotes);
    }

    /** Whether this frame has been received. */
    public boolean received(byte... frame) {
        synchronized (frames) {
            return frames.stream().anyMatch(f -> java.util.Arrays.equals(f, frame));
        }
    }

    public void stop() throws IOException {
        mDiscovery.close();
        mRemote.close();
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mDiscovery.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).contains("Waiting for connection")) {
                    byte[] answer = "ASTONOK".getBytes(StandardCharsets.US_ASCII);
                    mDiscovery.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void acceptRemotes() {
        try {
            while (true) {
                final Socket socket = mRemote.accept();
                thread(() -> {
                    try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                        while (true) {
                            byte[] frame = new byte[in.readInt()];
                            in.readFully(frame);
                            synchronized (frames) {
                                frames.add(frame);
                            }
                        }
                    } catch (IOException e) {
                        // connection closed
                    }
                });
            }
        } catch (IOException e) {
            // closed
        }
    }
}
