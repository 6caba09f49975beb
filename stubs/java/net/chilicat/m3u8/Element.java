/*
 * Small replacement for the chilicat m3u8 parser (not served): one playlist entry.
 */
package net.chilicat.m3u8;

import java.net.URI;

public class Element {

    private final URI mUri;
    private final PlayListInfo mInfo;

    Element(URI uri, PlayListInfo info) {
        mUri = uri;
        mInfo = info;
    }

    public URI getURI() {
        return mUri;
    }

    public PlayListInfo getPlayListInfo() {
        return mInfo;
    }
}
