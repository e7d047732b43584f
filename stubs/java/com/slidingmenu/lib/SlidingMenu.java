// Stand-in for the SlidingMenu library: a FrameLayout holding the content view and, above it, the
// menu ("behind") view. The menu is GONE until showMenu()/toggle() makes it VISIBLE; it then
// covers the content except for the behind offset, where a dimmed strip closes it when tapped.
// There is no sliding animation, swipe handling or shadow drawing; those settings are only kept.
package com.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout content;
	private final View closer;
	private final FrameLayout behind;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int shadowWidth;
	private int shadowDrawableRes;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		closer = new View(context);
		closer.setVisibility(GONE);
		closer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		addView(closer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		behind = new FrameLayout(context);
		behind.setVisibility(GONE);
		// Taps on empty parts of the menu must not reach the closer or the content.
		behind.setClickable(true);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		Drawable background = a.getDrawable(0);
		a.recycle();
		if (background != null && background.getConstantState() != null) {
			behind.setBackgroundDrawable(background.getConstantState().newDrawable());
		}
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		updateLayout();
	}

	/** Replaces the content ("above") view. */
	public void setContent(View view) {
		content.removeAllViews();
		content.addView(view);
	}

	/** Replaces the menu ("behind") view. */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	/** The width of content left uncovered by the open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		updateLayout();
	}

	/** How much the uncovered content is dimmed while the menu is open, from 0 to 1. */
	public void setFadeDegree(float degree) {
		closer.setBackgroundColor(Color.argb(Math.round(255 * Math.max(0f, Math.min(1f, degree))), 0, 0, 0));
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		closer.setVisibility(VISIBLE);
		behind.setVisibility(VISIBLE);
	}

	public void showContent() {
		behind.setVisibility(GONE);
		closer.setVisibility(GONE);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void updateLayout() {
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		if (mode == LEFT) {
			params.gravity = Gravity.LEFT;
			params.rightMargin = behindOffset;
		} else {
			params.gravity = Gravity.RIGHT;
			params.leftMargin = behindOffset;
		}
		behind.setLayoutParams(params);
	}
}
