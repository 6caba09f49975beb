/*
 * Small replacement for the chilicat m3u8 parser (not served): reads a playlist's entries with the
 * bandwidth of their #EXT-X-STREAM-INF line.
 */
package net.chilicat.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayList {

    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");

    private final List<Element> mElements = new ArrayList<Element>();

    /**
     * Keeps only the URI lines, each with the BANDWIDTH of the stream-inf line just before it (0
     * if there is none). All other tags go unread and unchecked.
     */
    public static PlayList parse(InputStream in) throws IOException {
        PlayList playList = new PlayList();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        int bandwidth = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                Matcher m = BANDWIDTH.matcher(line);
                bandwidth = m.find() ? Integer.parseInt(m.group(1)) : 0;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                playList.mElements.add(new Element(URI.create(line), new PlayListInfo(bandwidth)));
                bandwidth = 0;
            }
        }
        return playList;
    }

    public List<Element> getElements() {
        return mElements;
    }
}
