/*
 * Holds the app's version state in static fields shared by every caller: two JSON version records
 * and the id of an APK download in progress. One record comes from Repo.getFileContent, and the
 * other is read from a file in HhcApp's doc directory. readVerInfo fills both records, so it must
 * run before checkVersion, updateFiles, updateWelcomeFile and updateVerFile, which read them.
 * checkVersion compares the installed versionCode with the server record and, on the user's OK,
 * queues the APK with the system DownloadManager; a broadcast receiver then queries its status and
 * opens the installer on success. updateFiles and updateWelcomeFile download each asset whose
 * server code is higher than the local one, and updateVerFile then stores the server record as the
 * new local one.
 */
package cn.ixnorex.hhc;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cn.ixnorex.hhc.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is static, so any instance sees the same records and the same download state;
 * getInstance hands out one shared object.
 */
public final class VersionManager {

    /** ****************************************************************************** */
    /* 常量 */
    private static final String TAG = VersionManager.class.getSimpleName();

    /** ****************************************************************************** */
    /* 成员变量 */
    // 单例
    private static VersionManager mSingleInstance = null;
    // 服务器版本信息
    private static String         mServerVerInfoStr;
    /**
     * Parsed form of mServerVerInfoStr; it stays null, or keeps its earlier value, when that text
     * is not valid JSON, and the getters then return their defaults.
     */
    private static JSONObject     mServerVerInfo;
    // 本地版本信息
    private static String         mLocalVerInfoStr;
    /**
     * Parsed form of mLocalVerInfoStr, with the same rule: unparseable text leaves it null or at
     * its previous value.
     */
    private static JSONObject     mLocalVerInfo;
    // 下载管理
    private static DownloadManager mDownloadManager = null;
    /**
     * Id returned by DownloadManager.enqueue for the APK, or -1 when no download is in flight;
     * downloadNewVersion and checkVersion refuse to start anew while it is set, and
     * onDownloadComplete and onDownloadFailed reset it.
     */
    private static long            mDownloadId      = -1;

    /** ****************************************************************************** */
    /* 初始化 */
    protected VersionManager() {
        // Because mDownloadManager is static, each construction stores the same system service
        // again; all download calls below go through it.
        mDownloadManager = (DownloadManager) HhcApp
                                .getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static VersionManager getInstance() {
        // Creates the instance lazily on the first call; later calls return that same object.
        if (mSingleInstance == null) {
            mSingleInstance = new VersionManager();
        }

        return mSingleInstance;
    }

    /** ****************************************************************************** */
    /* 获取当前软件版本号 */
    public static String getVersionName() {
        String versionName;
        // Reads versionName of this app's own package; any failure is logged and replaced by a
        // fixed placeholder string, so callers never get an exception.
        try {
            PackageInfo packageInfo = HhcApp.getInstance().getPackageManager()
                    .getPackageInfo(HhcApp.getInstance().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            versionName = "Unkonwn";
        }
        return versionName;
    }

    /** ****************************************************************************** */
    /* 下载最新版本 */
    private void downloadNewVersion() {
        // Only one APK download at a time: a second request while one is queued returns without
        // doing anything.
        if (mDownloadId != -1) {
            return;
        }

        String apkName = HhcApp.getApkName();
        // Deletes an earlier APK of the same name first, so the file onDownloadComplete later
        // opens by that name is the new download and not a leftover.
        File oldFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), apkName);
        if (oldFile.exists()) {
            oldFile.delete();
        }
        
        // The download URL is the update base URL with the APK file name appended, and the file is
        // saved under the same name in the public Downloads directory.
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(HhcApp.getUpdateUrl() + apkName));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, HhcApp.getApkName());
        request.setTitle(HhcApp.getInstance().getString(R.string.version_manager_downloading));
        // The receiver is registered only after enqueue has set mDownloadId, so the id comparison
        // in onReceive already has the right value; it stays registered until the download
        // succeeds or fails.
        mDownloadId = mDownloadManager.enqueue(request);
        HhcApp.getInstance().registerReceiver(mDownloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_DOWNLOAD_COMPLETE is broadcast for every DownloadManager download, so the id
            // check ignores broadcasts that belong to other downloads.
            long downloadNewVersionId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadNewVersionId == mDownloadId) {
                queryDownloadStatus();
            }
        }
    };

    private void onDownloadComplete() {
        // Hands the downloaded APK to the package installer; FLAG_ACTIVITY_NEW_TASK is needed
        // because the activity is started from the application context rather than from an
        // activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), HhcApp.getApkName());
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        HhcApp.getInstance().startActivity(intent);
        // Clearing the id and unregistering the receiver lets the next checkVersion start a fresh
        // download.
        mDownloadId = -1;
        HhcApp.getInstance().unregisterReceiver(mDownloadReceiver);
    }

    private void onDownloadFailed() {
        // A failed download ends the same way as a finished one, minus the installer, so a later
        // check can try again.
        mDownloadId = -1;
        HhcApp.getInstance().unregisterReceiver(mDownloadReceiver);
    }

    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mDownloadId);
        Cursor cursor = mDownloadManager.query(query);
        // When no row matches mDownloadId, nothing changes and the receiver stays registered.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Paused, pending and running leave the state untouched, so a later broadcast queries
            // again; only success or failure end the download.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING: {
                    break;
                }
                case DownloadManager.STATUS_SUCCESSFUL: {
                	onDownloadComplete();
                    break;
                }
                case DownloadManager.STATUS_FAILED: {
                	onDownloadFailed();
                    break;
                }
            }
        }
        cursor.close();
    }

    /** ****************************************************************************** */
    /* 检测最新版本 */
    // 读取并比较服务器的版本描述文件，如果版本比当前软件的版本高，提示下载程序更新安装包
    public void checkVersion(final boolean silent) {
    	// doInBackground only picks up the text readVerInfo already stored, and nothing is fetched
    	// here, so readVerInfo must have run first. With silent true, every dialog here is
    	// suppressed; only the new-version prompt that checkVersionFile shows still appears.
    	new AsyncTask<Void, Void, String>() {

    		ProgressDialog processDialog = null;

    		@Override
    		protected void onPreExecute() {
    			// While an APK download is in flight, the check is cancelled instead; a cancelled
    			// AsyncTask skips onPostExecute, so no further dialog follows this one.
    			if (mDownloadId != -1) {
    				if (!silent) {
    					new AlertDialog.Builder(
    							HhcApp.getCurrentActivity())
    							.setMessage(
    									R.string.version_manager_bg_downloading)
    							.setPositiveButton(
    									android.R.string.ok,
    									null).show();
    				}
                    cancel(true);
				} else if (Utils.isConnectedToInternet()) {
                    if (!silent) {
                    	processDialog = ProgressDialog.show(HhcApp.getCurrentActivity(), "",
								HhcApp.getInstance().getString(R.string.version_manager_checking));
                    }
				} else {
					if (!silent) {
                        Utils.Alert(HhcApp.getCurrentActivity(), R.string.no_network);
                    }
                    // Without a connection the task is cancelled too, after an optional no-network
                    // alert.
                    cancel(true);
                }
    		}

    		@Override
    		protected String doInBackground(Void... arg0) {
    			// Honours a cancel issued in onPreExecute so that no result is produced for a
    			// cancelled check.
    			if (isCancelled()) {
    				return null;
    			}
    			// readVerInfo keeps "" when the server gave no version file: that is a failed check.
    			return mServerVerInfoStr == null || mServerVerInfoStr.length() == 0 ? null : mServerVerInfoStr;
    		}

    		@Override
    		protected void onPostExecute(String result) {
    			// The progress dialog exists only for non-silent checks, hence the null test.
    			if (processDialog != null) {
                    processDialog.dismiss();
                }
                if (result != null) {
                	// checkVersionFile returns true only when the installed app is current. False
                	// covers both a newer version, whose prompt it has already shown, and a parse
                	// error, so neither case gets the "already newest" message. Example: installed
                	// 12, server 13 → prompt, false, nothing more here.
                	if(checkVersionFile(result)&&!silent) {
                        new AlertDialog.Builder(HhcApp.getCurrentActivity())
                                .setMessage(R.string.version_manager_already_newest)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
				} else {
                    if (!silent) {
						new AlertDialog.Builder(
								HhcApp.getCurrentActivity())
								.setMessage(R.string.version_manager_check_failed)
								.setPositiveButton(
										android.R.string.ok,
										null).show();
					}
                }
    		}
    		
    	}.execute();
    }

    // 检查版本文件，当前已是最新版本返回true，有新版本或解析出错返回false
    private boolean checkVersionFile(String versionFileStr) {
        try {
            boolean checkResult = true;

            // A missing "versionCode", "versionName" or description key throws JSONException,
            // which the catch below turns into false, and then no prompt is shown.
            JSONObject versionJson = new JSONObject(versionFileStr);
            int serverVersionCode = versionJson.getInt("versionCode");
            String serverVersionName = versionJson.getString("versionName");
            // Only the language code is used: "zh" picks the Chinese description, and any other
            // language, e.g. "en", picks the English one.
            String language = Locale.getDefault().getLanguage();
            int currentVersionCode = HhcApp.getInstance().getPackageManager()
                    .getPackageInfo(HhcApp.getInstance().getPackageName(), 0).versionCode;

            // Example: installed versionCode 12 and server 13 show the prompt and return false; 13
            // against 13 shows nothing and returns true.
            if (currentVersionCode < serverVersionCode) {
                // The server's versionName fills the formatted headline, and the chosen
                // description text is appended to it.
                String versionDescription = String.format(HhcApp.getInstance().getString(
                                R.string.version_manager_new_version), serverVersionName);
                if (language.endsWith("zh")) {
                    versionDescription += versionJson.getString("versionDescription");
                } else {
                    versionDescription += versionJson
                            .getString("versionDescriptionEN");
                }

                // The prompt attaches to HhcApp.getCurrentActivity(); OK shows a toast and starts
                // downloadNewVersion, while Cancel only closes it.
                new AlertDialog.Builder(HhcApp.getCurrentActivity())
                        .setMessage(versionDescription)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        Toast.makeText(HhcApp.getInstance(),
                                        		R.string.version_manager_downloading,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                        downloadNewVersion();
                                    }
                                }).setNegativeButton(android.R.string.cancel, null)
                        .show();

                checkResult = false;
            }

            return checkResult;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /** ****************************************************************************** */
    /* 读取版本描述文件 */
    private String readVerInfoFile(String pathFileName) {
        // Returns "" when the file is missing or unreadable, because every exception is caught;
        // otherwise it returns the file decoded as UTF-8 from one read into a buffer sized by
        // available().
        String readResult = "";
        FileInputStream fis;
        try {
            File verFile = new File(pathFileName);
            fis = new FileInputStream(verFile);
            int fileLength = fis.available();
            char[] charBuffer = new char[fileLength];
            BufferedReader br = new BufferedReader(new InputStreamReader(fis,
                    "UTF-8"));
            int charCount = br.read(charBuffer);
            fis.close();
            readResult = new String(charBuffer, 0, charCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readResult;
    }

    public void readVerInfo() {
        // Loads both records, server text first, then the local copy at the doc-dir path that
        // updateVerFile writes to.
        mServerVerInfoStr = Repo.getFileContent(false, HhcApp.getVerInfoName());
        // Normalising null to "" keeps the length() and equals() calls in checkVersion and
        // updateVerFile from ever seeing null.
        if (mServerVerInfoStr == null || mServerVerInfoStr.length() == 0) {
            mServerVerInfoStr = "";
        }
        try {
            // Empty or malformed text throws JSONException, which is ignored, so mServerVerInfo
            // keeps its previous value (null on the first load).
            mServerVerInfo = new JSONObject(mServerVerInfoStr);
        } catch (JSONException e) {
        }

        mLocalVerInfoStr = readVerInfoFile(HhcApp.getDocDir()
                + HhcApp.getVerInfoName());
        if (mLocalVerInfoStr == null || mLocalVerInfoStr.length() == 0) {
            mLocalVerInfoStr = "";
        }
        try {
            // Same rule for the local record: an empty or unreadable file leaves mLocalVerInfo as
            // it was.
            mLocalVerInfo = new JSONObject(mLocalVerInfoStr);
        } catch (JSONException e) {
        }
    }

    /** ****************************************************************************** */
    /* 版本描述文件解析 */
    // WifiManualVerCode
    public int getWifiManualCnLocalVerCode() {
        // Every getter below reads one key from one record and returns 0 (or "" for URLs) when the
        // record is null or the key is absent or not convertible, so a missing record only makes
        // comparisons come out false.
        int versionCode = 0;
        if (mLocalVerInfo != null) {
            try {
                versionCode = mLocalVerInfo.getInt("wifiManualCnVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    /**
     * Server counterpart of the local getter above; updateFiles compares each local/server pair.
     */
    public int getWifiManualCnServerVerCode() {
        int versionCode = 0;
        if (mServerVerInfo != null) {
            try {
                versionCode = mServerVerInfo.getInt("wifiManualCnVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    public int getWifiManualEnLocalVerCode() {
        int versionCode = 0;
        if (mLocalVerInfo != null) {
            try {
                versionCode = mLocalVerInfo.getInt("wifiManualEnVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    public int getWifiManualEnServerVerCode() {
        int versionCode = 0;
        if (mServerVerInfo != null) {
            try {
                versionCode = mServerVerInfo.getInt("wifiManualEnVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    // UsbManualVerCode
    public int getUsbManualCnLocalVerCode() {
        int versionCode = 0;
        if (mLocalVerInfo != null) {
            try {
                versionCode = mLocalVerInfo.getInt("usbManualCnVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    public int getUsbManualCnServerVerCode() {
        int versionCode = 0;
        if (mServerVerInfo != null) {
            try {
                versionCode = mServerVerInfo.getInt("usbManualCnVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    public int getUsbManualEnLocalVerCode() {
        int versionCode = 0;
        if (mLocalVerInfo != null) {
            try {
                versionCode = mLocalVerInfo.getInt("usbManualEnVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    public int getUsbManualEnServerVerCode() {
        int versionCode = 0;
        if (mServerVerInfo != null) {
            try {
                versionCode = mServerVerInfo.getInt("usbManualEnVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    // WelcomeVerCode
    public int getWelcomeLocalVerCode() {
        int versionCode = 0;
        if (mLocalVerInfo != null) {
            try {
                versionCode = mLocalVerInfo.getInt("welcomeVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    public int getWelcomeServerVerCode() {
        int versionCode = 0;
        if (mServerVerInfo != null) {
            try {
                versionCode = mServerVerInfo.getInt("welcomeVerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    // AdVerCode
    public int isAdValid(int adId) {
        // adId indexes the key array, so only 0 and 1 are valid; any other value throws
        // ArrayIndexOutOfBoundsException, which the JSONException catch does not handle. Reads the
        // local record only and returns its int flag, 0 when absent.
        int adValid = 0;
        String[] valueName = {
                "ad1Valid", "ad2Valid"
        };
        if (mLocalVerInfo != null) {
            try {
                adValid = mLocalVerInfo.getInt(valueName[adId]);
            } catch (JSONException e) {
            }
        }
        return adValid;
    }

    public String getAdDownloadUrl(int adId) {
        // Same index rule as isAdValid, also read from the local record; returns "" when the key
        // is absent.
        String url = "";
        String[] valueName = {
                "ad1DownloadUrl", "ad2DownloadUrl"
        };
        if (mLocalVerInfo != null) {
            try {
                url = mLocalVerInfo.getString(valueName[adId]);
            } catch (JSONException e) {
            }
        }
        return url;
    }

    public String getAdLinkUrl(int adId) {
        // Same index rule; the link URL comes from the local record, "" when absent.
        String url = "";
        String[] valueName = {
                "ad1LinkUrl", "ad2LinkUrl"
        };
        if (mLocalVerInfo != null) {
            try {
                url = mLocalVerInfo.getString(valueName[adId]);
            } catch (JSONException e) {
            }
        }
        return url;
    }

    public int getAdLocalVerCode(int adId) {
        // Local half of the ad version pair that updateFiles checks with adId 0 and 1.
        int versionCode = 0;
        String[] valueName = {
                "ad1VerCode", "ad2VerCode"
        };
        if (mLocalVerInfo != null) {
            try {
                versionCode = mLocalVerInfo.getInt(valueName[adId]);
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    public int getAdServerVerCode(int adId) {
        // Server half of the same pair, with the same 0 or 1 index rule.
        int versionCode = 0;
        String[] valueName = {
                "ad1VerCode", "ad2VerCode"
        };
        if (mServerVerInfo != null) {
            try {
                versionCode = mServerVerInfo.getInt(valueName[adId]);
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    public int getAd2LocalVerCode() {
        // Returns the same value as getAdLocalVerCode(1).
        int versionCode = 0;
        if (mLocalVerInfo != null) {
            try {
                versionCode = mLocalVerInfo.getInt("ad2VerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    public int getAd2ServerVerCode() {
        // Returns the same value as getAdServerVerCode(1).
        int versionCode = 0;
        if (mServerVerInfo != null) {
            try {
                versionCode = mServerVerInfo.getInt("ad2VerCode");
            } catch (JSONException e) {
            }
        }
        return versionCode;
    }

    /** ****************************************************************************** */
    /* 更新文件 */
    // 服务器版本号高于本地版本号时，下载新的文件到doc目录
    public void updateFiles() {
        // Each asset downloads from updateUrl plus its name into the doc directory with the same
        // name. Example: local code 3, server 4 → download; key absent in both → 0 < 0 is false →
        // skipped. Local codes change only through updateVerFile, so until it runs, the same files
        // are downloaded again on the next call.
        String wifiManualCnName = HhcApp.getWifiManualCnName();
        String wifiManualEnName = HhcApp.getWifiManualEnName();
        String usbManualCnName = HhcApp.getUsbManualCnName();
        String usbManualEnName = HhcApp.getUsbManualEnName();
        String ad1Name = HhcApp.getAd1Name();
        String ad2Name = HhcApp.getAd2Name();
        String updateUrl = HhcApp.getUpdateUrl();

        if (getWifiManualCnLocalVerCode() < getWifiManualCnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + wifiManualCnName,
                    HhcApp.getDocDir() + wifiManualCnName);
        }
        if (getWifiManualEnLocalVerCode() < getWifiManualEnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + wifiManualEnName,
                    HhcApp.getDocDir() + wifiManualEnName);
        }
        if (getUsbManualCnLocalVerCode() < getUsbManualCnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + usbManualCnName,
                    HhcApp.getDocDir() + usbManualCnName);
        }
        if (getUsbManualEnLocalVerCode() < getUsbManualEnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + usbManualEnName,
                    HhcApp.getDocDir() + usbManualEnName);
        }
        // Indexes 0 and 1 select ad1 and ad2 in the ad getters.
        if (getAdLocalVerCode(0) < getAdServerVerCode(0)) {
            Repo.downloadFileAndSave(updateUrl + ad1Name, HhcApp.getDocDir()
                    + ad1Name);
        }
        if (getAdLocalVerCode(1) < getAdServerVerCode(1)) {
            Repo.downloadFileAndSave(updateUrl + ad2Name, HhcApp.getDocDir()
                    + ad2Name);
        }
    }

    public void updateWelcomeFile() {
        String welcomeName = HhcApp.getWelcomeName();
        String updateUrl = HhcApp.getUpdateUrl();

        // Unlike updateFiles, this also requires a non-empty update URL before downloading.
        if (getWelcomeLocalVerCode() < getWelcomeServerVerCode() && updateUrl.length() > 0) {
            Repo.downloadFileAndSave(updateUrl + welcomeName, HhcApp.getDocDir() + welcomeName);
        }
    }

    public void updateVerFile() {
        // Requires readVerInfo first, since a null mServerVerInfoStr would throw here. The file is
        // written only when the server text is non-empty and differs from the local text.
        if (mServerVerInfoStr.length() != 0 && !mServerVerInfoStr.equals(mLocalVerInfoStr)) {
            String versionFilePath = HhcApp.getDocDir() + HhcApp.getVerInfoName();
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(versionFilePath);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                BufferedWriter bw = new BufferedWriter(osw);
                bw.write(mServerVerInfoStr);
                bw.flush();
                bw.close();
                osw.close();
                fos.close();

                // After the write, the local string and JSON take the server's values, so the
                // local getters report the new codes without rereading the file. On IOException
                // the local state is unchanged and the next call tries again.
                mLocalVerInfoStr = mServerVerInfoStr;
                if (mLocalVerInfoStr == null || mLocalVerInfoStr.length() == 0) {
                    mLocalVerInfoStr = "";
                } else {
                    try {
                        mLocalVerInfo = new JSONObject(mLocalVerInfoStr);
                    } catch (JSONException e) {
                    }
                }
            } catch (IOException e) {
            }
        }
    }
}
