/*
 * An ImageView that draws its bitmap clipped to the shape of a chat bubble nine-patch, choosing
 * the incoming or outgoing bubble by the left-mode flag. On every draw, onDraw builds a masked
 * copy through getCroppedBitmap and paints it in place of the normal ImageView drawing.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evletix.chat.R;

public class ChatClipImageView extends ImageView {

	private boolean isLeftMode = false;

	public ChatClipImageView(Context context) {
		super(context);
	}

	public ChatClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatClipImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Stretches the bubble nine-patch over a wide by high bitmap, then draws the source scaled
	 * into the same rectangle with SRC_IN, which keeps source pixels only where the bubble has
	 * alpha. onDraw recycles the returned bitmap after use.
	 */
	public Bitmap getCroppedBitmap(Bitmap bitmap, int wide, int high) {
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

		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		bubble.draw(canvas, rect);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, rect, paint);

		// The decoded mask is only needed while drawing, so it is recycled before returning.
		mask.recycle();
		return output;
	}

	public boolean isLeftMode() {
		return isLeftMode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return; // couldn't resolve the URI
		}

		if (getWidth() == 0 || getHeight() == 0) {
			return; // nothing to do
		}
		this.measure(0, 0);
		// Nine-patch drawables are skipped and leave nothing drawn; any other drawable is cast to
		// BitmapDrawable below.
		if (drawable.getClass() == NinePatchDrawable.class) {
			return;
		}
		Bitmap source = ((BitmapDrawable) drawable).getBitmap();

		Bitmap bitmap = getCroppedBitmap(source, drawable.getBounds().right,
			drawable.getBounds().bottom);
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
	}

	public void setLeftMode(boolean leftMode) {
		isLeftMode = leftMode;
	}
}
