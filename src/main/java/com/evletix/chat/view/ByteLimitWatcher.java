/*
 * Caps the byte size of an EditText's contents by trimming newly inserted text, and forwards every
 * callback to an optional wrapped TextWatcher. beforeTextChanged records how many bytes the
 * untouched text already uses. onTextChanged then trims the inserted span to fit the remaining
 * budget and writes the result back into the EditText. Bytes are counted with the platform default
 * charset.
 */
package com.evletix.chat.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class ByteLimitWatcher implements TextWatcher {

  private TextWatcher mWatcher = null;
  private EditText mEditText = null;
  private int mByteLength;
  private int mByteLengthPrev;
  private boolean mCutted;

  public ByteLimitWatcher(EditText editText, TextWatcher watcher, int byteLength) {
    mWatcher = watcher;
    mEditText = editText;
    // A zero or negative limit becomes 0, which leaves no room for any insertion.
    mByteLength = (byteLength <= 0) ? 0 : byteLength;
    mByteLengthPrev = 0;
    mCutted = false;
  }

  /*
  * (non-Javadoc)
  * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
  */
  @Override
  public void afterTextChanged(Editable editable) {
    if (mWatcher != null) {
      mWatcher.afterTextChanged(editable);
    }
  }

  /*
  * (non-Javadoc)
  * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
  */
  @Override
  public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    // When a span is replaced, the bytes before and after that span count as already used.
    // Otherwise the whole current text counts.
    if ((before > 0) && (count > 0)) {
      String text = s.subSequence(0, start).toString() + s.subSequence(start + before, s.length());
      mByteLengthPrev = text.getBytes().length;
    } else {
      mByteLengthPrev = s.toString().getBytes().length;
    }
    if (mWatcher != null) {
      mWatcher.beforeTextChanged(s, start, before, count);
    }
  }

  /**
   * Drops characters from the end one at a time until the byte count is strictly below length, so
   * the result is always shorter than the limit. With length 5, "abcdef" becomes "abcd", because
   * "abcde" uses exactly 5 bytes. Null text or a non-positive length gives an empty string.
   */
  public String getLimitedText(String text, int length) {
    if ((text == null) || (length <= 0)) {
      return "";
    }

    int len = text.getBytes().length;
    if (len >= length) {
      int end = text.length();
      for (int i = 0; i < end; i++) {
        String tmp = text.substring(0, end - i);
        len = tmp.getBytes().length;
        if (len < length) {
          return tmp;
        }
      }
      return "";
    } else {
      return text;
    }
  }

  /*
  * (non-Javadoc)
  * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
  */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    if ((s != null) && (count > 0)) {
      if (!mCutted) {
        CharSequence text = s.subSequence(0, start);
        CharSequence middle = s.subSequence(start, start + count);
        CharSequence after = s.subSequence(start + count, s.length());

        // The budget is the limit minus the bytes already in use. With limit 10 and 8 bytes in
        // use, pasting "abcd" keeps only "a".
        middle = getLimitedText(middle.toString(), mByteLength - mByteLengthPrev);

        String result = text.toString() + middle + after;
        if (!result.equals(s.toString())) {
          // setText re-enters this watcher; the flag makes that nested onTextChanged skip
          // trimming.
          mCutted = true;
          mEditText.setText(result);
          int selection = start + middle.length();
          int length = mEditText.getText().length();

          if (selection > length) {
            selection = length;
          }
          mEditText.setSelection(selection);
        }
      }
    }
    mCutted = false;
    if (mWatcher != null) {
      mWatcher.onTextChanged(s, start, before, count);
    }
  }
}
