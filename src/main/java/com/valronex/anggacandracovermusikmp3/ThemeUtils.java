/*
 * resolveThemeResId yields a style id, and obtainThemeAttributes layers that style onto a copy of
 * the context's theme. getTextColor and getSecondaryColor then read colours from the resulting
 * Theme, while resolveColor reads straight from the context's own theme. Each reader recycles its
 * TypedArray in a finally block, so the array is returned even when reading throws.
 */
package com.valronex.anggacandracovermusikmp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the activity theme and from theme overlays it names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style resource a theme attribute such as R.attr.toolbar_theme points to, or 0 when the
     * theme does not set it.
     */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows attribute references to their end, so the id is that of the final
        // style; 0 is never a valid resource id, which makes it safe as the unset marker.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The activity theme with the given style (a theme overlay) applied on top, for the colour
     * getters below.
     */
    public static Resources.Theme obtainThemeAttributes(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context theme first means the overlay changes only the attributes it sets;
        // the force flag lets its values replace ones already present.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The primary text colour of the theme (android:textColorPrimary), black when it has none.
     */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray attributes = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return attributes.getColor(0, Color.BLACK);
        } finally {
            attributes.recycle();
        }
    }

    /**
     * A dimmed form of baseColor: its alpha scaled by the theme's android:disabledAlpha (0.5 when
     * the theme has none).
     */
    public static int getSecondaryColor(Resources.Theme theme, int baseColor) {
        TypedArray attributes = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = attributes.getFloat(0, 0.5f);
        } finally {
            attributes.recycle();
        }
        // For baseColor 0xFF202020 and alpha 0.5, 255 × 0.5 = 127.5 rounds to 128 (0x80), giving
        // 0x80202020; a fully transparent colour stays transparent.
        int dimmed = Math.round(Color.alpha(baseColor) * alpha);
        // Masking with 0x00FFFFFF keeps the red, green and blue bytes and clears the old alpha
        // before the dimmed one is shifted into the top byte.
        return (baseColor & 0x00FFFFFF) | (dimmed << 24);
    }

    /**
     * The colour value of a colour attribute such as R.attr.colorPrimary, 0 when the theme does
     * not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        try {
            // The default 0 is transparent black, so a theme that sets a transparent colour looks
            // the same as one that sets nothing.
            return attributes.getColor(0, 0);
        } finally {
            attributes.recycle();
        }
    }
}
