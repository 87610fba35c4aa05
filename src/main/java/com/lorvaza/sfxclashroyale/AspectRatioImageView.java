/*
 * Sizes an ImageView so that its drawable keeps its own proportions. The constructor reads the XML
 * attributes once into final fields: flags that say whether width, height or both drive the size,
 * an optional ancestor id, and width and height ratios. onMeasure starts from the space the parent
 * offers, minus padding, and may cap it by a fraction of the named ancestor's size. It then
 * derives the other dimension from the drawable's intrinsic size and passes EXACTLY specs to
 * ImageView.
 */
package com.lorvaza.sfxclashroyale;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Fractions of the target ancestor's width and height that cap the space. Both default to 1.0,
     * and when both are 1.0 the ancestor is never looked up.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean matchHeight;
    private final boolean matchWidth;
    /**
     * Holds -1 when no target ancestor is given, which disables the cap.
     */
    private final int targetId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Grab custom attributes that were defined here
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 is one integer that holds flags: bit value 1 selects matching the width and bit
        // value 2 the height, so a value of 3 sets both.
        this.matchWidth = (typedArray.getInt(0, 0) & 1) == 1;
        this.matchHeight = (typedArray.getInt(0, 0) & 2) == 2;
        this.targetId = typedArray.getResourceId(2, -1);
        this.widthRatio = typedArray.getFloat(3, 1.0f);
        this.heightRatio = typedArray.getFloat(1, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Content space left after padding. For example, a 300 px spec with 10 px padding on each
        // side gives 280.
        double desiredWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - padding);
        double desiredHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - vPadding);
        if (!(this.targetId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // find the ancestor whose size limits this view
            View target = getParent() instanceof View ? (View) getParent() : null;
            while (target != null) {
                if (target.getId() == this.targetId) {
                    break;
                }
                target = target.getParent() instanceof View ? (View) target.getParent() : null;
            }
            if (target != null) {
                double scaledWidth;
                ViewGroup.LayoutParams lp = target.getLayoutParams();
                if (lp != null) {
                    // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                    // are negative constants, so the ancestor's measured width from its last pass
                    // is used instead.
                    if (lp.width > 0) {
                        scaledWidth = lp.width * this.widthRatio;
                    } else {
                        scaledWidth = target.getMeasuredWidth() * this.widthRatio;
                    }
                    double w = scaledWidth - ((double) padding);
                    double h = lp.height > 0 ? (((double) lp.height) * this.heightRatio) - ((double) vPadding) : (((double) target.getMeasuredHeight()) * this.heightRatio) - ((double) vPadding);
                    // Caps only shrink the space, never grow it, and a cap of 0 or less is
                    // ignored. Example: lp.width 400, widthRatio 0.5 and horizontal padding 20
                    // give w = 180, so a desired width of 280 becomes 180.
                    if (w > 0.0d && desiredWidth > w) {
                        desiredWidth = w;
                    }
                    if (h > 0.0d && desiredHeight > h) {
                        desiredHeight = h;
                    }
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double srcWidth;
            double srcHeight;
            if (this.matchWidth && this.matchHeight) {
                srcWidth = (double) drawable.getIntrinsicWidth();
                srcHeight = (double) drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1. No ratio can be derived from
                // that, so default measuring applies.
                if (srcWidth <= 0.0d || srcHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Takes the smaller factor so that the image fits both limits. Example: a 100x50
                // drawable with desired space 180x200 gives min(1.8, 4.0) = 1.8, so the result is
                // 180x90 plus padding. Adding 0.5 before the int cast rounds to the nearest pixel.
                double scale = Math.min(Math.abs(desiredWidth / srcWidth), Math.abs(desiredHeight / srcHeight));
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + (srcWidth * scale))) + padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) (0.5d + (srcHeight * scale))) + vPadding, MeasureSpec.EXACTLY));
            } else if (this.matchWidth) {
                srcWidth = (double) drawable.getIntrinsicWidth();
                srcHeight = (double) drawable.getIntrinsicHeight();
                // Width keeps the incoming spec, and height is desiredWidth * srcHeight /
                // srcWidth, for example 180 * 50 / 100 = 90. Vertical padding is added and the
                // height is forced EXACTLY.
                if (srcWidth > 0.0d) {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (0.5d + ((desiredWidth * srcHeight) / srcWidth))) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchHeight) {
                srcWidth = (double) drawable.getIntrinsicWidth();
                srcHeight = (double) drawable.getIntrinsicHeight();
                // This is the mirror case: width is derived from desiredHeight, and height keeps
                // the incoming spec.
                if (srcHeight > 0.0d) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + ((desiredHeight * srcWidth) / srcHeight))) + padding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, plain ImageView measuring applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
