package com.renbevel.beershaker.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that fills the width it is given and takes the height that keeps the image's aspect
 * ratio, so an ad of any size spans the screen without being distorted.
 */
public class ScalableImageView extends ImageView {

	public ScalableImageView(Context context) {
		super(context);
	}

	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();

		// Without an image (setImageBitmap(null) when the ad file is missing), or with a drawable
		// that has no size of its own, the normal ImageView measuring applies.
		if (d != null && d.getIntrinsicWidth() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Integer math: a 480 px width and a 300x125 image give 480*125/300 = 200 px.
			int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			// The height spec is ignored, so a fixed layout height has no effect here.
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
