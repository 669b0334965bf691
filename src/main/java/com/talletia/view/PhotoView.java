/*
 * Sizes the view from its drawable: the width comes from the measure spec, starting from the
 * intrinsic width plus padding, and the height is the content width scaled by the drawable's
 * aspect ratio, without regard to the height spec.
 */
package com.talletia.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A photo that fills the width it is given and takes the height that keeps the photo's aspect
 * ratio.
 */
public class PhotoView extends UrlImageView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = resolveSize(drawable.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int contentWidth = width - getPaddingLeft() - getPaddingRight();
		// E.g. a 400x300 drawable at width 200 with no padding gives height 200*300/400 = 150;
		// integer division rounds down.
		int height = contentWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, height);
	}
}
