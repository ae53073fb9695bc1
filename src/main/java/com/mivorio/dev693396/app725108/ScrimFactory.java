package com.mivorio.dev693396.app725108;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds the dark scrim that keeps a banner readable over a background image.
 */
final class ScrimFactory {
    static Drawable createScrim() {
        // The first colour sits at the bottom: mostly opaque black there, fading to clear at the
        // top.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xB0000000, 0x00000000});
    }

    private ScrimFactory() {
    }
}
