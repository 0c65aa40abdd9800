/*
 * Reads single colours and resource ids out of Android themes, and derives two colours from plain
 * ARGB ints by arithmetic alone. Each theme reader looks up one attribute and returns a fallback
 * when nothing resolves. The background read works on a private copy of the context's theme, so
 * the overlay never touches the context. Its result can then feed the foreground and inactive
 * colour helpers.
 */
package com.miritix.akon;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from themes, and the colours derived from them for the toolbar and the controls.
 */
public class ThemeUtils {

    /**
     * The colour the context's theme gives the attribute; 0 when it gives none.
     */
    public static int getAttrColor(Context context, int attr) {

        // The one-element array puts the wanted attribute at index 0 of the returned TypedArray;
        // recycle() below must come after the read.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });

        int color = values.getColor(0, 0);

        values.recycle();

        return color;
    }

    /**
     * The resource (such as a style) the context's theme names for the attribute; 0 when unset.
     */
    public static int getThemeAttrResId(Context context, int attr) {

        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, value, true)) {

            return value.resourceId;
        }

        return 0;
    }

    /**
     * The android:colorBackground of the context's theme with the theme overlay applied; -1
     * when it has none.
     */
    public static int getBackgroundColor(Context context, int themeResId) {

        Resources.Theme theme = context.getResources().newTheme();

        theme.setTo(context.getTheme());

        // With force true, the overlay's values replace any the copied theme already sets.
        theme.applyStyle(themeResId, true);

        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });

        int color = values.getColor(0, -1);

        values.recycle();

        return color;
    }

    /**
     * Black on a light background, white on a dark one (perceived brightness of 50% or more is
     * light).
     */
    public static int getForegroundColor(int backgroundColor) {

        // The weights add up to 1000, so the result stays in 0..255. For 0x808080 it is (299 + 587
        // + 114) * 128 / 1000 = 128, which counts as light and gets black; pure blue gives 114 *
        // 255 / 1000 = 29 and gets white.
        int brightness = (299 * Color.red(backgroundColor) + 587 * Color.green(backgroundColor)
                + 114 * Color.blue(backgroundColor)) / 1000;

        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The accent moved half way toward the background, keeping the accent's alpha: visible, but
     * dimmer than the accent.
     */
    public static int getInactiveColor(int backgroundColor, int accentColor) {

        // Each channel is the integer mean, so accent 255,0,0 over background 0,0,0 gives 127,0,0.
        return Color.argb(Color.alpha(accentColor),
                (Color.red(accentColor) + Color.red(backgroundColor)) / 2,
                (Color.green(accentColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(accentColor) + Color.blue(backgroundColor)) / 2);
    }
}
