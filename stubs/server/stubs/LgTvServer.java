/*
 * Plain stand-in for an LG TV (a device, not rebuilt): its UPnP description and the UDAP/2.0 calls
 * on port 8080 (the port the app's code fixes). "showKey" shows a new pairing key (kept in
 * `shownKey`), "hello" pairs with that key only, commands are answered once paired and kept in
 * `commands` as "name param=value..." lines, and the channel list gives channels 1 to 14.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LgTvServer {

    private static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
    private final HttpServer mServer;
    private boolean mPaired;
    /** The pairing key the TV shows on screen, null until asked. */
    public volatile String shownKey;
    /** The commands received once paired. */
    public final List<String> commands = new ArrayList<>();

    public LgTvServer(SsdpResponder ssdp) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        mServer.createContext("/description.xml", exchange -> Http.reply(exchange, 200,
                "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-udap:device:netrcu:1</deviceType><friendlyName>LG TV</friendlyName>"
                + "<manufacturer>LG Electronics</manufacturer><UDN>uuid:lg-tv-standin</UDN></device></root>"));
        mServer.createContext("/udap/api/", this::udap);
        mServer.start();
        ssdp.advertise("urn:schemas-udap:service:netrcu:1", "http://127.0.0.1:8080/description.xml");
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void udap(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/udap/api/data")) {
            StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><dataList name=\"channel_list\">");
            for (int major = 1; major <= 14; major++) {
                list.append("<data><chtype>terrestrial</chtype><sourceIndex>1</sourceIndex><physicalNum>").append(20 + major)
                        .append("</physicalNum><major>").append(major).append("</major><displayMajor>").append(major)
                        .append("</displayMajor><minor>0</minor><displayMinor>0</displayMinor><chname>TNT ").append(major)
                        .append("</chname></data>");
            }
            Http.reply(exchange, mPaired ? 200 : 401, list.append("</dataList></envelope>").toString());
            return;
        }
        String name = null;
        String value = null;
        StringBuilder line = new StringBuilder();
        Matcher m = TAG.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            if (m.group(1).equals("name")) {
                name = m.group(2);
                line.insert(0, name);
            } else {
                line.append(' ').append(m.group(1)).append('=').append(m.group(2));
                value = m.group(1).equals("value") ? m.group(2) : value;
            }
        }
        int status = 200;
        if ("showKey".equals(name)) {
            shownKey = String.format("%06d", new Random().nextInt(1000000));
        } else if ("hello".equals(name)) {
            mPaired = value != null && value.equals(shownKey);
            status = mPaired ? 200 : 401;
        } else if ("byebye".equals(name)) {
            mPaired = false;
        } else if (path.equals("/udap/api/command") && mPaired) {
            synchronized (commands) {
                commands.add(line.toString());
            }
        } else {
            status = 401;
        }
        Http.reply(exchange, status, "");
    }
}
