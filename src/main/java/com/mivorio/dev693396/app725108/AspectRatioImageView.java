/*
 * Sizes an ImageView so that its content keeps the drawable's width-to-height proportion. The
 * constructor reads the mode bits, the two ratios and an ancestor id from XML attributes.
 * onMeasure takes the offered size minus padding, can cap it to a fraction of a named ancestor's
 * size, then derives the final size from the drawable's intrinsic dimensions. With no drawable, a
 * non-positive intrinsic size or no mode bit set, measuring falls back to ImageView's own.
 */
package com.mivorio.dev693396.app725108;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * Id of an ancestor whose size bounds this view; onMeasure compares it with each ancestor's
     * id.
     */
    private final int relativeToId;
    /**
     * Fractions of the ancestor's width and height used as the cap; both default to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // ratio mode is a bit mask: bit 0 sizes by width, bit 1 sizes by height
        this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01;
        this.useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02;
        // -1 means no ancestor cap.
        this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is recycled only after every attribute has been read from it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int lPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // Content area available to the image; padding is added back when the final specs are
        // built.
        double w = width - lPadding;
        double h = height - vPadding;


        // The ancestor cap is computed only when an id is set and at least one ratio differs from
        // 1.0; with both ratios at 1.0 the ancestor is ignored.
        if(this.relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            View relativeTo = null;
            ViewParent parent = this.getParent();

            // Climbs the parent chain until a View with the matching id is found; setting parent
            // to null ends the loop, and a non-View parent such as the root ends it with no match.
            while(parent instanceof View && relativeTo == null)
            {
                View v = (View)parent;

                if(v.getId() == this.relativeToId)
                {
                    relativeTo = v;
                    parent = null;
                }
                else
                {
                    parent = v.getParent();
                }
            }

            if(relativeTo != null)
            {
                ViewGroup.LayoutParams layoutParams = relativeTo.getLayoutParams();
                if(layoutParams != null)
                {
                    // A positive layout size is preferred; otherwise, as for match_parent or
                    // wrap_content, the ancestor's last measured size is used. For example, a
                    // 400-pixel-wide ancestor with widthRatio 0.5 and 20 pixels of horizontal
                    // padding gives maxW = 180.
                    double maxW = (layoutParams.width > 0 ? layoutParams.width : relativeTo.getMeasuredWidth()) * widthRatio - lPadding;
                    double maxH = (layoutParams.height > 0 ? layoutParams.height : relativeTo.getMeasuredHeight()) * heightRatio - vPadding;

                    // A non-positive cap is ignored, and the cap can only shrink the size, never
                    // grow it.
                    if(maxW > 0 && w > maxW)
                    {
                        w = maxW;
                    }
                    
                    if(maxH > 0 && h > maxH)
                    {
                        h = maxH;
                    }
                }
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                final double dW = d.getIntrinsicWidth();
                final double dH = d.getIntrinsicHeight();
                if (dW > 0 && dH > 0) {
                    final double wRatio = w / dW;
                    final double hRatio = h / dH;
                    // With both bits set the drawable is scaled by the smaller factor so it fits
                    // both bounds. With w=300, h=300 and a 200x100 drawable the factors are 1.5
                    // and 3, so the view becomes 300x150 plus padding, and both specs are EXACTLY.
                    final double ratio = Math.min(Math.abs(wRatio), Math.abs(hRatio));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + dW * ratio) + lPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + dH * ratio) + vPadding, MeasureSpec.EXACTLY));
                    return ;
                }
            } else if (useWidthRatio) {
                final double dW = d.getIntrinsicWidth();
                final double dH = d.getIntrinsicHeight();
                if (dW > 0) {
                    // Width is kept as given, or as capped, and height follows it. For example,
                    // w=300 with a 200x100 drawable gives height 150 plus vertical padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + w) + lPadding, widthMode), MeasureSpec.makeMeasureSpec((int) (0.5 + (w * dH / dW)) + vPadding, MeasureSpec.EXACTLY));
                    return ;
                }
            } else if (useHeightRatio) {
                final double dW = d.getIntrinsicWidth();
                final double dH = d.getIntrinsicHeight();
                if (dH > 0) {
                    // Height is kept as given, or as capped, and width follows from the
                    // drawable's width/height ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + (h * dW / dH)) + lPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (0.5 + h) + vPadding, heightMode));
                    return ;
                }
            }
        }
        // Reached with no drawable, no mode bit, or a non-positive intrinsic dimension (drawables
        // without an intrinsic size report -1), so the original specs pass through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
