/*
 * Measures the view under Robolectric with a 200x100 drawable and checks the size it derives from
 * that 2:1 ratio for each fitTo setting.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The width is fixed exactly, and the height is free up to the given limit.
     */
    private static AspectRatioImageView measured(String fitTo, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, fitTo).build());
        GradientDrawable drawable = new GradientDrawable();
        // A GradientDrawable has no intrinsic size until setSize gives it one, here 200x100.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void takesItsSizeFromTheDrawablesAspectRatio() {
        // Width kept, height derived: a 200x100 drawable 300 wide is 150 high.
        assertEquals(150, measured("width", 300, 1000).getMeasuredHeight());
        // Both: the drawable fits inside 300x120, so 240x120.
        AspectRatioImageView both = measured("width|height", 300, 120);
        // Fitting the height gives 120 * 2 = 240 wide, which fits in 300; fitting the width would
        // need 150 high, which is over 120.
        assertEquals(240, both.getMeasuredWidth());
        assertEquals(120, both.getMeasuredHeight());
    }

    @Test
    public void aTargetIdNoAncestorHasLeavesTheSizeUncappedInAWindow() {
        // The walk for the target passes the window's root, whose parent is not a view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitTo, "width")
                .addAttribute(R.attr.targetId, "@id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view);
        activity.setContentView(frame);
        // Measured after the frame has become the window's content, so the walk up the parents
        // reaches the window root.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Even with widthRatio 0.5 set, the height follows the full 300 width: 300 / 2 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }
}
