/*
 * Sends the user's typed feedback as an email. The user picks the mail app from a chooser, and the
 * recipient and subject come from string resources; back simply closes the screen.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velbevia.gudianshucheng.store.R;

/**
 * Mails the typed feedback through whatever mail app the user picks.
 */
public class FeedbackActivity extends Activity {

	private EditText et_feedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		// Kept as a field so that send can read whatever text is in the box at the moment of the
		// tap.
		et_feedback = (EditText) findViewById(R.id.gdsc_et_feedback);
	}

	public void back(View view) {
		finish();
	}

	public void send(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle email rather than every
		// app that can share text.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.gdsc_feedback_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.gdsc_feedback_email_title));
		intent.putExtra(Intent.EXTRA_TEXT, et_feedback.getText().toString());
		// The chooser is shown on every send, even when the user has set a default app for this
		// intent.
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.gdsc_feedback_choose_title)));
	}
}
