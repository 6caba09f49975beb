/*
 * Stand-in for the SynchroScreen audio detection server (../shared/synchroscreen.md §3): serves
 * the configuration XML and answers POST <url>/compare by matching the signature against the
 * fingerprints of the audio that the run assigns to each channel, computed with the library's own
 * fingerprint. It answers the channel's zap number as idFound, or result 0 when nothing matches.
 * play() feeds the run's microphone (Robolectric's ShadowAudioRecord) with a channel's audio.
 */
package stubs;

import com.midevik.synchroscreenlib.signatureMaker.SSSignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class SynchroScreenServer {

    public static final String CUSTOMER = "YOUR_SYNCHROSCREEN_CLIENT_ID";
    /** Bit error rate under which a signature matches a channel. */
    private static final double MATCH = 0.35;

    private final HttpServer mServer;
    private final String mUrl;
    private final Map<Integer, int[]> mReferences = new LinkedHashMap<>();
    private final Map<Integer, String> mNames = new LinkedHashMap<>();
    /** The compare requests received, bodies as parsed. */
    public final List<JSONObject> compares = new ArrayList<>();
    /** The HTTP status of the compare answers; a test sets another to make the server fail. */
    public volatile int compareStatus = 200;

    public SynchroScreenServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The base that XMLParser.URL_CONFIG takes. */
    public String configBase() {
        return mUrl + "/synchroscreen/conf/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Gives a channel its audio, played in a loop. */
    public synchronized void addChannel(int zap, String name, byte[] pcm) {
        byte[] looped = new byte[pcm.length * 2];
        System.arraycopy(pcm, 0, looped, 0, pcm.length);
        System.arraycopy(pcm, 0, looped, pcm.length, pcm.length);
        mReferences.put(zap, SSSignature.fingerprint(looped, looped.length));
        mNames.put(zap, name);
    }

    /** Seconds of 16-bit mono noise at 44.1 kHz, the same for the same seed. */
    public static byte[] audio(long seed, int seconds) {
        Random random = new Random(seed);
        byte[] pcm = new byte[seconds * 44100 * 2];
        for (int i = 0; i < pcm.length; i += 2) {
            int sample = (int) (random.nextGaussian() * 4000);
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** The microphone hears the audio in a loop, a second of audio every 30 ms. */
    public static void play(final byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int mPosition;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = pcm[mPosition];
                    mPosition = (mPosition + 1) % pcm.length;
                }
                return size;
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if (path.startsWith("/synchroscreen/conf/" + CUSTOMER + "/") && path.endsWith(".xml")) {
                body = config(path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            } else if (path.equals("/ss/compare")) {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(request);
                synchronized (compares) {
                    compares.add(json);
                }
                status = compareStatus;
                body = compare(json).toString();
            } else {
                status = 404;
                body = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "";
        }
        Http.reply(exchange, status, path.endsWith(".xml") ? "text/xml" : "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String config(String configurationId) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<synchroscreen url=\"")
                .append(mUrl).append("/ss\" configurationID=\"").append(configurationId).append("\" customerID=\"")
                .append(CUSTOMER).append("\" type=\"live\" listID=\"\">\n")
                .append("<scenario><step delay=\"2\" count=\"5\" size=\"5\" nbCheck=\"2\"/></scenario>\n<sidList>");
        for (Map.Entry<Integer, String> channel : mNames.entrySet()) {
            xml.append("<sid value=\"").append(channel.getKey()).append("\" name=\"").append(channel.getValue()).append("\"/>");
        }
        return xml.append("</sidList>\n</synchroscreen>\n").toString();
    }

    private synchronized JSONObject compare(JSONObject request) throws Exception {
        byte[] signature = Base64.getDecoder().decode(request.getString("signature64"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(signature));
        int[] words = new int[signature.length / 4];
        for (int i = 0; i < words.length; i++) {
            words[i] = in.readInt();
        }
        JSONObject answer = new JSONObject().put("requestId", request.getInt("requestId")).put("result", 0);
        double best = MATCH;
        for (Map.Entry<Integer, int[]> reference : mReferences.entrySet()) {
            int[] known = reference.getValue();
            for (int offset = 0; offset + words.length <= known.length; offset++) {
                int errors = 0;
                for (int i = 0; i < words.length; i++) {
                    errors += Integer.bitCount(words[i] ^ known[offset + i]);
                }
                double rate = errors / (32.0 * Math.max(words.length, 1));
                if (rate < best) {
                    best = rate;
                    answer.put("result", 1).put("idFound", String.valueOf(reference.getKey()))
                            .put("time_offset", (offset % (known.length / 2)) / 25.0);
                }
            }
        }
        return answer;
    }
}
