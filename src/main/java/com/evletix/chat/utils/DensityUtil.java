/*
 * Converts dp to pixels by multiplying by the display density: 10 dp at density 2.0 gives 20.0,
 * with no rounding.
 */
package com.evletix.chat.utils;

import android.content.Context;

public final class DensityUtil {

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static float dpToPx(Context context, float dpValue) {
		final float scale = AppVersionUtils.getDisplayMetrics(context).density;
		return dpValue * scale;
	}
}
