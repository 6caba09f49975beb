/*
 * Small replacement for the chilicat m3u8 parser (not served): a variant's stream information.
 */
package net.chilicat.m3u8;

public class PlayListInfo {

    private final int mBandwidth;

    PlayListInfo(int bandwidth) {
        mBandwidth = bandwidth;
    }

    public int getBandWitdh() {
        return mBandwidth;
    }
}
