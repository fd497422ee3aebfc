/*
 * Helpers for chat emoticons and message text. They resolve an emoticon's image resource by name,
 * build a key-to-value map from the express1 to express16 string resources, and pull the text
 * field or the numeric id out of a message string.
 */
package com.evletix.chat.utils;

import android.content.Context;

import com.evletix.chat.MyApplication;
import com.evletix.chat.R;

import java.util.Map;

public final class ExpressUtil {
	public static int getExpressionResId(String expressionGif,
			String expressionText, Context context) {
		if (expressionText != null) {
			// Looks up a mipmap named expressionGif plus "_g" in this app's package. getIdentifier
			// returns 0 when no such mipmap exists, which is the same value a null expressionText
			// gives.
			return context.getResources().getIdentifier(
					expressionGif + "_g", "mipmap",
					context.getPackageName());
		}
		return 0;
	}

	/**
	 * 从消息中取字符串
	 */
	public static String extractText(String message) {
		String tag = "Text=";
		int index = message.lastIndexOf(tag);
		String text = null;
		// Uses the last "Text=" and drops the final character: "[a Text=hi]" gives "hi". A tag at
		// index 0, or no tag, gives null.
		if (index > 0) {
			text = message.substring(index + tag.length());
			text = text.substring(0, text.length() - 1);
		}

		return text;
	}

	/**
	 * Filled when the class first loads, so MyApplication.appContext must already be set by then.
	 */
	public static String[] expressions = new String[] {
			MyApplication.appContext.getResources().getString(R.string.express1),
			MyApplication.appContext.getResources().getString(R.string.express2),
			MyApplication.appContext.getResources().getString(R.string.express3),
			MyApplication.appContext.getResources().getString(R.string.express4),
			MyApplication.appContext.getResources().getString(R.string.express5),
			MyApplication.appContext.getResources().getString(R.string.express6),
			MyApplication.appContext.getResources().getString(R.string.express7),
			MyApplication.appContext.getResources().getString(R.string.express8),
			MyApplication.appContext.getResources().getString(R.string.express9),
			MyApplication.appContext.getResources().getString(R.string.express10),
			MyApplication.appContext.getResources().getString(R.string.express11),
			MyApplication.appContext.getResources().getString(R.string.express12),
			MyApplication.appContext.getResources().getString(R.string.express13),
			MyApplication.appContext.getResources().getString(R.string.express14),
			MyApplication.appContext.getResources().getString(R.string.express15),
			MyApplication.appContext.getResources().getString(R.string.express16)};

	public static void fillExpressionMap(Map<String, String> expMap) {
		for (String express : expressions) {
			// Each resource must hold key,value: the first comma-separated part is the key and the
			// second is the value. A string with no comma throws, and a repeated key keeps the
			// later entry.
			String[] arr = express.split(",");
			String value = arr[1];
			String key = arr[0];
			if (value != null && key != null)
				expMap.put(key, value);
		}
	}

	public static int parseMessageId(String text) {
		int index = text.indexOf('|');
		// Parses the digits from index 9 up to the first '|': "abcdefghi123|x" gives 123. A
		// missing '|' or non-digit text throws.
		return Integer.parseInt(text.substring(9, index));
	}
}
