package com.mivorio.dev693396.app725108;

/**
 * The attribute arrays that the custom views read, in the index order that each view expects.
 */
final class StyleableAttrs {
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
    static final int[] TintableImageView = R.styleable.TintableImageView;
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private StyleableAttrs() {
    }
}
