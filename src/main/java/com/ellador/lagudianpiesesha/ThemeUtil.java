package com.ellador.lagudianpiesesha;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * The colour the theme gives the attribute, or 0xffffffff when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0xffffffff;
    }

    /**
     * The theme resource the attribute names, or 0 when the theme has none.
     */
    static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context themeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int primaryColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The colour of a control that is off: the given colour at half its alpha.
     */
    static int adjustColor(Context context, int color) {
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }
}
