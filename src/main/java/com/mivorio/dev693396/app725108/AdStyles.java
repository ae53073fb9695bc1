package com.mivorio.dev693396.app725108;

/**
 * Banner styles handed to a banner helper.
 */
enum AdStyles {
    /**
     * The only style; its value is 0.
     */
    DEFAULT(0);

    /**
     * The int that the banner helper is given.
     */
    final int style;

    AdStyles(int style) {
        this.style = style;
    }
}
