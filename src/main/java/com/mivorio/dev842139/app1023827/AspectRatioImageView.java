/*
 * An ImageView that sizes itself during measurement to keep its drawable's intrinsic aspect ratio,
 * with layout attributes choosing which dimensions are derived. The flags, ratios and ancestor id
 * are read once at construction. onMeasure first works out the content size available from the
 * incoming specs, optionally capped to a fraction of a named ancestor's size, and then builds
 * EXACTLY specs from the drawable's intrinsic width and height for ImageView's own measurement.
 * With no drawable, no adjust flag, or an intrinsic size it cannot use, the incoming specs are
 * passed on unchanged.
 */
package com.mivorio.dev842139.app1023827;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int relativeToId;
	/**
	 * Multipliers applied to the ancestor's width and height before padding is removed; e.g. 0.5
	 * of a 400 px ancestor with 20 px horizontal padding caps the content width at 180.
	 */
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a set of flags: 1 adjusts width and 2 adjusts height, so a value of 3
        // adjusts both.
        adjustWidth = (typedAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (typedAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no ancestor is used. The ancestor cap applies only when at least one ratio
        // differs from 1.0.
        relativeToId = typedAttrs.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		widthRatio = typedAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // TypedArray is pooled, so it is recycled once every value has been read.
        typedAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are taken whatever the spec mode is, so an UNSPECIFIED spec contributes whatever
        // size it carries.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Content-box size: padding is removed here and added back when the exact specs are built.
		double height = heightSize - paddingHeight;
		double width = widthSize - paddingWidth;

        if (relativeToId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up from the immediate parent and stops at the first ancestor whose id matches;
			// if none matches, width and height keep their spec-derived values.
			View parent = (View) getParent();
			while (parent != null) {
					if (parent.getId() == relativeToId) {
						ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
						if (parentLayoutParams != null) {
							double maxViewWidth =  0;
							// A fixed layout width in positive pixels wins; MATCH_PARENT and
							// WRAP_CONTENT are negative constants, so they fall back to the
							// ancestor's last measured width, which is 0 before it has been
							// measured, and then the maxViewWidth > 0 test skips the cap.
							if (parentLayoutParams.width > 0) {
								maxViewWidth = parentLayoutParams.width;
							} else {
								maxViewWidth = parent.getMeasuredWidth();
							}
							maxViewWidth = (widthRatio * maxViewWidth) - paddingWidth;

							double maxViewHeight = 0;
							if (parentLayoutParams.height > 0) {
								maxViewHeight = parentLayoutParams.height;
								maxViewHeight = (heightRatio * maxViewHeight) - paddingHeight;
							} else {
								maxViewHeight = parent.getMeasuredHeight();
								maxViewHeight = (heightRatio * maxViewHeight) - paddingHeight;
							}

							// use parent's width or height if it's smaller
							if (maxViewWidth > 0 && width > maxViewWidth) {
								width = maxViewWidth;
							}
							if (maxViewHeight > 0 && height > maxViewHeight) {
								height = maxViewHeight;
							}
						}
						break;
					}
				parent = (View) parent.getParent();
			}
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The smaller of the two scales fits the drawable inside the content box; e.g. a
            // 300x300 box and a 200x100 drawable give scales 1.5 and 3.0, so the content becomes
            // 300x150 plus padding, rounded by adding 0.5 before the int cast.
            if (adjustWidth && adjustHeight) {
                double dwidth = drawable.getIntrinsicWidth();
                double dheight = drawable.getIntrinsicHeight();
                if (dwidth > 0 && dheight > 0) {
                    double scale = Math.abs(width / dwidth);
                    scale = Math.min(scale, Math.abs(height / dheight));
                    super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) ((dwidth * scale) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) ((dheight * scale) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // Width keeps the incoming spec; only height is derived, from the possibly capped
                // content width; e.g. width 300 and a 200x100 drawable give 150 plus vertical
                // padding.
                double dwidth = drawable.getIntrinsicWidth();
                if (dwidth > 0) {
                    double dheight = drawable.getIntrinsicHeight();
                    super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (((width * dheight) / dwidth) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // Mirror of the width case: height keeps its spec and width is derived, e.g.
                // height 150 and a 200x100 drawable give 300 plus horizontal padding.
                double dheight = drawable.getIntrinsicHeight();
                if (dheight > 0) {
                    double dwidth = drawable.getIntrinsicWidth();
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (((height * dwidth) / dheight) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
