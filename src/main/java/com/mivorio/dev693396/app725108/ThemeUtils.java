package com.mivorio.dev693396.app725108;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the current theme and of the toolbar's theme.
 */
final class ThemeUtils {
    static int getAttrResourceId(Context context, int attr) {
        return ThemeAttributes.getResourceIdAttribute(context, attr);
    }

    /** The app's theme with the toolbar style laid over it. */
    static Resources.Theme getToolbarTheme(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the app theme first, so the style only overrides what it sets.
        theme.setTo(context.getTheme());
        // force true lets the style replace attributes the app theme already set.
        theme.applyStyle(style, true);
        return theme;
    }

    /** The colour of text and icons on the toolbar. */
    static int getControlColor(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(android.R.attr.textColorPrimary, value, true);
        // A colour state list gives its default colour. An inline colour is read straight from
        // data.
        return value.resourceId != 0 ? theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor() : value.data;
    }

    /** The control colour at the toolbar theme's disabled alpha, for controls that are off. */
    static int getDimmedColor(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        // Falls back to half alpha when the theme has no disabledAlpha.
        float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Scales only the alpha: with alpha 255 and 0.5, Math.round(127.5f) gives 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    private ThemeUtils() {
    }
}
