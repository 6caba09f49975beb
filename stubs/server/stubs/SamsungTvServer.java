/*
 * Plain stand-in for a Samsung TV (a device, not rebuilt): its UPnP description, and the network
 * remote protocol on a loopback port (runs set SamsungZappingDevice.PORT to it). The remote is
 * allowed at once, as a user approving it on the TV; the keys received are kept by name.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SamsungTvServer {

    private final HttpServer mDescription;
    private final ServerSocket mRemote;
    /** The keys received, by name. */
    public final List<String> keys = new ArrayList<>();

    public SamsungTvServer(SsdpResponder ssdp) throws IOException {
        mRemote = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        mDescription = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mDescription.createContext("/description.xml", exchange -> Http.reply(exchange, 200,
                "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:samsung.com:device:RemoteControlReceiver:1</deviceType><friendlyName>Samsung TV</friendlyName>"
                + "<manufacturer>Samsung Electronics</manufacturer><UDN>uuid:samsung-tv-standin</UDN></device></root>"));
        mDescription.start();
        ssdp.advertise("urn:samsung.com:device:RemoteControlReceiver:1",
                "http://127.0.0.1:" + mDescription.getAddress().getPort() + "/description.xml");
        Thread thread = new Thread(this::accept);
        thread.setDaemon(true);
        thread.start();
    }

    /** The remote protocol's port. */
    public int port() {
        return mRemote.getLocalPort();
    }

    public void stop() throws IOException {
        mDescription.stop(0);
        mRemote.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = mRemote.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Packets: a byte, the application name and the payload, each after its little-endian length. */
    private void serve(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                in.readByte();
                read(in);
                byte[] payload = read(in);
                if (payload[0] == 0x64) {
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    answer.write(0);
                    answer.write(new byte[] {4, 0, 'i', 'a', 'p', 'p'});
                    answer.write(new byte[] {4, 0, 0x64, 0, 1, 0});
                    socket.getOutputStream().write(answer.toByteArray());
                } else {
                    DataInputStream key = new DataInputStream(new java.io.ByteArrayInputStream(payload, 3, payload.length - 3));
                    synchronized (keys) {
                        keys.add(new String(Base64.getDecoder().decode(read(key)), StandardCharsets.US_ASCII));
                    }
                }
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }
}
