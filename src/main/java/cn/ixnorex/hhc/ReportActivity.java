/*
 * Collects a contact and a message, checks that both are non-empty, and hands them to an external
 * mail app through a mailto intent. The activity closes as soon as the intent is started.
 */
package cn.ixnorex.hhc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import cn.ixnorex.hhc.utils.Utils;

/**
 * Feedback to the company: the user's contact and text go to an e-mail app, addressed to the
 * company's e-mail from app.cfg.
 */
public class ReportActivity extends MyBaseActivity {
	private EditText mContact;
	private EditText mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContact = (EditText) findViewById(R.id.report_text_contact);
		mContent = (EditText) findViewById(R.id.report_text_content);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_option_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_report_send) {
			send();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void send() {
		String contact = mContact.getText().toString().trim();
		String content = mContent.getText().toString().trim();
		// Contact is checked first, so with both fields empty only the missing-contact alert
		// appears.
		if (contact.length() == 0) {
			Utils.Alert(this, R.string.report_no_contact_info);
		} else if (content.length() == 0) {
			Utils.Alert(this, R.string.report_no_content);
		} else {
			// ACTION_SENDTO with a mailto URI offers only apps that handle mailto, with the
			// recipient taken from the company address.
			Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("mailto:" + HhcApp.getCompanyEmail()));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_email_subject));
			// The body is the message, a blank line, then the contact.
			intent.putExtra(Intent.EXTRA_TEXT, content + "\n\n" + contact);
			startActivity(intent);
			// Finishing here drops the typed text whether or not the mail is actually sent from
			// the other app.
			finish();
		}
	}
}
