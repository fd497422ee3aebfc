package com.evletix.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evletix.chat.utils.DensityUtil;

/**
 * ListView that asks for older rows: a drag of at least 40 dp down, released while the list is at
 * its top, calls onRefresh once until onRefreshCompleteHeader. A scroll listener set from outside
 * replaces this one, so it must pass onScroll on.
 */
public class DropdownListView extends ListView implements AbsListView.OnScrollListener {
	private OnRefreshListenerHeader onRefreshListenerHeader;
	private int firstVisibleItem = 0;
	// Y of the touch where the list was at its top, or -1.
	private float startY = -1;
	private boolean refreshing = false;

	public interface OnRefreshListenerHeader {
		void onRefresh();
	}

	public DropdownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnRefreshListenerHead(OnRefreshListenerHeader onRefreshListenerHeader) {
		this.onRefreshListenerHeader = onRefreshListenerHeader;
	}

	public void onRefreshCompleteHeader() {
		refreshing = false;
	}

	private boolean isAtTop() {
		return firstVisibleItem == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = isAtTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began lower counts from where the list reached its top. Touches are
				// watched here rather than in onTouchEvent, which misses those a row takes.
				if (startY < 0 && isAtTop()) {
					startY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (startY >= 0 && isAtTop() && !refreshing && onRefreshListenerHeader != null
						&& ev.getY() - startY >= DensityUtil.dpToPx(getContext(), 40)) {
					refreshing = true;
					onRefreshListenerHeader.onRefresh();
				}
				startY = -1;
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}
}
