package com.evletix.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evletix.chat.R;
import com.evletix.chat.view.ByteLimitWatcher;

/**
 * Text entry for a chat: the send button returns the text under extra text_input.
 */
public class InputActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);

		final EditText editText = (EditText) findViewById(R.id.et_input);
		// The text stays under 300 bytes.
		editText.addTextChangedListener(new ByteLimitWatcher(editText, null, 300));
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("text_input", editText.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
