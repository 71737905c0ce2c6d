package cn.ixnorex.hhc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import cn.ixnorex.hhc.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter licences. The vendor's server issues one licence per adapter serial number, kept under
 * HhcApp.getUserDir() + "/license/<sn>": JSON with "sn", "expire" (yyyy-MM-dd), "dd" (the pro
 * device descriptions it unlocks) and "sign", the vendor's SHA256withRSA signature of
 * "sn|expire|dd1,dd2,...". Only the vendor's public key (the asset license/vendor.pub, X.509,
 * Base64) can verify it; a build without that key can verify no licence.
 */
public final class LicenseManager {
	private static final String TAG = LicenseManager.class.getSimpleName();
	private static final String VENDOR_KEY_ASSET = "license/vendor.pub";

	public interface OnLicenseCheckFinish {
		/** 0 when a valid licence was saved, otherwise the string id of what went wrong. */
		public void onLicenseCheckFinish(int result);
	}

	/**
	 * One file per adapter, named by the serial number itself.
	 */
	private static File licenseFile(String sn) {
		return new File(HhcApp.getUserDir() + "/license", sn);
	}

	/**
	 * One of R.string.license_manager_state_valid, _expired, _hacked, _not_exsit and _unknown.
	 */
	public static int getLicenseState(String sn) {
		return getLicenseState(licenseFile(sn), sn);
	}

	/**
	 * Takes the file apart from the serial number, so a downloaded candidate can be judged before
	 * it replaces the stored licence.
	 */
	private static int getLicenseState(File file, String sn) {
		if (!file.exists()) {
			return R.string.license_manager_state_not_exsit;
		}
		JSONObject license;
		String signed;
		byte[] sign;
		Date expire;
		try {
			license = new JSONObject(Utils.fileToString(file));
			JSONArray dd = license.getJSONArray("dd");
			StringBuilder ddList = new StringBuilder();
			// Worked: dd ["a","b"] gives "a,b" and the signed text "sn|expire|a,b"; an empty dd
			// leaves the text ending in "|".
			for (int i = 0; i < dd.length(); i++) {
				ddList.append(i == 0 ? "" : ",").append(dd.getString(i));
			}
			signed = license.getString("sn") + "|" + license.getString("expire") + "|" + ddList;
			sign = Base64.decode(license.getString("sign"), Base64.DEFAULT);
			expire = new SimpleDateFormat("yyyy-MM-dd").parse(license.getString("expire"));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return R.string.license_manager_state_hacked;
		}
		// A licence taken from another adapter's file fails here even though its signature is
		// valid.
		if (!sn.equals(license.optString("sn"))) {
			return R.string.license_manager_state_hacked;
		}

		PublicKey key = vendorKey();
		// Without the vendor key nothing can be verified, so the state is unknown rather than
		// hacked.
		if (key == null) {
			return R.string.license_manager_state_unknown;
		}
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(signed.getBytes("UTF-8"));
			if (!verifier.verify(sign)) {
				return R.string.license_manager_state_hacked;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return R.string.license_manager_state_hacked;
		}

		// The licence holds through its last day.
		if (expire.getTime() + 24 * 3600 * 1000L < System.currentTimeMillis()) {
			return R.string.license_manager_state_expired;
		}
		return R.string.license_manager_state_valid;
	}

	/**
	 * Read again on every check; null when the asset is missing or is not an X.509 RSA key.
	 */
	private static PublicKey vendorKey() {
		try {
			InputStream in = HhcApp.getInstance().getAssets().open(VENDOR_KEY_ASSET);
			byte[] der = Base64.decode(Utils.fileToString(in), Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		} catch (Exception e) {
			Log.e(TAG, "no vendor key: " + e);
			return null;
		}
	}

	/**
	 * R.string.license_manager_state_auth for a device description that is not a pro one, or that
	 * the active adapter's valid licence unlocks; R.string.license_manager_state_unauth otherwise.
	 */
	public static int checkDdLicense(String ddId) {
		JSONObject proDdList = HhcApp.getInstance().getProDdList();
		// Descriptions missing from the pro list need no licence; with no pro list at all, every
		// one is allowed.
		if (proDdList == null || !proDdList.has(ddId)) {
			return R.string.license_manager_state_auth;
		}
		Adapter adapter = Adapter.getActiveAdapter();
		if (adapter != null
				&& getLicenseState(adapter.getSn()) == R.string.license_manager_state_valid) {
			// The file is read again for dd; any failure here denies the description.
			try {
				JSONArray dd = new JSONObject(Utils.fileToString(licenseFile(adapter.getSn())))
						.getJSONArray("dd");
				for (int i = 0; i < dd.length(); i++) {
					if (ddId.equals(dd.getString(i))) {
						return R.string.license_manager_state_auth;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		return R.string.license_manager_state_unauth;
	}

	/**
	 * Downloads the adapter's licence from the vendor's server; blocks. Returns whether a valid
	 * licence was saved; an invalid one leaves the stored licence as it was.
	 */
	public static boolean downloadLicense(String sn) {
		// The ".new" file sits beside the stored one, so a failed or invalid download never
		// overwrites it.
		File tmp = new File(licenseFile(sn).getPath() + ".new");
		if (Repo.downloadFileAndSave(HhcApp.getUpdateUrl() + "license/" + sn, tmp.getPath())
				&& getLicenseState(tmp, sn) == R.string.license_manager_state_valid) {
			// Returns false if the rename fails, even though the licence checked valid.
			return tmp.renameTo(licenseFile(sn));
		}
		tmp.delete();
		return false;
	}

	/**
	 * Downloads in the background, with a progress dialog when showProgress, and reports to the
	 * callback on the main thread.
	 */
	public static void downloadLicense(final Context context, final String sn,
			final boolean showProgress, final OnLicenseCheckFinish callback) {
		// Without a network the callback runs at once on the caller's thread, and no task starts.
		if (!Utils.isConnectedToInternet()) {
			callback.onLicenseCheckFinish(R.string.license_manager_no_network);
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			// Set in onPreExecute and read in onPostExecute, both on the main thread; it stays
			// null without showProgress.
			ProgressDialog processDialog = null;

			@Override
			protected void onPreExecute() {
				if (showProgress) {
					processDialog = ProgressDialog.show(context, "",
							context.getString(R.string.license_manager_dialog_checking));
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return downloadLicense(sn);
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				if (processDialog != null) {
					processDialog.dismiss();
				}
				// 0 means saved. A network failure and an invalid licence both report
				// download_failed.
				callback.onLicenseCheckFinish(saved ? 0 : R.string.license_manager_download_failed);
			}
		}.execute();
	}

	/**
	 * Asks for the adapter's serial number, then downloads its licence and says how that went.
	 */
	public static void downloadLicense(final Context context) {
		final EditText snText = new EditText(context);
		snText.setHint(R.string.license_adapter_sn_tip);
		new AlertDialog.Builder(context)
				.setTitle(R.string.license_adapter_sn)
				.setView(snText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sn = snText.getText().toString().trim();
						// An empty entry closes the dialog without downloading.
						if (sn.length() == 0) {
							return;
						}
						downloadLicense(context, sn, true, new OnLicenseCheckFinish() {
							@Override
							public void onLicenseCheckFinish(int result) {
								// 0 maps to the updated message; any other result is itself the
								// string id to show.
								Utils.Alert(context, result == 0
										? R.string.license_manager_dialog_updated : result);
							}
						});
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
