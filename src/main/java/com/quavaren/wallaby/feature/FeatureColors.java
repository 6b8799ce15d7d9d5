/*
 * Reads an optional foreground color string from a feature's colors object and parses it once with
 * Color.parseColor. getColorOrDefault lets callers fall back to their own color when it was unset.
 */
package com.quavaren.wallaby.feature;

import android.graphics.Color;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * The colors a feature sets under "colors" in its settings. An unset color is null.
 */
public class FeatureColors {
    private static final String COLOR_FOREGROUND = "foreground";

    @Nullable
    private final Integer _foreground;

    FeatureColors(@Nullable JsonObject colors) {
        String foreground = Feature.getSettingString(COLOR_FOREGROUND, colors);
        // A present but malformed color string makes parseColor throw IllegalArgumentException, so
        // the feature's construction fails.
        _foreground = foreground != null ? Color.parseColor(foreground) : null;
    }

    @Nullable
    public Integer getForeground() {
        return _foreground;
    }

    public static int getColorOrDefault(@Nullable Integer color, int defaultColor) {
        return color != null ? color : defaultColor;
    }
}
