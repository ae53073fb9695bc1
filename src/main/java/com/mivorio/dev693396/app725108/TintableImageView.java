/*
 * An ImageView that tints its image by applying a color filter in SRC_IN mode, taking the color
 * from the tint attribute. Both constructors read that attribute. A resource reference is resolved
 * through AppCompatResources, and any other value is read as an inline color list. When the
 * drawable state changes, the tint is applied again, but only if the list varies with state.
 */
package com.mivorio.dev693396.app725108;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void applyTint() {
        if (tintList != null) {
            // Picks the color for the current drawable state and falls back to 0 (transparent)
            // when no entry matches. With SRC_IN, that fallback makes the image fully transparent.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            // A NotFoundException is swallowed here, so a tint resource that cannot be found
            // leaves the view without a tint.
            try {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int resId;
                // A resource reference, such as a color selector, is resolved with
                // AppCompatResources. Otherwise the attribute is read directly, which may give
                // null and skip tinting.
                if ((resId = a.getResourceId(R.styleable.TintableImageView_tint, 0)) != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();

                applyTint();
            } catch (Resources.NotFoundException x) {
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list needs reapplying. A single-color list was applied once during
        // construction.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyledAttributes(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyledAttributes(context, attrs, 0);
    }
}
