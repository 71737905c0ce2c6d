/*
 * Holds process-wide state in statics: the parsed app config from assets, the runtime, user and
 * doc paths on external storage, a persisted serial number, an unread-notice counter kept in a
 * file, and the list of live activities. onCreate stores the instance and starts init on a
 * background thread. init posts a sticky INITING event, loads config, creates directories, copies
 * assets when their timestamp changed, initialises the WiFi adapter, runs the version steps and
 * finally posts INIT_FINISH. Config getters read the parsed JSON and fall back to a fixed default
 * when a key is missing.
 */
package cn.ixnorex.hhc;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import cn.ixnorex.hhc.utils.HttpUtils;
import cn.ixnorex.hhc.wifiAdapter.WifiAdapterOm;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EApplication;
import org.json.JSONException;
import org.json.JSONObject;

@EApplication
public class HhcApp extends Application {
    static {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("hhc-native");
    }

    private static final String TAG = HhcApp.class.getSimpleName();
    public static boolean isOemVersion = true;
    private static HhcApp mSingleInstance;
    private static Activity mCurrentActivity;
    private static String mRuntimeDir;
    private static String mExtRuntimeDir;
    private static String mUserDir;
    private static JSONObject mAppCfg;
    private static JSONObject mProDdList;
    /**
     * This is volatile so that the busy-wait in checkNewVersion, running on the background thread,
     * sees a true written by setInitState from another thread.
     */
    private static volatile boolean inited = false;
    /**
     * mActivities keeps registration order for onExit, while mActivitySet only answers membership
     * so that the list never holds duplicates.
     */
    private static List<Activity> mActivities = new ArrayList<Activity>();
    private static Set<Activity> mActivitySet = new HashSet<Activity>();

    /**
     * Finishes every activity still registered, waits one second for them to tear down, then kills
     * the process so static state does not survive into a relaunch.
     */
    public static void onExit() {
        for (Activity act : mActivities) {
            if (null != act) {
                act.finish();
            }
        }
        SystemClock.sleep(1000L);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public JSONObject getProDdList() {
        return mProDdList;
    }

    private void initAppCfg() {
        // Both files come from the APK's assets. If either cannot be read or parsed, the matching
        // field stays null.
        mAppCfg = readJson("doc/app.cfg");
        mProDdList = readJson("dd/adv-dd-list");
    }

    private JSONObject readJson(String fileName) {
        Scanner cfgFileScanner = null;
        InputStream stream = null;
        JSONObject jsonObject = null;
        try {
            stream = getAssets().open(fileName);
            cfgFileScanner = new Scanner(stream, "UTF-8");
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty asset makes next() throw, which is caught and yields
            // null.
            String jsonAppCfg = cfgFileScanner.useDelimiter("\\A").next();
            jsonObject = new JSONObject(jsonAppCfg);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            if (null != cfgFileScanner) cfgFileScanner.close();
        }
        return jsonObject;
    }

    private void initDir() {
        // The runtime and external runtime dirs are the same path here, and mkdirs does nothing
        // when a directory already exists. This must run after onCreate sets mSingleInstance. It
        // must also run before initAppSerialNo and initNotice, which build their paths from
        // mRuntimeDir.
        mRuntimeDir = mSingleInstance.getExternalFilesDir(null).getAbsolutePath();
        mExtRuntimeDir = mSingleInstance.getExternalFilesDir(null).getAbsolutePath();
        mUserDir = mSingleInstance.getExternalFilesDir(null).getAbsolutePath() + "/user";
        new File(mUserDir).mkdirs();
        new File(mUserDir + "/license").mkdirs();

        initAppSerialNo();
        initNotice();
    }

    private void initNotice() {
        mNoticePath = mRuntimeDir + "/notice";
        mUnreadNotice = readNoticeNumFromFile();
    }

    private void initResource() {
        if (AssetsManager.timeStampChanged()) {
            AssetsManager.copyAssets();
        }
    }

    private static String mAppSerialNo;
    private static String mSerialPath;

    private String getCurTimeStr() {
        long time = System.currentTimeMillis() ;
        Date d = new Date(time);
        // Two digits each for month, day, 24-hour hour, minute and second, so the result is ten
        // digits with no year.
        SimpleDateFormat sf = new SimpleDateFormat( "MMddHHmmss");
        return sf.format(d);
    }

    private void initAppSerialNo() {
        mSerialPath = mRuntimeDir + "/serialNo";
        File file;

        // On first launch the current timestamp becomes the serial and is written to the file.
        // Later launches read the first line back, so the serial stays the same across runs. An
        // empty file makes readLine return null, and a fixed fallback is used instead. Write or
        // read errors are swallowed, which leaves the timestamp as the serial for this run.
        mAppSerialNo = getCurTimeStr();
        file = new File(mSerialPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
                OutputStream fout = new FileOutputStream(file);
                fout.write(mAppSerialNo.getBytes());
                fout.close();
            } catch (IOException e) {
            }
        }else {
            try {
                InputStream instream = new FileInputStream(file);
                if(instream != null) {
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    mAppSerialNo = buffreader.readLine();
                    if (mAppSerialNo == null) {
                        mAppSerialNo = "0101006060";
                    }
                }
                instream.close();
            } catch (IOException e) {
            }
        }
    }

    private void checkNewVersion() {
        VersionManager.getInstance().readVerInfo();
        VersionManager.getInstance().updateFiles();

        /* wait for the init state to be set before updating the welcome picture */
        while (!inited) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        VersionManager.getInstance().updateWelcomeFile();
        /* write new version info */
        VersionManager.getInstance().updateVerFile();
        VersionManager.getInstance().checkVersion(true);
    }

    @Background
    public void init() {
        inited = false;
        // Sticky posts keep the latest state, so a screen that registers for sticky events after
        // init has finished still receives INIT_FINISH.
        EventBus.getDefault().postSticky(InitEvent.State.INITING);
        initAppCfg();
        initDir();
        initResource();
        WifiAdapterOm.getInstance().init();

        checkNewVersion();
        HttpUtils.HttpPost("", "");
        EventBus.getDefault().postSticky(InitEvent.State.INIT_FINISH);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSingleInstance = this;
        // init returns at once and its work continues on a background thread, so statics such as
        // mAppCfg and mRuntimeDir can still be null right after onCreate.
        init();
    }

    public static HhcApp getInstance() {
        return mSingleInstance;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * mActivitySet keeps mActivities free of duplicates so onExit finishes each activity once;
     * passing null clears only the current activity.
     */
    public static void setCurrentActivity(Activity activity) {
        /* make sure only add once */
        if (null != activity && mActivitySet.add(activity)) {
            mActivities.add(activity);
        }
        mCurrentActivity = activity;
    }

    /**
     * A destroyed activity leaves the list, so onExit holds only live ones.
     */
    public static void removeActivity(Activity activity) {
        mActivities.remove(activity);
        mActivitySet.remove(activity);
    }

    public static String getDocDir() {
        // The returned path ends in a slash, so callers append a bare file name, e.g. getDocDir()
        // + "wifiManualCN.pdf".
        return mRuntimeDir + "/doc/";
    }

    public static String getRuntimeDir() {
        return mRuntimeDir;
    }

    public static String getUserDir() {
        return mUserDir;
    }

    public static String getExtRuntimeDir() {
        return mExtRuntimeDir;
    }

    private static String mNoticePath;
    private static int mUnreadNotice = 0;

    public static String getNoticePath() {
        return mNoticePath;
    }

    public static int getNoticeUnreadNum() {
        return mUnreadNotice;
    }

    public static int readNoticeNumFromFile() {
        // Reads the first line as the count; a missing or empty file gives 0.
        int noticeNum = 0;
        File file = new File(mNoticePath);
        if (file.exists()) {
            try {
                InputStream instream = new FileInputStream(file);
                if(instream != null) {
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line;

                    if (( line = buffreader.readLine()) != null) {
                        noticeNum = Integer.parseInt(line);
                    }
                    instream.close();
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }

        return noticeNum;
    }

    public static int addNoticeNumToFile(int addNum) {
        // Starts from the in-memory count, not the file, and clamps at zero: with 3 unread and
        // addNum -5, the sum -2 becomes 0. The file is overwritten with the new value. If creating
        // or writing the file fails, the method returns 0 and mUnreadNotice keeps its old value.
        int noticeNum = mUnreadNotice;
        noticeNum += addNum;
        if (noticeNum < 0) {
            noticeNum = 0;
        }

        String data = Integer.toString(noticeNum);
        File file = new File(mNoticePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                return 0;
            }
        }

        try {
            OutputStream fout = new FileOutputStream(file);
            byte[] bytes = data.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            return 0;
        }
        mUnreadNotice = noticeNum;
        return noticeNum;
    }

    public static void cleanNoticeNumFromFile() {
        String data = "0";
        File file = new File(mNoticePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
            }
        }

        try {
            OutputStream fout = new FileOutputStream(file);
            byte[] bytes = data.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
        }

        // The count is reset in memory even when writing the file failed.
        mUnreadNotice = 0;
    }

    public static String getAppManufactor() {
        String result = "vendor";
        try {
            // getString and getLong throw JSONException when the key is absent, so each getter
            // here then returns its fallback.
            result = mAppCfg.getString("manufactor");
        } catch (JSONException e) {
        }
        return result ;
    }

    public static String getApkName() {
        String result = "hhc-vendor.apk";
        try {
            result = mAppCfg.getString("app-name");
        } catch (JSONException e) {
        }
        return result;
    }

    public static long getXgAccessId() {
        long accessId = 0L;
        try {
            accessId = mAppCfg.getLong("AccessId");
        } catch (JSONException e) {
        }
        return accessId;
    }

    public static String getXgAccessKey() {
        String result = "YOUR_XG_ACCESS_KEY";
        try {
            result = mAppCfg.getString("AccessKey");
        } catch (JSONException e) {
        }
        return result;
    }

    public static String getCompanyName() {
        String companyName = "";
        try {
            // Joins the Chinese and English names with a newline, then URL-decodes the whole
            // string, so + becomes a space and %XX escapes are decoded as UTF-8. If either key is
            // missing, the result is empty.
            companyName = URLDecoder.decode(mAppCfg.getString("companyCN") + "\n" + mAppCfg.getString("companyEN"), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
        }
        return companyName;
    }

    public static String getCompanyWeb() {
        String result = "";
        try {
            result = mAppCfg.getString("web");
        } catch (JSONException e) {
        }
        return result;
    }

    public static String getCompanyEmail() {
        String result = "";
        try {
            result = mAppCfg.getString("email");
        } catch (JSONException e) {
        }
        return result;
    }

    public static String getCompanyTel() {
        String result = "";
        try {
            result = mAppCfg.getString("tel");
        } catch (JSONException e) {
        }
        return result;
    }

    public static String getCompanyFax() {
        String result = "";
        try {
            result = mAppCfg.getString("Fax");
        } catch (JSONException e) {
        }
        return result;
    }

    public static String getCompanyAddress() {
        String result = "";
        try {
            result = mAppCfg.getString("Address");
        } catch (JSONException e) {
        }
        return result;
    }

    public static String getCompanyQQ() {
        String result = "";
        try {
            result = mAppCfg.getString("QQ");
        } catch (JSONException e) {
        }
        return result;
    }

    public static String getMallUrl() {
        String result = "";
        try {
            // A menu language equal to the Chinese label reads the Mall key; any other language
            // reads Aliexpress.
            result = MySettings.getMenuLanguage().equals("中文") ?
                    mAppCfg.getString("Mall") :
                    mAppCfg.getString("Aliexpress");
        } catch (JSONException e) {
        }
        return result;
    }

    public static String getUpdateUrl() {
        String result = "";
        try {
            result = mAppCfg.getString("update-url");
        } catch (JSONException e) {
        }
        return result;
    }

    public static void setInitState(boolean state) {
        HhcApp.inited = state;
    }

    public static boolean getInitState() {
        return HhcApp.inited;
    }

    public static String getVerInfoName() {
        return "verInfo";
    }

    public static String getWifiManualCnName() {
        return "wifiManualCN.pdf";
    }

    public static String getWifiManualEnName() {
        return "wifiManualEN.pdf";
    }

    public static String getUsbManualCnName() {
        return "usbManualCN.pdf";
    }

    public static String getUsbManualEnName() {
        return "usbManualEN.pdf";
    }

    public static String getWelcomeName() {
        return "welcome.jpg";
    }

    public static String getAd1Name() {
        return "ad1.jpg";
    }

    public static String getAd2Name() {
        return "ad2.jpg";
    }

    public static String getSerialNo() {
        return mAppSerialNo;
    }
}
