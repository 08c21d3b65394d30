package com.lanreren.musicdownloader.song_android_util;

import java.util.Locale;

public class Util {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    /**
     * A readable size such as "1.5 MB"; si counts in units of 1000 rather than 1024.
     */
    public static String bytesToString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %s", bytes / Math.pow(unit, exp), UNITS[exp]);
    }
}
