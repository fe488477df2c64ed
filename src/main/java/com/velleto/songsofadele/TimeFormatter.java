package com.velleto.songsofadele;

import java.util.Locale;

/**
 * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative times give "0:00".
 */
public class TimeFormatter
{
    public static String format(int ms)
    {
        if (ms < 0) return "0:00";
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
