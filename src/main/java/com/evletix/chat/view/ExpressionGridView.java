/*
 * A grid of expression icons that, after a long press, shows a small popup preview of the icon
 * under the finger and moves it as the finger slides from cell to cell. The long-click listener
 * records the pressed cell and sets the long-press flag; onTouchEvent then sends move events to
 * onTouchMove, which hit-tests the attached children in window coordinates, moves the pressed
 * state and replaces the popup. The pressed index, the long-press flag and the current popup are
 * shared by all these paths, and reset clears them on release and whenever the view stops being
 * visible. The OnShowExpressionPreview callback is told when a preview is shown or hidden, and it
 * is called without a null check, so it must be set before touches arrive.
 */
package com.evletix.chat.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.evletix.chat.R;
import com.evletix.chat.talk.IconResolver;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ExpressionGridView extends GridView {

	/**
	 * Holds a child index from hit-testing, or -1 when no cell is pressed.
	 */
	private int mPrePressItemIndex = -1; // 手按下的图片索引

	/**
	 * Set only by the long-click listener and cleared on release, cancel or reset; while it is
	 * set, move events drive the preview instead of the grid.
	 */
	private boolean mIsLongPress = false; // 是否是长按

	private Context mContext = null;

	/**
	 * At most one popup exists; each path dismisses the old one before replacing it or setting
	 * this to null.
	 */
	private PopupWindow mPreview = null; // 预览窗口

	private List<IconResolver> mExpressions = null;

	private OnShowExpressionPreview mShowExpressionPreview = null;

	public ExpressionGridView(Context context,List<IconResolver> expressions) {
		super(context);
		mContext = context;
		mExpressions = expressions;
		// Returning false reports the long click as not consumed.
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) {
				mPrePressItemIndex = index;
				mIsLongPress = true;
				showPreview(v.findViewById(R.id.iv_face),mPrePressItemIndex);
				return false;
			}
		});
	}

	/**
	 * 触摸区域是否在GridView里面
	 */
	private boolean isTouchInView(float x, float y) {
		// x and y are relative to the view, so adding the grid's window offset makes them
		// comparable with its window rectangle; the bounds are strict, so for a grid of height 300
		// at window y 200, a touch at y=300 gives 500, which is not below 500 and counts as
		// outside.
		int[] location = new int[2];
		getLocationInWindow(location);
		int w = getWidth();
		int h = getHeight();

		int windowX = (int) (x + location[0]);
		int windowY = (int) (y + location[1]);

		if (windowY > location[1] && windowX > location[0] && windowX < location[0] + w
				&& windowY < location[1] + h) {
			return true;
		}
		return false;
	}

	/**
	 * 触摸区域在哪个图片上，返回其索引，不在任何图片上返回-1
	 */
	private int getTouchedImageIndex(float x, float y) {
		// Only attached children are scanned, so the result is a child index; the first face image
		// that contains the point wins, and -1 is returned when none does or the grid is empty.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i).findViewById(R.id.iv_face);
			int[] location = new int[2];
			child.getLocationInWindow(location);
			int w = child.getWidth();
			int h = child.getHeight();
			int[] gridLocation = new int[2];
			getLocationInWindow(gridLocation);
			int windowX = (int) (gridLocation[0] + x);
			int windowY = (int) (gridLocation[1] + y);

			if (windowY > location[1] && windowX > location[0] && windowX < location[0] + w
					&& windowY < location[1] + h) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 当手移动时，处理操作
	 */
	private boolean onTouchMove(MotionEvent ev) {
		// Returns true only in long-press mode, which makes onTouchEvent skip the grid's own
		// handling of the move.
		boolean processed = false;
		if (mIsLongPress) {
			processed = true;
			int index = getTouchedImageIndex(ev.getX(), ev.getY());
			if (index < 0) {
				if (mPrePressItemIndex >= 0)
					getChildAt(mPrePressItemIndex).setPressed(false);
				mPrePressItemIndex = -1;
				if (mPreview != null) {
					mPreview.dismiss();
					mPreview = null;
				}
			} else {
				// While the finger stays on the same cell nothing is redone, so the popup is not
				// rebuilt on every move event.
				if (index != mPrePressItemIndex) {
					// 取消上个图片的按压状态
					if (mPreview != null) {
						mPreview.dismiss();
						mPreview = null;
					}
					if (mPrePressItemIndex >= 0)
						getChildAt(mPrePressItemIndex).setPressed(false);
					mPrePressItemIndex = index;
					// 显示新图片的按压
					getChildAt(index).setPressed(true);
					showPreview(getChildAt(index),index);
				}
			}
			// Runs on every move event outside the grid, so the callback may be told to hide more
			// than once.
			if (!isTouchInView(ev.getX(), ev.getY())) {
				mShowExpressionPreview.HideExpressionPreview();
			}
		}
		return processed;
	}

	/**
	 * 重置状态
	 */
	private void reset() {
		mPrePressItemIndex = -1;
		mIsLongPress = false;
		if (mPreview != null) {
			mPreview.dismiss();
			mPreview = null;
		}
		// Called even when no preview was shown, so the callback has to accept a hide without a
		// prior show.
		mShowExpressionPreview.HideExpressionPreview();
	}

	/**
	 * 显示预览
	 */
	private void showPreview(View face,int position) {
		IconResolver expression = mExpressions.get(position);
		int[] location = new int[2];
		face.getLocationInWindow(location);
		View view = LayoutInflater.from(mContext).inflate(R.layout.layout_gif_preview,null);
		GifImageView gifView = (GifImageView) view.findViewById(R.id.gv_gif);
		int gifResId = 0;
		// Only icons with mode 0 and a non-null icon set look up an animated variant named by the
		// base name plus "_g" in mipmap; getIdentifier returns 0 when no such resource exists.
		if(expression.iconMode == 0){
			if (expression.iconSet != null) {
				gifResId = expression.context.getResources().getIdentifier(expression.iconBaseName+"_g", "mipmap",expression.context.getPackageName());
			}
		}
		if(gifResId > 0){
			gifView.setImageResource(gifResId);
		}else{
			// In every other case the base name is decoded as a file path into a bitmap.
			gifView.setImageBitmap(BitmapFactory.decodeFile(expression.iconBaseName));
		}

		// The popup is 100 by 100 pixels, centred over the face and placed above it; a face at x
		// 40 with width 60 and top 300 puts it at x 40 + (60 - 100) / 2 = 20 and y 200.
		mPreview = new PopupWindow(view, 100, 100);
		mPreview.setBackgroundDrawable(getResources().getDrawable(R.mipmap.express_preview));
		mPreview.showAtLocation(face,
				Gravity.NO_GRAVITY,
				location[0] + (face.getWidth() - 100) / 2,
				location[1] - 100);
		mShowExpressionPreview.ShowExpressionPreview();
	}

	// 以最大高度测量，使GridView完全展开
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps the size in its low 30 bits, so MAX_VALUE >> 2 is the largest size it
		// can hold; AT_MOST with it lets the grid measure every row at full height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Starts as true so that down events and events outside long-press mode reach GridView's
		// own handling.
		boolean processed = true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A down only marks the cell as pressed; the preview waits for the long-click
			// listener.
			mPrePressItemIndex = getTouchedImageIndex(ev.getX(), ev.getY());
			if (mPrePressItemIndex >= 0) {
				getChildAt(mPrePressItemIndex).setPressed(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i("onTouchEvent", "move");
			if (onTouchMove(ev)) {
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// After a long press, the release skips the grid's own handling, so no item click
			// fires when the finger lifts.
			processed = !mIsLongPress;
			if (mPrePressItemIndex >= 0)
				getChildAt(mPrePressItemIndex).setPressed(false);
			reset();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			processed = !mIsLongPress;
			mIsLongPress = false;
			if (mPrePressItemIndex >= 0)
				getChildAt(mPrePressItemIndex).setPressed(false);
			mPrePressItemIndex = -1;
			if (mPreview != null) {
				mPreview.dismiss();
				mPreview = null;
				// The callback is told to hide only when a popup existed and the point lies
				// outside the grid.
				if (!isTouchInView(ev.getX(), ev.getY())) {
					mShowExpressionPreview.HideExpressionPreview();
				}
			}
			break;
		}
		if (processed) {
			return super.onTouchEvent(ev);
		}
		return false;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Hiding the grid closes any open preview and clears the long-press state.
		if (visibility != VISIBLE)
			reset();
	}

	public interface OnShowExpressionPreview {
		public void ShowExpressionPreview();
		public void HideExpressionPreview();
	}

	public OnShowExpressionPreview getShowExpressionPreview() {
		return mShowExpressionPreview;
	}

	public void setShowExpressionPreview(
			OnShowExpressionPreview showExpressionPreview) {
		mShowExpressionPreview = showExpressionPreview;
	}


}
