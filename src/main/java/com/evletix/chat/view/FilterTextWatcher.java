/*
 * A TextWatcher that removes characters outside an allowed set from an EditText as the user types,
 * then passes each callback on to an optional wrapped watcher. The mode is a bit mask of DIGIT,
 * LETTER, SYMBOL and HANZI; PASSWORD is the first three, and ALL sets every bit. onTextChanged
 * builds a negated character class from the mask and strips the text. When anything was removed,
 * it rewrites the field, moves the cursor to the end and gives the wrapped watcher new arguments.
 */
package com.evletix.chat.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按模式过滤输入框中不允许的字符
 */

public class FilterTextWatcher implements TextWatcher {
	/**
	 * 数字
	 */
	public final static int DIGIT = 0x0001;
	/**
	 * 字母
	 */
	public final static int LETTER = 0x0002;
	/**
	 * 符号
	 */
	public final static int SYMBOL = 0x0004;
	/**
	 * 密码，包括数字、字母与部分符号(@!#%^&~_-.)
	 */
	public final static int PASSWORD = 0x0007;
	/**
	 * 汉字
	 */
	public final static int HANZI = 0x0008;
	/**
	 * 全部
	 */
	public final static int ALL = 0xFF;
	/**
	 * 数字正则表达式
	 */
	private final static String DIGITS = "0-9";
	/**
	 * 字母正则表达式
	 */
	private final static String LETTERS = "a-zA-Z";
	/**
	 * 符号正则表达式
	 */
	private final static String SYMBOLS = "@!#%^&~_\\-\\.";
	/**
	 * 汉字正则表达式
	 */
	private final static String HANZIS = "\u4E00-\u9FA5";
	/**
	 * 表达式开始
	 */
	private final static String BEGIN = "[^";
	/**
	 * 表达式结束
	 */
	private final static String END = "]";
	/**
	 * The field that gets rewritten; this watcher has to be attached to the same field.
	 */
	private EditText editText;
	private TextWatcher textWatcher;
	private int mode;

	public FilterTextWatcher(EditText editText, TextWatcher textWatcher, int mode) {
		this.textWatcher = textWatcher;
		this.editText = editText;
		this.mode = mode;
	}

	/**
	 * Builds "[^", then the allowed ranges, then "]", so every character outside them is removed,
	 * and then trims the ends; with DIGIT|LETTER, "ab 1!" becomes "ab1".
	 */
	private static String stringFilter(String string, int mode) {
		StringBuffer bToFilter = new StringBuffer();
		bToFilter.append(BEGIN);
		if ((mode & DIGIT) > 0) {
			bToFilter.append(DIGITS);
		}
		if ((mode & LETTER) > 0) {
			bToFilter.append(LETTERS);
		}
		if ((mode & SYMBOL) > 0) {
			bToFilter.append(SYMBOLS);
		}
		if ((mode & HANZI) > 0) {
			bToFilter.append(HANZIS);
		}
		bToFilter.append(END);
		Pattern p = Pattern.compile(bToFilter.toString());
		Matcher m = p.matcher(string);
		return m.replaceAll("").trim();
	}

	// 不允许的字符过滤，若有过滤则返回true,否则返回false。
	private static boolean stringFilter(EditText editText, int mode) {
		String content = editText.getText().toString();
		String sFiltered = stringFilter(content, mode);
		if (!content.equals(sFiltered)) {
			// setText fires this watcher again, but filtering the result a second time removes
			// nothing, so the nesting stops after one extra pass.
			editText.setText(sFiltered);
			// 光标移到末尾
			editText.setSelection(editText.getText().length());
			return true;
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		if(textWatcher != null){
			textWatcher.afterTextChanged(editable);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if(textWatcher != null){
			textWatcher.beforeTextChanged(s, start, count, after);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// After a rewrite, the wrapped watcher gets the whole new text, with start at its end and
		// zero for before and count, not the user's original edit.
		if (stringFilter(editText, mode)) {
			s = editText.getText().toString();
			start = s.length();
			before = 0;
			count = 0;
		}
		if(textWatcher != null){
			textWatcher.onTextChanged(s, start, before, count);
		}
	}
}
