// Stand-in for the AVLoadingIndicatorView library (not served by any registry): a spinning arc with delayed show and hide.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    /** When the indicator became visible; -1 while not shown. */
    public long mStartTime = -1;
    public boolean mPostedHide = false;
    public boolean mPostedShow = false;
    public boolean mDismissed = false;

    public final Runnable mDelayedHide = new Runnable() {
        @Override
        public void run() {
            mPostedHide = false;
            mStartTime = -1;
            setVisibility(View.GONE);
        }
    };

    public final Runnable mDelayedShow = new Runnable() {
        @Override
        public void run() {
            mPostedShow = false;
            if (!mDismissed) {
                mStartTime = System.currentTimeMillis();
                setVisibility(View.VISIBLE);
            }
        }
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mDelayedHide);
        removeCallbacks(mDelayedShow);
        mPostedHide = false;
        mPostedShow = false;
    }

    /**
     * Unlike the library, which draws the indicator named by the indicatorName attribute in
     * indicatorColor, this stub ignores those attributes and always draws a light gray 270-degree
     * arc turning once per second.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        oval.set((getWidth() - side) / 2, (getHeight() - side) / 2,
                (getWidth() + side) / 2, (getHeight() + side) / 2);
        float start = (System.currentTimeMillis() % 1000) * 360 / 1000f;
        canvas.drawArc(oval, start, 270, false, paint);
        postInvalidateOnAnimation();
    }
}
