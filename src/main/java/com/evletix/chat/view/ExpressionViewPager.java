package com.evletix.chat.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of expression pages that stands still while an expression's long-press preview shows,
 * so sliding the finger moves the preview instead of the page.
 */
public class ExpressionViewPager extends ViewPager {
	private boolean isItemLongPress = false;

	public ExpressionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsItemLongPress(boolean isItemLongPress) {
		this.isItemLongPress = isItemLongPress;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isItemLongPress) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isItemLongPress) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
