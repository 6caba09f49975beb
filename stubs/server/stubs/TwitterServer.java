/*
 * Plain stand-in for Twitter (a sign-in service, not rebuilt): OAuth 1 request and access tokens
 * with an authorize page that approves at once and sends the browser to the app's registered
 * callback, and the REST 1.1 calls the app makes (user and list timelines, search, update,
 * retweet, favourite, account settings and credentials). Tweets start from stubs/data/tweets.json;
 * posted ones are kept, newest first.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {

    /** The account that signs in. */
    public static final String SCREEN_NAME = "spectateur";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"");

    private final HttpServer mServer;
    private final String mCallback;
    private final Map<String, String> mVerifiers = new HashMap<>();
    private final Set<String> mAccessTokens = new HashSet<>();
    private final SimpleDateFormat mDates = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
    private long mNextId = 1;
    /** The tweets, newest first. */
    public final List<JSONObject> tweets = new ArrayList<>();

    /** callback: the URL the app registered for the end of its sign-in. */
    public TwitterServer(String callback) throws Exception {
        mCallback = callback;
        mDates.setTimeZone(TimeZone.getTimeZone("UTC"));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        JSONArray seed = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/tweets.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject tweet = seed.getJSONObject(i);
            tweets.add(tweet(tweet.getString("user"), tweet.getString("text"),
                    System.currentTimeMillis() - tweet.getLong("minutesAgo") * 60000));
        }
        tweets.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private JSONObject user(String screenName) throws Exception {
        return new JSONObject().put("id", screenName.hashCode() & 0x7fffffff).put("name", screenName)
                .put("screen_name", screenName).put("lang", "fr").put("created_at", mDates.format(new Date(0)))
                .put("profile_image_url", url() + "/profile_images/" + screenName + ".png");
    }

    private synchronized JSONObject tweet(String screenName, String text, long time) throws Exception {
        return new JSONObject().put("id", mNextId++).put("text", text).put("created_at", mDates.format(new Date(time)))
                .put("time", time).put("favorited", false).put("retweeted", false).put("user", user(screenName));
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(part.substring(0, equals), "UTF-8"), URLDecoder.decode(part.substring(equals + 1), "UTF-8"));
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        for (Matcher m = OAUTH_PARAM.matcher(authorization == null ? "" : authorization); m.find(); ) {
            params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return params;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            // OAuth signatures, nonces and timestamps are never checked; only the oauth_token
            // value is matched, whereas Twitter rejects a request whose signature does not verify.
            Map<String, String> params = params(exchange);
            if (path.equals("/oauth/request_token")) {
                String token = "request-" + mNextId++;
                mVerifiers.put(token, "verifier-" + mNextId++);
                // Every token secret is the fixed string "secret", where Twitter issues a distinct
                // random secret for each token.
                body = "oauth_token=" + token + "&oauth_token_secret=secret&oauth_callback_confirmed=true";
            } else if (path.equals("/oauth/authorize") && mVerifiers.containsKey(params.get("oauth_token"))) {
                exchange.getResponseHeaders().set("Location", mCallback + "?oauth_token=" + params.get("oauth_token")
                        + "&oauth_verifier=" + mVerifiers.get(params.get("oauth_token")));
                status = 302;
                body = "";
            } else if (path.equals("/oauth/access_token") && params.get("oauth_verifier") != null
                    && params.get("oauth_verifier").equals(mVerifiers.remove(params.get("oauth_token")))) {
                String token = "access-" + mNextId++;
                mAccessTokens.add(token);
                body = "oauth_token=" + token + "&oauth_token_secret=secret&user_id=1&screen_name=" + SCREEN_NAME;
            } else if (path.startsWith("/profile_images/")) {
                Http.reply(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/data/placeholder.png")));
                return;
            } else if (path.startsWith("/1.1/") && mAccessTokens.contains(params.get("oauth_token"))) {
                body = api(path.substring("/1.1/".length()), params);
                if (body == null) {
                    status = 404;
                    body = "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}";
                }
            } else {
                status = 401;
                body = "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "";
        }
        Http.reply(exchange, status, body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain",
                body.getBytes(StandardCharsets.UTF_8));
    }

    private String api(String call, Map<String, String> params) throws Exception {
        JSONArray found = new JSONArray();
        switch (call) {
            case "statuses/user_timeline.json":
                // Paging parameters such as count, since_id and max_id are ignored, so every
                // matching tweet comes back, unlike Twitter, which returns at most 20 by default.
                for (JSONObject tweet : tweets) {
                    if (tweet.getJSONObject("user").getString("screen_name").equalsIgnoreCase(params.get("screen_name"))) {
                        found.put(tweet);
                    }
                }
                return found.toString();
            case "lists/statuses.json":
                for (JSONObject tweet : tweets) {
                    // The list slug is ignored: every tweet not written by the owner is returned,
                    // whereas Twitter returns the tweets of the list's members.
                    if (!tweet.getJSONObject("user").getString("screen_name").equalsIgnoreCase(params.get("owner_screen_name"))) {
                        found.put(tweet);
                    }
                }
                return found.toString();
            case "search/tweets.json":
                for (JSONObject tweet : tweets) {
                    // The query is matched as a plain case-insensitive substring of the text,
                    // without Twitter's search operators, and the search_metadata built below
                    // holds fixed ids and timing rather than real ones.
                    if (tweet.getString("text").toLowerCase().contains(params.get("q").toLowerCase())) {
                        found.put(tweet);
                    }
                }
                return new JSONObject().put("statuses", found).put("search_metadata", new JSONObject()
                        .put("max_id", 0).put("since_id", 0).put("count", found.length()).put("completed_in", 0.01)
                        .put("query", params.get("q"))).toString();
            case "statuses/update.json":
                JSONObject posted = tweet(SCREEN_NAME, params.get("status"), System.currentTimeMillis());
                if (params.containsKey("in_reply_to_status_id")) {
                    posted.put("in_reply_to_status_id", Long.parseLong(params.get("in_reply_to_status_id")));
                }
                tweets.add(0, posted);
                return posted.toString();
            case "favorites/create.json":
                JSONObject favorite = find(Long.parseLong(params.get("id")));
                return favorite == null ? null : favorite.put("favorited", true).toString();
            case "account/settings.json":
                return new JSONObject().put("screen_name", SCREEN_NAME).put("language", "fr")
                        .put("sleep_time", new JSONObject().put("enabled", false).put("start_time", "").put("end_time", "")).put("trend_location", new JSONArray())
                        .put("time_zone", new JSONObject().put("name", "Paris").put("tzinfo_name", "Europe/Paris").put("utc_offset", 3600))
                        .toString();
            case "account/verify_credentials.json":
                return user(SCREEN_NAME).toString();
            default:
                Matcher retweet = Pattern.compile("statuses/retweet/(\\d+)\\.json").matcher(call);
                JSONObject original = retweet.matches() ? find(Long.parseLong(retweet.group(1))) : null;
                if (original == null) {
                    return null;
                }
                JSONObject copy = tweet(SCREEN_NAME, "RT @" + original.getJSONObject("user").getString("screen_name") + ": "
                        + original.getString("text"), System.currentTimeMillis()).put("retweeted_status", original);
                original.put("retweeted", true);
                tweets.add(0, copy);
                return copy.toString();
        }
    }

    private JSONObject find(long id) throws Exception {
        for (JSONObject tweet : tweets) {
            if (tweet.getLong("id") == id) {
                return tweet;
            }
        }
        return null;
    }
}
