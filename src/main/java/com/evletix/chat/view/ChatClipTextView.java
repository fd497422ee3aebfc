/*
 * A TextView whose drawing is replaced by a solid chat-bubble silhouette, the incoming or outgoing
 * bubble chosen by the left-mode flag. onDraw never calls super.onDraw, so the text itself is not
 * drawn.
 */
package com.evletix.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evletix.chat.R;

public class ChatClipTextView extends TextView {

	private boolean isLeftMode = false;

	public ChatClipTextView(Context context) {
		super(context);
	}

	public ChatClipTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatClipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Unlike the image variant, there is no source bitmap; src equals the full target rectangle.
	 */
	public Bitmap getCroppedBitmap(int wide, int high) {
		Bitmap output = Bitmap.createBitmap(wide,
			high, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0,wide, high);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		canvas.drawARGB(0, 0, 0, 0);
		int bubbleResId = isLeftMode()?R.mipmap.chatfrom_bg_normal:R.mipmap.chatto_bg_normal;
		Bitmap mask = BitmapFactory.decodeResource(getResources(),bubbleResId);
		NinePatch bubble = new NinePatch(mask, mask.getNinePatchChunk(), null);

		Rect src = new Rect(0,0, wide, high);
		bubble.draw(canvas, rect);

		// SRC_IN fills the rectangle with the paint's colour, opaque black by default, only where
		// the bubble nine-patch left alpha, producing a bubble-shaped block.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawRect(src, paint);

		mask.recycle();
		return output;
	}

	public boolean isLeftMode() {
		return isLeftMode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		this.measure(0, 0);
		// The shape is rebuilt at the view's current size on every draw and recycled once it is
		// copied onto the canvas.
		Bitmap bitmap = getCroppedBitmap( getWidth(), getHeight());
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
	}

	public void setLeftMode(boolean leftMode) {
		isLeftMode = leftMode;
	}
}
