/*
 * Turns a screen's position in the activity class list into its title string, falling back to the
 * app's name.
 */
package com.ellador.lagudianpiesesha;

import android.content.Context;

/**
 * The titles of the top-level activities, in the order of R.array.activity_000_classes.
 */
final class ActivityTitles {
    private static final int[] TITLES = {R.string.Audio472980_activity_title};

    private ActivityTitles() {
    }

    /**
     * An index outside the list, such as -1 for a class that is not in it, gives the app's name.
     */
    static String getTitle(Context context, int classIndex) {
        // TITLES holds one entry, so only index 0 yields a screen title, while 1 or -1 gives
        // app_name.
        return context.getString(classIndex >= 0 && classIndex < TITLES.length ? TITLES[classIndex] : R.string.app_name);
    }
}
