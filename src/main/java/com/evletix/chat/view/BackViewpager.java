/*
 * A ViewPager that claims horizontal drags from its children and, on its first page, declines a
 * rightward release so the pager does not handle it. Both touch methods share the down position
 * recorded on ACTION_DOWN during interception.
 */
package com.evletix.chat.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BackViewpager extends ViewPager {
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, truncated to whole pixels; onTouchEvent
	 * measures the release against them.
	 */
	private float downX;
	private float downY;

	public BackViewpager(Context context) {
		super(context);
	}

	public BackViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) ev.getRawX();

				downY = (int) ev.getRawY();
				return super.onInterceptTouchEvent(ev);

			case MotionEvent.ACTION_MOVE:
				int moveX = (int) ev.getRawX();

				int moveY = (int) ev.getRawY();

				// 横向移动大于纵向移动时拦截事件，只处理横向的移动手势
				if (Math.abs(moveX - downX) > Math.abs(moveY - downY)) {
					return true;
				}

				return super.onInterceptTouchEvent(ev);
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int position = getCurrentItem();
			if (position == 0) {
				float dx = event.getRawX() - downX;
				float dy = event.getRawY() - downY;
				// Example: dx 80 and dy 30 pass, so the release is not forwarded to ViewPager; dx
				// 40 or dy 90 falls through to normal handling.
				if (dx > 50 && (Math.abs(dy) < dx)) {
					return false;
				}
			}
		}
		return super.onTouchEvent(event);
	}

}
