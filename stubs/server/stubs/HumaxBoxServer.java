/*
 * Plain stand-in for the fransat Humax box (a device, not rebuilt): a DIAL description whose
 * Application-URL header gives the box's base, and the fransat.connect HTTP calls under it, each
 * kept as "path body" in the order received.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HumaxBoxServer {

    private final HttpServer mServer;
    private final String mName;
    /** The calls received: the path under the base, a space, the body. */
    public final List<String> calls = new ArrayList<>();

    public HumaxBoxServer(SsdpResponder ssdp, String name) throws IOException {
        mName = name;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/dd.xml", this::describe);
        mServer.createContext("/apps/", this::call);
        mServer.start();
        ssdp.advertise("urn:dial-multiscreen-org:service:dial:1", base() + "dd.xml");
    }

    private String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void describe(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Application-URL", base() + "apps/");
        Http.reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType><friendlyName>" + mName
                + "</friendlyName><manufacturer>HUMAX</manufacturer><UDN>uuid:" + mName + "</UDN>"
                + "<serviceList><service><serviceType>urn:dial-multiscreen-org:service:dial:1</serviceType>"
                + "<serviceId>urn:dial-multiscreen-org:serviceId:dial</serviceId><controlURL>/apps/</controlURL></service>"
                + "</serviceList></device></root>");
    }

    private void call(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (calls) {
            calls.add(exchange.getRequestURI().getPath().substring("/apps/".length()) + " " + body);
        }
        Http.reply(exchange, 200, "");
    }
}
