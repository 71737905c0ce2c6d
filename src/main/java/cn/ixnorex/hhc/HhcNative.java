/*
 * Bridges Java and the hhc-native engine: the library that HhcApp loads implements the native
 * declarations, and the static notify methods turn state changes into EventBus events. The license
 * checks ask LicenseManager about the active adapter's serial. init starts the engine once with
 * HhcApp's directories and then applies the saved settings.
 */
package cn.ixnorex.hhc;

import cn.ixnorex.hhc.utils.HttpUtils;

import de.greenrobot.event.EventBus;

public class HhcNative {
    public static native int log(String inLog);

    public static native int initHhc(String runtimeDir, String userDir);

    public static native boolean isOnlineMode();

    public static native boolean isConnected();

    public static native boolean isInRoot();

    public static native boolean isInDeviceRoot();

    public static native boolean getLicenseControl(int id);

    public static native int moveToRoot();

    public static native int moveTo(int id);

    public static native int moveUp();

    public static native int setVar(int id, String value);

    /**
     * The brackets after the parameter list make the return type String[], the same as writing
     * String[] getPath().
     */
    public static native String getPath()[];

    public static native String getHelp(int id);

    public static native int getIdByString(String str);

    public static native String getIdString(int id);

    public static native String getOnlineDdId();

    public static native String getLabel(int id);

    public static native int getItemType(int id);

    public static native String getVarDecimalFormat(int id);

    public static native String getVarValue(int id);

    public static native String getVarUnit(int id);

    public static native String getVarRange(int id);

    public static native String[] getVarEnumStrings(int id);

    public static native int getVarEnumIndex(int id);

    public static native int getVarType(int id);

    public static native int getVarSize(int id);

    public static native boolean isVarInited(int id);

    public static native boolean isVarEdited(int id);

    public static native boolean isVarWritable(int id);

    public static native boolean isVarDynamic(int id);

    public static native int setLang(String lang);

    public static native int setRole(int role);

    public static native int setDebugMode(boolean isdebug);

    public static native DdMenuItem[] getMenuItems();

    public static native int getCursorId();

    public static native boolean getBusyState();

    public static native int getVarTrendRange(int id, MitVarTrendRange varValue);

    public static native boolean doesVarSupportTrend(int id);

    /**
     * A plain post reaches only subscribers registered at that moment. The busy, channel and
     * license notifications below use postSticky, so their last value also reaches subscribers
     * that register later.
     */
    public static void notifyMitUpdate(int id) {
        EventBus.getDefault().post(new HhcNativeEvent.MitStateChange(id));
    }

    public static void notifyHartBusyStateChange(boolean isBusy) {
        EventBus.getDefault().postSticky(new HhcNativeEvent.BusyStateChange(isBusy));
    }

    public static void notifyHartOnlineStateChange(boolean flag) {
        EventBus.getDefault().post(new HhcNativeEvent.OnlineStateChange(flag));
    }

    public static void notifyHartScanStateChange(boolean flag, int adapterId) {
        EventBus.getDefault().post(new HhcNativeEvent.ScanStateChange(flag, adapterId));
    }

    public static void notifyHartL2UdpChannelStateChange(int channelState, int errorCode) {
        EventBus.getDefault().postSticky(new HhcNativeEvent.HartL2UdpChannelStateChange(channelState, errorCode));
    }

    public static void notifyHartL2ChannelOpenStateChange(boolean flag) {
        EventBus.getDefault().postSticky(new HhcNativeEvent.HartL2ChannelStateChange(flag));
    }

    public static void notifyHartNoLicense() {
        EventBus.getDefault().postSticky(new HhcNativeEvent.NoLicense());
    }

    public static boolean checkDdLicense(String ddId) {
        // The active adapter's serial and ddId are posted over HTTP before the local check. The
        // result is true only when LicenseManager reports the authorised state.
        HttpUtils.HttpPost(Adapter.getActiveAdapter().getSn(), ddId);
        return (LicenseManager.checkDdLicense(ddId) == R.string.license_manager_state_auth);
    }

    public static boolean checkAdapterLicense() {
        boolean result = true;

        // Any state other than valid for the active adapter's serial posts the same sticky
        // NoLicense event as notifyHartNoLicense and returns false.
        if (R.string.license_manager_state_valid != LicenseManager.getLicenseState(Adapter.getActiveAdapter().getSn())) {
            EventBus.getDefault().postSticky(new HhcNativeEvent.NoLicense());
            result = false;
        }

        return result;
    }

    private static boolean mNativeInited = false;

    public static void init() {
        // The flag makes repeat calls do nothing. initHhc needs the directories that HhcApp sets
        // in initDir, which are null before that runs. Settings reach the engine only after it is
        // initialised.
        if (!mNativeInited) {
            initHhc(HhcApp.getRuntimeDir(), HhcApp.getUserDir());
            MySettings.applyToEngine();
            mNativeInited = true;
        }
    }
}
