/*
 * Integer division drops partial seconds, so 59999 ms shows as "0:59".
 */
package com.lorvaza.sfxclashroyale;

/**
 * Formats a playback position in ms as the screens show it: "m:ss", or "h:mm:ss" from an hour on.
 */
public class TimeFormatter {

    public static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        // 3725000 ms is 3725 s, or 1 h, 2 min and 5 s, which gives "1:02:05".
        if (hours > 0) return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
