package com.ellador.lagudianpiesesha;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; e.g. 65000 gives "1:05" and 3725000 "1:02:05".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
