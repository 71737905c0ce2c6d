/*
 * Builds a plain ListView at runtime from the names in the log directory. The sorted names stay in
 * mFiles, so a click's position maps straight back to a file, whose whole text is read into an
 * alert dialog.
 */
package cn.ixnorex.hhc;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.ixnorex.hhc.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Lists the engine's log files of the type in the extra "logType" (one file a day under
 * <userDir>/log/<type>/), newest first, and shows the text of the one chosen.
 */
public class LogListActivity extends MyBaseActivity {
	private File mLogDir;
	private String[] mFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mLogDir = new File(HhcApp.getUserDir() + "/log/" + getIntent().getStringExtra("logType"));
		// list() gives null when the directory is missing or unreadable; an empty array then shows
		// an empty list instead of failing.
		mFiles = mLogDir.list();
		if (mFiles == null) {
			mFiles = new String[0];
		}
		// The order is descending string order of the names, so newest-first depends on how the
		// file names sort.
		Arrays.sort(mFiles, Collections.reverseOrder());

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFiles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new AlertDialog.Builder(LogListActivity.this)
						.setTitle(mFiles[position])
						.setMessage(Utils.fileToString(new File(mLogDir, mFiles[position])))
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
		setContentView(list);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The up arrow just finishes, returning to whichever screen started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
