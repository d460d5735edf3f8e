package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

/**
 * The text editor the app opens by name for rows of a library list (ExternalLinks.launch with an UriAndIds: the list's
 * data uri, the rows' "ids", the "values" to write with the text), e.g. the track info screen's Edit of a stream's url.
 * Its extras: "dialog_title", "dialog_default_text", "dialog_ok_button", "dialog_text_regex" (text that doesn't match
 * is refused) and "dialog_edit_field", the column that OK writes the text into, through the library provider.
 */
public class EditNameActivity extends Activity implements View.OnClickListener {
	private EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_name);
		final Intent intent = getIntent();
		((TextView)findViewById(R.id.app_title)).setText(intent.getStringExtra("dialog_title"));
		text = findViewById(R.id.app_text);
		text.setText(intent.getStringExtra("dialog_default_text"));
		final Button ok = findViewById(android.R.id.button1);
		if(intent.hasExtra("dialog_ok_button")) ok.setText(intent.getStringExtra("dialog_ok_button"));
		ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final Intent intent = getIntent();
		final String value = text.getText().toString();
		final String regex = intent.getStringExtra("dialog_text_regex");
		if(regex != null && !value.matches(regex)) {
			text.setError(getString(R.string.edit_name_refused));
			return;
		}
		final ContentValues values = intent.getParcelableExtra("values");
		values.put(intent.getStringExtra("dialog_edit_field"), value);
		for(long id : intent.getLongArrayExtra("ids")) {
			getContentResolver().update(intent.getData(), values, "_id=?", new String[] { Long.toString(id) });
		}
		finish();
	}
}
