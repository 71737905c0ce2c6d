/*
 * Builds the help screen from a preference XML. It fills the company contact rows from the config
 * that HhcApp holds, relabels each manual row when its localized PDF exists, and wires click
 * handlers for the version check, the two manuals and reporting. onCreate does all setup once, and
 * onResume refreshes only the version summary. Manual file names are resolved at setup and again
 * at click time, from the default locale and HhcApp's doc directory.
 */
package cn.ixnorex.hhc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class HelpFragment extends PreferenceFragment {
	private final String TAG = HelpFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// addNo is pre-incremented before each use, so filled rows take keys company_info_1,
		// company_info_2 and so on with no gaps. With name and email set but web empty, the name
		// lands in company_info_1 and the email in company_info_2. The XML therefore needs as many
		// such keys as there are non-empty fields.
		int addNo = 0;
		String keyPrefix = "company_info_";
		addPreferencesFromResource(R.xml.help_preference);
		Preference pf;

		String companyName = HhcApp.getCompanyName();
		// The test is greater than one, not zero, because getCompanyName joins two values with a
		// newline. With both values empty the result is just that newline, of length 1, and the
		// row is skipped.
		if (companyName.length() > 1) {
			pf = findPreference(keyPrefix + (++addNo));
			pf.setTitle(R.string.help_company_info_name);
			pf.setSummary(companyName);
		}

		String companyWeb = HhcApp.getCompanyWeb();
		if (companyWeb.length() > 0) {
			pf = findPreference(keyPrefix + (++addNo));
			pf.setTitle(R.string.help_company_info_web);
			pf.setSummary(companyWeb);

			Uri uri;
			if (companyWeb.startsWith("http:") || companyWeb.startsWith("https:")) {
				uri = Uri.parse(companyWeb);
			} else {
				uri = Uri.parse("http://" + companyWeb);
			}
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			pf.setIntent(it);
		}

		String companyEmail = HhcApp.getCompanyEmail();
		if (companyEmail.length() > 0) {
			pf = findPreference(keyPrefix + (++addNo));
			pf.setTitle(R.string.help_company_info_email);
			pf.setSummary(companyEmail);

			Uri uri = Uri.parse("mailto:" + companyEmail);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			pf.setIntent(it);
		}

		String companyTel = HhcApp.getCompanyTel();
		if (companyTel.length() > 0) {
			pf = findPreference(keyPrefix + (++addNo));
			pf.setTitle(R.string.help_company_info_tel);
			pf.setSummary(companyTel);

			// tel: with ACTION_VIEW hands the number to a dialer. The fax, address and QQ rows
			// below get only a summary and no intent.
			Uri uri = Uri.parse("tel:" + companyTel);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			pf.setIntent(it);
		}

		String companyFax = HhcApp.getCompanyFax();
		if (companyFax.length() > 0) {
			pf = findPreference(keyPrefix + (++addNo));
			pf.setTitle(R.string.help_company_info_fax);
			pf.setSummary(companyFax);
		}

		String companyAddress = HhcApp.getCompanyAddress();
		if (companyAddress.length() > 0) {
			pf = findPreference(keyPrefix + (++addNo));
			pf.setTitle(R.string.help_company_info_address);
			pf.setSummary(companyAddress);
		}

		String companyQQ = HhcApp.getCompanyQQ();
		if (companyQQ.length() > 0) {
			pf = findPreference(keyPrefix + (++addNo));
			pf.setTitle(R.string.help_company_info_im_service);
			pf.setSummary(companyQQ);
		}

		updateWifiManual();
		updateUsbManual();
		setClickListener();
	}

	private void updateWifiManual() {
		// getLanguage gives the bare language code, so Chinese locales pick the CN file and all
		// others pick the EN file.
		String localLan = Locale.getDefault().getLanguage();
		String fileName;
		if (localLan.endsWith("zh")) {
			fileName = HhcApp.getWifiManualCnName();
		} else {
			fileName = HhcApp.getWifiManualEnName();
		}

		File file = new File(HhcApp.getDocDir() + fileName);
		// When the file is absent, the title from the XML stays as it is. The row's click listener
		// checks for the file again.
		if (file.exists()) {
			findPreference("prefManualWifi").setTitle(R.string.help_manual_wifi);
		}
	}

	private void updateUsbManual() {
		String localLan = Locale.getDefault().getLanguage();
		String fileName;
		if (localLan.endsWith("zh")) {
			fileName = HhcApp.getUsbManualCnName();
		} else {
			fileName = HhcApp.getUsbManualEnName();
		}

		File file = new File(HhcApp.getDocDir() + fileName);
		if (file.exists()) {
			findPreference("prefManualUsb").setTitle(R.string.help_manual_usb);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		updatePreference();
	}

	/**
	 * A click passes false to checkVersion, whereas HhcApp's startup passes true. Returning true
	 * marks the click as handled.
	 */
	private Preference.OnPreferenceClickListener mOnCheckVersion = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference pref) {
			VersionManager.getInstance().checkVersion(false);

			return true;
		}
	};

	private Preference.OnPreferenceClickListener mOnOpenManualWifi = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			try {
				String fileName;

				String localLan = Locale.getDefault().getLanguage();
				if (localLan.endsWith("zh")) {
					fileName = HhcApp.getWifiManualCnName();
				} else {
					fileName = HhcApp.getWifiManualEnName();
				}

				File file = new File(HhcApp.getDocDir() + fileName);
				// ACTION_VIEW with the PDF type asks the system for a viewer. Any failure, such as
				// no app to open it, is logged instead of thrown, and the click still counts as
				// handled.
				if (file.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

			return true;
		}
	};

	private Preference.OnPreferenceClickListener mOnOpenManualUsb = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			try {
				String fileName;

				String localLan = Locale.getDefault().getLanguage();
				if (localLan.endsWith("zh")) {
					fileName = HhcApp.getUsbManualCnName();
				} else {
					fileName = HhcApp.getUsbManualEnName();
				}

				File file = new File(HhcApp.getDocDir() + fileName);
				if (file.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

			return true;
		}
	};

	private Preference.OnPreferenceClickListener mOnReport = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference pref) {
			startActivity(new Intent(HelpFragment.this.getActivity(), ReportActivity.class));

			return true;
		}
	};


	private void setClickListener() {
		findPreference("prefVersion").setOnPreferenceClickListener(mOnCheckVersion);
		findPreference("prefManualWifi").setOnPreferenceClickListener(mOnOpenManualWifi);
		findPreference("prefManualUsb").setOnPreferenceClickListener(mOnOpenManualUsb);
		findPreference("prefReport").setOnPreferenceClickListener(mOnReport);
	}

	/**
	 * Runs on every resume, so the summary shows the version name with the localized hint text
	 * appended after it.
	 */
	private void updatePreference() {
		findPreference("prefVersion").setSummary(
				VersionManager.getVersionName()
						+ getString(R.string.help_click_to_check_version));
	}
}
