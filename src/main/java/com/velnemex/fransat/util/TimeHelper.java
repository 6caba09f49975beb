/*
 * Works in Unix seconds and local time: finds where the local day around a timestamp starts and
 * ends, and picks a "tonight" moment.
 */
package com.velnemex.fransat.util;

import java.util.TimeZone;

public class TimeHelper {

	public static long DurationOfADay = 86400L;

	public static long TonightOffset = 75900L;

	public static long TonightCapOffset = 79200L;

	public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long tonight() {
        return tonightForTime(now());
    }

    public static long tonightForTime(long time) {
        long tonightStart = startOfDay(time) + TonightOffset;
        // Before 22:00 local (79200 s) this returns 21:05 that day (75900 s), even once 21:05 has
        // passed; from 22:00 on it returns time itself.
        return time < (startOfDay(time) + TonightCapOffset) ? tonightStart : time;
    }

    public static long startOfDay(long timeStamp) {
        // The zone's offset at that time, daylight saving time included.
        long currentOffset = TimeZone.getDefault().getOffset(timeStamp * 1000L) / 1000;
        // Example at UTC+1: 01:30 local rounds down to local midnight, returned as 23:00 UTC the
        // day before.
        return (long) (Math.floor((double) (timeStamp + currentOffset) / DurationOfADay) * DurationOfADay)
                - currentOffset;
    }

    public static long endOfDay(long timeStamp) {
        return startOfDay(timeStamp) + DurationOfADay;
    }

}
