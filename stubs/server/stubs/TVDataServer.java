/*
 * Stand-in for the TV data server (../shared/api.md): serves the paths the model downloads from
 * stubs/data/tvdata.json, computing each answer from the request (any day's schedule from the
 * channels' day templates, search over names, titles and credits, buzz, audiences, catch-up
 * zappings, the RSS news, the config) and one placeholder image for any image path but the
 * channels' and bouquets' logos, which it has none of (the app then shows their names). Strings
 * in the data that start with "@/" are made absolute against this server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TVDataServer {

    private static final String BASE = "/api/mobile/v1";
    private static final long DAY = 86400L;

    private final HttpServer mServer;
    private final String mUrl;
    private final byte[] mImage;
    /** The whole data file; tests may change it (the config flags, say) while the server runs. */
    public final JSONObject data;
    /** Paths asked for, in order. */
    public final List<String> requests = new ArrayList<>();

    public TVDataServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/tvdata.json")), StandardCharsets.UTF_8));
        mImage = Files.readAllBytes(Paths.get("stubs/data/placeholder.png"));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String url() {
        return mUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (requests) {
            requests.add(path);
        }
        Object body;
        String type;
        try {
            body = answer(path, query);
            type = path.endsWith(".amtv") ? "application/x-amazintv"
                    : path.endsWith(".rss") ? "text/xml"
                    : path.endsWith(".jpg") ? "image/jpeg"
                    : path.endsWith(".png") ? "image/png"
                    : "application/json";
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
            type = "text/plain";
        }
        byte[] bytes = body == null ? new byte[0]
                : body instanceof byte[] ? (byte[]) body
                : body instanceof Value ? new MessagePack().write((Value) body)
                : absolute(body.toString()).getBytes(StandardCharsets.UTF_8);
        Http.reply(exchange, body == null ? 404 : 200, type, bytes);
    }

    private Object answer(String path, String query) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        Matcher m;
        if (path.endsWith(".png") || path.endsWith(".jpg")) {
            return path.startsWith(BASE + "/channels/") || path.startsWith(BASE + "/lineups/") ? null : mImage;
        }
        if (path.equals("/connect.rss")) {
            return rss(now);
        }
        if (!path.startsWith(BASE)) {
            return null;
        }
        path = path.substring(BASE.length());
        if (path.equals("/config/android")) {
            return data.getJSONObject("config");
        }
        if (path.equals("/lineups/fransat.amtv")) {
            JSONArray channels = new JSONArray();
            for (JSONObject channel : channels()) {
                JSONObject c = new JSONObject(channel.toString());
                c.remove("day");
                channels.put(c);
            }
            return map("version", 1, "channels", channels);
        }
        if ((m = match("/lineups/([^/]+)/schedules/(-?\\d+)\\.amtv", path)) != null) {
            return schedule(m.group(1), Long.parseLong(m.group(2)));
        }
        if ((m = match("/programs/(\\d+)\\.amtv", path)) != null) {
            JSONObject program = program(m.group(1), now);
            return program == null ? null : map("version", 1, "program", program);
        }
        if (path.equals("/tvseries/all.amtv")) {
            JSONArray all = new JSONArray();
            for (int i = 0; i < data.getJSONArray("tvseries").length(); i++) {
                JSONObject series = new JSONObject(data.getJSONArray("tvseries").getJSONObject(i).toString());
                series.remove("artworkList");
                series.remove("videoList");
                series.remove("episodes");
                all.put(series);
            }
            return map("tvseries", all);
        }
        if ((m = match("/tvseries/(\\d+)/(artworks|videos|airings|seasons/(\\d+))\\.amtv", path)) != null) {
            JSONObject series = series(Integer.parseInt(m.group(1)));
            if (series == null) {
                return null;
            }
            switch (m.group(2)) {
                case "artworks":
                    return map("version", 1, "artworks", series.optJSONArray("artworkList"));
                case "videos":
                    return map("videos", series.optJSONArray("videoList"));
                case "airings":
                    return map("version", 1, "airings", seriesAirings(series, now));
                default:
                    JSONArray episodes = new JSONArray();
                    JSONArray ids = series.getJSONObject("episodes").optJSONArray(m.group(3));
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        episodes.put(program(ids.getString(i), now));
                    }
                    return map("version", 1, "episodes", episodes);
            }
        }
        if ((m = match("/lineups/([^/]+)/search\\.json", path)) != null) {
            return search(m.group(1), URLDecoder.decode(param(query, "q"), "UTF-8"), now);
        }
        if (path.equals("/buzz/airings/now")) {
            JSONArray results = new JSONArray();
            for (Iterator<String> i = data.getJSONObject("buzz").keys(); i.hasNext(); ) {
                String channel = i.next();
                results.put(new JSONObject().put("channel", Integer.parseInt(channel)).put("buzz", data.getJSONObject("buzz").getInt(channel)));
            }
            return new JSONObject().put("results", results);
        }
        if (path.equals("/buzz/airings/last24h")) {
            JSONArray results = new JSONArray();
            int hours = 2;
            for (Iterator<String> i = data.getJSONObject("buzz").keys(); i.hasNext(); hours += 3) {
                String channel = i.next();
                results.put(new JSONObject().put("channel", Integer.parseInt(channel))
                        .put("start", now - hours * 3600L).put("buzz", data.getJSONObject("buzz").getInt(channel)));
            }
            return new JSONObject().put("results", results);
        }
        if (path.equals("/audience/yesterday")) {
            JSONArray audience = new JSONArray();
            for (Iterator<String> i = data.getJSONObject("audience").keys(); i.hasNext(); ) {
                String channel = i.next();
                audience.put(new JSONObject().put("channel", Integer.parseInt(channel)).put("viewers", data.getJSONObject("audience").getDouble(channel)));
            }
            return new JSONObject().put("version", 1).put("update", now).put("audience", audience);
        }
        if (path.equals("/zapping/all.json")) {
            JSONObject zapping = data.getJSONObject("zapping");
            JSONArray videos = new JSONArray();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (int i = 1; i <= zapping.getInt("days"); i++) {
                videos.put(new JSONObject().put("day", day.format(new Date((now - i * DAY) * 1000L)))
                        .put("video", new JSONObject().put("mobile", zapping.getString("video")))
                        .put("thumbnail", new JSONObject().put("256x144", zapping.getString("thumbnail"))
                                .put("512x288", zapping.getString("thumbnail"))));
            }
            return new JSONObject().put("videos", videos);
        }
        return null;
    }

    // -- data ---------------------------------------------------------------------------------

    private List<JSONObject> channels() throws Exception {
        List<JSONObject> channels = new ArrayList<>();
        JSONArray array = data.getJSONArray("channels");
        for (int i = 0; i < array.length(); i++) {
            channels.add(array.getJSONObject(i));
        }
        return channels;
    }

    private List<JSONObject> channels(String lineup) throws Exception {
        List<JSONObject> channels = new ArrayList<>();
        for (JSONObject channel : channels()) {
            if (channel.getJSONObject("lineups").has(lineup) || (lineup.equals("webtv") && channel.has("hls"))) {
                channels.add(channel);
            }
        }
        return channels;
    }

    private JSONObject series(int id) throws Exception {
        JSONArray all = data.getJSONArray("tvseries");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Calls back each airing of the channels between two segments: channel, start, packed. */
    private interface AiringVisitor {
        void visit(JSONObject channel, long start, JSONArray packed) throws Exception;
    }

    private void eachAiring(List<JSONObject> channels, long firstSegment, long lastSegment, AiringVisitor visitor) throws Exception {
        for (JSONObject channel : channels) {
            for (long segment = firstSegment; segment <= lastSegment; segment++) {
                long start = segment * DAY;
                JSONArray day = channel.getJSONArray("day");
                for (int i = 0; i < day.length(); i++) {
                    visitor.visit(channel, start, day.getJSONArray(i));
                    start += day.getJSONArray(i).getInt(0) * 60L;
                }
            }
        }
    }

    private Value schedule(String lineup, long segment) throws Exception {
        List<Value> entries = new ArrayList<>();
        for (JSONObject channel : channels(lineup)) {
            entries.add(ValueFactory.createIntegerValue(channel.getInt("id")));
            entries.add(value(new JSONObject().put("start", segment * DAY).put("airings", channel.getJSONArray("day"))));
        }
        return map("version", 1, "schedule", ValueFactory.createMapValue(entries.toArray(new Value[0])));
    }

    /** A program of the data, or one made from the airing that carries its id, with its airings. */
    private JSONObject program(final String id, long now) throws Exception {
        final JSONObject[] found = { data.getJSONObject("programs").optJSONObject(id) };
        final JSONArray airings = new JSONArray();
        long today = now / DAY;
        eachAiring(channels(), today - 1, today + 6, (channel, start, packed) -> {
            if (String.valueOf(packed.getLong(1)).equals(id)) {
                airings.put(new JSONObject().put("channel", channel.getInt("id")).put("airtime", start));
                if (found[0] == null) {
                    found[0] = new JSONObject().put("title", packed.getString(5)).put("runtime", packed.getInt(0))
                            .put("summary", packed.getString(6));
                }
            }
        });
        if (found[0] == null) {
            return null;
        }
        return new JSONObject(found[0].toString()).put("airings", airings);
    }

    private JSONArray seriesAirings(JSONObject series, long now) throws Exception {
        final JSONArray airings = new JSONArray();
        final JSONObject episodes = series.getJSONObject("episodes");
        long today = now / DAY;
        eachAiring(channels(), today, today + 6, (channel, start, packed) -> {
            for (Iterator<String> i = episodes.keys(); i.hasNext(); ) {
                String season = i.next();
                JSONArray ids = episodes.getJSONArray(season);
                for (int e = 0; e < ids.length(); e++) {
                    if (ids.getString(e).equals(String.valueOf(packed.getLong(1)))) {
                        airings.put(new JSONObject().put("channel", channel.getInt("id")).put("airtime", start)
                                .put("season", Integer.parseInt(season)).put("episode", e + 1));
                    }
                }
            }
        });
        return airings;
    }

    private JSONObject search(String lineup, String q, long now) throws Exception {
        final String query = q.toLowerCase(Locale.FRENCH);
        JSONArray channels = new JSONArray();
        final JSONArray airings = new JSONArray();
        JSONArray series = new JSONArray();
        List<JSONObject> lineupChannels = channels(lineup);
        for (JSONObject channel : lineupChannels) {
            if (channel.getString("name").toLowerCase(Locale.FRENCH).contains(query)) {
                channels.put(channel.getInt("id"));
            }
        }
        long today = now / DAY;
        eachAiring(lineupChannels, today, today + 2, (channel, start, packed) -> {
            JSONObject program = data.getJSONObject("programs").optJSONObject(String.valueOf(packed.getLong(1)));
            String credits = program == null ? "" : String.valueOf(program.opt("credits")).toLowerCase(Locale.FRENCH);
            if (packed.getString(5).toLowerCase(Locale.FRENCH).contains(query) || credits.contains("\"name\":\"" + query)) {
                airings.put(new JSONObject().put("channel", channel.getInt("id")).put("start", start).put("packed", packed));
            }
        });
        JSONArray all = data.getJSONArray("tvseries");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("title").toLowerCase(Locale.FRENCH).contains(query)) {
                series.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id")));
            }
        }
        return new JSONObject().put("channels", channels).put("airings", airings).put("tvseries", series);
    }

    private String rss(long now) throws Exception {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>Actualités</title>\n");
        JSONArray news = data.getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.getJSONObject(i);
            rss.append("<item><title>").append(xml(item.getString("title"))).append("</title>")
                    .append("<link>@/news/").append(i + 1).append("</link>")
                    .append("<description>").append(xml(item.getString("description"))).append("</description>")
                    .append("<pubDate>").append(date.format(new Date((now - item.getInt("hours") * 3600L) * 1000L))).append("</pubDate>")
                    .append("<dc:creator>").append(xml(item.getString("creator"))).append("</dc:creator>");
            if (item.has("image")) {
                rss.append("<enclosure type=\"image/jpeg\" url=\"").append(item.getString("image")).append("\"/>");
            }
            rss.append("</item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    // -- helpers ------------------------------------------------------------------------------

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String absolute(String text) {
        return text.replace("\"@\\/", "\"" + mUrl.replace("/", "\\/") + "\\/")
                .replace("\"@/", "\"" + mUrl + "/").replace(">@/", ">" + mUrl + "/");
    }

    private Value map(Object... keysAndValues) throws Exception {
        Value[] values = new Value[keysAndValues.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = value(keysAndValues[i]);
        }
        return ValueFactory.createMapValue(values);
    }

    private Value value(Object o) throws Exception {
        if (o instanceof Value) {
            return (Value) o;
        } else if (o instanceof JSONObject) {
            JSONObject object = (JSONObject) o;
            List<Value> values = new ArrayList<>();
            for (Iterator<String> i = object.keys(); i.hasNext(); ) {
                String key = i.next();
                values.add(ValueFactory.createRawValue(key));
                values.add(value(object.get(key)));
            }
            return ValueFactory.createMapValue(values.toArray(new Value[0]));
        } else if (o instanceof JSONArray) {
            JSONArray array = (JSONArray) o;
            Value[] values = new Value[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = value(array.get(i));
            }
            return ValueFactory.createArrayValue(values);
        } else if (o instanceof Integer || o instanceof Long) {
            return ValueFactory.createIntegerValue(((Number) o).longValue());
        } else if (o instanceof Number) {
            return ValueFactory.createFloatValue(((Number) o).doubleValue());
        } else if (o instanceof Boolean) {
            return ValueFactory.createBooleanValue((Boolean) o);
        } else if (o == null || o == JSONObject.NULL) {
            return ValueFactory.createNilValue();
        }
        String text = o.toString();
        return ValueFactory.createRawValue(text.startsWith("@/") ? mUrl + text.substring(1) : text);
    }
}
