/*
 * Plain stand-in for the Free box's recorder (a device, not rebuilt): it accepts one account over
 * the HTTP calls FreeHelper makes (/pvr/login, /pvr/logout, /pvr/record, /pvr/cancel) and keeps
 * the recordings programmed on it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Gives each successful login a random UUID session and answers 403 to every other path unless the
 * form carries a live session; each recording is kept as its posted form without the session
 * field.
 */
public class FreeBoxServer {

    private final HttpServer mServer;
    private final String mLogin;
    private final String mPassword;
    private final Set<String> mSessions = new HashSet<>();
    /** The recordings programmed: channel, start, end and title of each. */
    public final List<Map<String, String>> recordings = new ArrayList<>();

    public FreeBoxServer(String login, String password) throws IOException {
        mLogin = login;
        mPassword = password;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/pvr/", this::handle);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        int status = 403;
        String body = "";
        if (path.equals("/pvr/login")) {
            if (mLogin.equals(form.get("login")) && mPassword.equals(form.get("password"))) {
                body = UUID.randomUUID().toString();
                mSessions.add(body);
                status = 200;
            }
        } else if (mSessions.contains(form.get("session"))) {
            status = 200;
            if (path.equals("/pvr/logout")) {
                mSessions.remove(form.get("session"));
            } else if (path.equals("/pvr/record")) {
                form.remove("session");
                recordings.add(form);
            } else if (path.equals("/pvr/cancel")) {
                recordings.removeIf(r -> r.get("channel").equals(form.get("channel")) && r.get("title").equals(form.get("title")));
            } else {
                status = 404;
            }
        }
        Http.reply(exchange, status, body);
    }
}
