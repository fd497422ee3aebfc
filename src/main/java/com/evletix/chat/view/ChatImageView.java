/*
 * A composite chat image cell. It inflates a layout holding a progress bar, a bubble-clipped image
 * view and a bubble-shaped background view, and loads a remote image into the image view with
 * Glide. The left-mode flag read from XML is pushed into both clipped views so that they use the
 * same bubble side. Clicks set on this view go to the inner image view.
 */
package com.evletix.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evletix.chat.R;
import com.evletix.chat.utils.DensityUtil;

public class ChatImageView extends RelativeLayout {

	private ProgressBar pbLoading;
	private ChatClipImageView ivContent;
	private ChatClipTextView tvBg;
	private Context mCxt;
	private int mLoadCount = 0;
	private boolean isLeftMode = false;

	public ChatImageView(Context context) {
		super(context);
		init(context);
	}

	public ChatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		setCustomAttributes(context, attrs);
		// Only the constructors that take attributes set the mode; the single-argument one leaves
		// both children at their default.
		ivContent.setLeftMode(isLeftMode);
		tvBg.setLeftMode(isLeftMode);
	}

	public ChatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
		setCustomAttributes(context, attrs);
		ivContent.setLeftMode(isLeftMode);
		tvBg.setLeftMode(isLeftMode);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_chat_show_image,
			this, true);
		pbLoading = (ProgressBar) findViewById(R.id.pb_loading_vpp);
		ivContent = (ChatClipImageView) findViewById(R.id.iv_show_image);
		tvBg = (ChatClipTextView) findViewById(R.id.tv_show_bg);
		mCxt = context;
	}

	private void setCustomAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChatImageView);
		// Index 0 is the first attribute in the ChatImageView styleable; it defaults to false.
		isLeftMode = ta.getBoolean(0, false);
		ta.recycle();
	}

	/**
	 * 根据图片路径加载网络图片
	 * @param url 图片路径
	 */
	public void loadImage(String url) {

		Glide.with(mCxt)
			.load(url)
				.asBitmap()
			.error(R.mipmap.ic_picture_loadfailed)
			.placeholder(R.mipmap.ic_picture_loadfailed)
			.into(new SimpleTarget<Bitmap>() {
				@Override
				public void onLoadStarted(Drawable placeholder) {
					ivContent.setImageDrawable(placeholder);
				}

				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					ivContent.setImageDrawable(errorDrawable);
				}

				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
					int bitmapW = resource.getWidth();
					int bitmapH = resource.getHeight();
					int minWidth = (int) DensityUtil.dpToPx(mCxt, 150.0F);
					int minHeight = (int) DensityUtil.dpToPx(mCxt, 150.0F);
					// Shrinks the image by a whole-number factor, taken from the longer side
					// against the 150 dp minimum. If that minimum is 300 px, a 1000x600 bitmap
					// gets scale 3 and shows at 333x200, while a 200x100 bitmap matches neither
					// branch and keeps its size.
					int scale = 1;
					if (bitmapW >= bitmapH && bitmapW >= minWidth) {
						scale = bitmapW / minWidth;
					} else if (bitmapW <= bitmapH && bitmapH >= minHeight) {
						scale = bitmapH / minHeight;
					}
					if (scale <= 0) {
						scale = 1;
					}
					bitmapH = (bitmapH) / scale;
					bitmapW = (bitmapW) / scale;
					// The background view and the image view are given the same scaled size.
					tvBg.setWidth(bitmapW);
					tvBg.setHeight(bitmapH);
					ViewGroup.LayoutParams imageParams = ivContent.getLayoutParams();
					imageParams.height = bitmapH;
					imageParams.width = bitmapW;
					ivContent.setLayoutParams(imageParams);
					ivContent.setScaleType(ImageView.ScaleType.FIT_XY);
					ivContent.setImageBitmap(resource);
				}
			});

		// These lines run once into() returns, whatever the request's outcome, so the background
		// and progress bar end up hidden on every call.
		tvBg.setVisibility(View.GONE);
		pbLoading.setVisibility(View.GONE);
		if (mLoadCount != 0) {
			return;
		}

		mLoadCount++;
	}



	@Override
	public void setOnClickListener(OnClickListener l) {
		ivContent.setOnClickListener(l);
	}
}
