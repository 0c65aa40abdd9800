/*
 * Turns a millisecond count into a clock string, dropping any fraction of a second.
 */
package com.miritix.akon;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour on. Negative times show as 0:00.
     */
    public static String format(int millisecs) {

        int seconds = Math.max(millisecs, 0) / 1000;

        int hours = seconds / 3600;

        // For 3725000 ms: 3725 s, hours 1, minutes 62 % 60 = 2, seconds 5, printed as "1:02:05";
        // below an hour the modulo changes nothing.
        int minutes = seconds / 60 % 60;

        if (hours > 0) {

            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
