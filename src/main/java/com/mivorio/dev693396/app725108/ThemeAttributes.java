package com.mivorio.dev693396.app725108;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads attributes of the current theme.
 */
final class ThemeAttributes {
    /** Returns the attribute's string, or null when the theme does not set it. */
    static String getStringAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // value.string is null when the attribute holds something other than a string, such as a
        // colour.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.string != null) {
            return value.string.toString();
        }
        return null;
    }

    /** Returns the attribute's resource id, or 0 when the theme does not set it. */
    static int getResourceIdAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // With resolveRefs true, references are followed. resourceId stays 0 when the final
            // value is inline rather than a resource.
            return value.resourceId;
        }
        return 0;
    }

    private ThemeAttributes() {
    }
}
