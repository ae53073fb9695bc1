/*
 * Inflates the audio list row and checks the custom views against concrete numbers.
 * TintableImageView's colour filter follows its activated state. AspectRatioImageView measures
 * itself from its drawable's ratio or from a fraction of a named ancestor. SlidingPanel goes GONE
 * when its fade ends, and DetachingRecyclerView clears its adapter once it is removed from a
 * window.
 */
package com.mivorio.dev693396.app725108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * setup() creates, starts and resumes the activity, giving a themed context for inflating the
     * row and the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Passing a parent with attachToRoot false lets the row's layout attributes become
     * LayoutParams without adding the row to that parent.
     */
    private final ViewGroup row = (ViewGroup) LayoutInflater.from(activity)
            .inflate(R.layout.audio_list_row_audio244581, new FrameLayout(activity), false);

    @Test
    public void tintableImageViewTintsByItsState() {
        TintableImageView icon = row.findViewById(R.id.state_icon);
        // The idle icon carries a grey SRC_IN filter; activating it swaps in a pink one.
        assertEquals(new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        icon.setActivated(true);
        assertEquals(new PorterDuffColorFilter(0xFFFF4081, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        // The row's first child must be the AspectRatioImageView.
        AspectRatioImageView view = (AspectRatioImageView) row.getChildAt(0);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The bitmap is 2:1 (200 by 100). With the height fixed at 48 and the width only capped at
        // 1000, the width becomes 48 × 2 = 96.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        assertEquals(48, view.getMeasuredHeight());
        assertEquals(96, view.getMeasuredWidth());

        // By width, capped at half of a 400 wide ancestor: the width takes the cap and the height follows it.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // relativeTo names the ancestor by id. Half of its 400 width gives 200, and the 2:1 ratio
        // gives a height of 100, even though the width spec offers exactly 1000.
        view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.relativeTo, "@id/contentAdLayout").build());
        // The view must sit under the ancestor before measuring, so the id lookup has something to
        // find.
        ancestor.addView(view);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelInflatesAndHidesWhenItsFadeEnds() {
        SlidingPanel panel = (SlidingPanel) LayoutInflater.from(activity).inflate(R.layout.music_controls, null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The listener is reached as a field and called with a null animation, skipping any real
        // animation run.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        // setContentView puts root in a window, so adding and removing list fires its attach and
        // detach callbacks; an unattached root would never detach it.
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter is enough to show the adapter reference is dropped.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
