/*
 * A LinearLayout panel that reads a panelDuration attribute from its XML tag and loads the fade
 * animation when it is built. It holds a listener that removes the panel from layout when an
 * animation it is attached to finishes. SavedState parcels the panel's visibility as an int
 * alongside the superclass state.
 */
package com.mivorio.dev693396.app725108;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;
    /**
     * When the animation ends, the view is set to GONE, not INVISIBLE, so the panel also stops
     * taking up layout space. Start and repeat events do nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No default style attribute or resource is given, so only the XML tag and the theme
        // supply values. The TypedArray must be recycled once it has been read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // If panelDuration is absent, the field keeps its initial value of 300.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, duration);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The parcel layout is the superclass state followed by one int, and the write and read paths
     * must keep this order.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel parcel) {
            super(parcel);

            // Reads the visibility value written last by writeToParcel, after super has consumed
            // its own part of the parcel.
            visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }

        /**
         * Parcelable uses this creator to rebuild SavedState from a parcel and to allocate typed
         * arrays.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
