/*
 * Builds a playable stream address for a program video. The static factory sets the title and ids.
 * getSource composes a token from the app id, mdid, current Unix seconds and a random number,
 * signs it with the hex SHA-1 of the token plus the stream key, and fills both into the playlist
 * template. Each call yields a fresh token and so a different address.
 */
package com.velnemex.fransat.model;

import android.net.Uri;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TVProgramVideo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mdid;
    private String psid;
    private URL source;
    public String title;

    /**
     * The first %s takes psid, the second the encoded token and the third the encoded signature;
     * %% emits a literal percent sign.
     */
    private static final String PARIS_STREAM_URL_TEMPLATE = "http://lb.streamer.paristream.net/uniquev/smil:%s.smil/playlist.m3u8?ps_t=%s%%7C%s";
    private static final String PARIS_STREAM_APPID = "YOUR_PARIS_STREAM_APP_ID";
    private static final String PARIS_STREAM_KEY = "YOUR_PARIS_STREAM_KEY";
    private final static char TOKEN_SEPARATOR = '|';

    private final static int CC_SHA1_DIGEST_LENGTH = 20;

    /**
     * With mdid 42 the token reads the app id, '|42,v|', the seconds, '|' and then a number from
     * 10000000 to 10000008, since Math.random() times 9 stays below 9 and the cast truncates.
     */
    private String unsignedToken() {
        return String.format("%s%c%s,v%c%d%c%d",
                             PARIS_STREAM_APPID, TOKEN_SEPARATOR, mdid,
                             TOKEN_SEPARATOR, System.currentTimeMillis() / 1000,
                             TOKEN_SEPARATOR, (int)(10000000 + Math.random() * 9)
                           );
    }

    // the token is signed with the SHA-1 of the token followed by the stream key
    private Uri sourceWithUnsignedToken(String unsignedToken) {
        String toHash = String.format("%s%s",unsignedToken,PARIS_STREAM_KEY);
        try {
            String sha1 = AeSimpleSHA1.SHA1(toHash);
            // Token and signature are URL-encoded so the separators and commas in the token
            // survive inside the query string.
            return Uri.parse(String.format(PARIS_STREAM_URL_TEMPLATE, psid, URLEncoder.encode(unsignedToken, "UTF-8"), URLEncoder.encode(sha1, "UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            // Any hashing or encoding failure is logged and becomes a null address, which is what
            // getSource then returns.
            return null;
        }
    }

    public Uri getSource() {
        return sourceWithUnsignedToken(unsignedToken());
    }

    public static TVProgramVideo video(String title, int mdid, String psid) {
        TVProgramVideo video = new TVProgramVideo();
        video.title = title;
        video.mdid = mdid;
        video.psid = psid;
        return video;
    }

    @Override
    public String toString() {
        return String.format("<TVProgramVideo md-id:%d ps-id:'%s'>", mdid, psid);
    }

    private static class AeSimpleSHA1 {

        private static String convertToHex(byte[] data) {
            StringBuilder buf = new StringBuilder();
            for (byte aData : data) {
                // The do-while runs twice per byte, high nibble then low, so byte 0xAF gives 'a'
                // then 'f' and a 20-byte SHA-1 digest gives 40 characters.
                int halfbyte = (aData >>> 4) & 0x0F;
                int two_halfs = 0;
                do {
                    buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                    halfbyte = aData & 0x0F;
                } while (two_halfs++ < 1);
            }
            return buf.toString();
        }

        public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            return convertToHex(md.digest());
        }
    }
}
