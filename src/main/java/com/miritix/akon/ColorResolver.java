/*
 * Looks up the theme's primary colour through ThemeUtils and formats any colour as six hex digits.
 */
package com.miritix.akon;

import android.content.Context;

import java.util.Locale;

/**
 * The screen's default colour: the theme's colorPrimary.
 */
public class ColorResolver {

    public static int resolve(Context context) {

        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The colour as "#RRGGBB"; the alpha is left out.
     */
    public static String describe(Context context, int color) {

        // Masking keeps the low 24 bits, so 0x803F51B5 prints as #3F51B5.
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
