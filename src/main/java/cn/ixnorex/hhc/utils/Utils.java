/*
 * Groups dialog helpers, whole-stream readers and network checks used across the app. The network
 * and Wi-Fi checks get system services from HhcApp.getInstance(), so the application object must
 * exist before they are called. Adapter detection rests only on the Wi-Fi SSID starting with
 * "IVY-". isConnectedToAdapter and isConnectedToInternet split an active connection into the
 * adapter's network and everything else. enableInternet uses that split to turn the adapter Wi-Fi
 * off and request mobile data.
 */
package cn.ixnorex.hhc.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import cn.ixnorex.hhc.HhcApp;
import cn.ixnorex.hhc.HhcNative;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Scanner;

public class Utils {
    private final static String TAG = Utils.class.getSimpleName();

	/**
	 * Receives the choice made in askDialog: okClicked is true for the positive button and false
	 * for the negative one.
	 */
	public interface askDialogCallback {
	    public void onButtonCheckFinish(Context context, boolean okClicked);
	}

	/**
	 * message, ok and cancel are string resource ids. Both buttons share one listener, which tells
	 * them apart by the which code. Closing the dialog any other way, such as with the back key,
	 * never reaches the callback, and a null callback is allowed.
	 */
	public static void askDialog(final Context context, int message, int ok, int cancel, final askDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (callback != null) {
						callback.onButtonCheckFinish(context, true);
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					if (callback != null) {
						callback.onButtonCheckFinish(context, false);
					}
				}
			}
		};

        builder.setPositiveButton(ok, clickListener);
        builder.setNegativeButton(cancel, clickListener);
        AlertDialog d = builder.create();
        d.show();
    }

	/**
	 * The OK button has a null listener, so pressing it only dismisses the dialog.
	 */
	public static void Alert(Context context, int message) {
		new AlertDialog.Builder(context).setMessage(message).
				setPositiveButton(android.R.string.ok, null).
				show();
	}
	
	public static String fileToString(InputStream inputStream) {
		Scanner sc = null;
		String result = null;
	    try{
	    	sc = new Scanner(inputStream, "UTF-8");
	        // The delimiter \A matches only at the start of input, so next() returns the whole
	        // stream as one token. An empty stream makes next() throw; that is logged and null is
	        // returned.
	        result = sc.useDelimiter("\\A").next();
	    } catch (Exception ex) {
	    	Log.e(TAG, ex.toString());
	    } finally {
	    	// Closing the Scanner also closes the stream it wraps, so the caller's stream is
	    	// closed after this call.
	    	if (sc != null)
	    		sc.close();
	    }
	    
	    return result;
	}
	
	/**
	 * Works like the stream version but opens the file itself; a missing or unreadable file gives
	 * null.
	 */
	public static String fileToString(File file) {
		FileInputStream inputStream = null;
		Scanner sc = null;
		String result = null;
	    try{
	    	inputStream = new FileInputStream(file);
	    	sc = new Scanner(inputStream, "UTF-8");
	        result = sc.useDelimiter("\\A").next();
	    } catch (Exception ex) {
	    	Log.e(TAG, ex.toString());
	    } finally {
	    	// The stream is closed here on its own because the Scanner may never have been
	    	// created; the later sc.close() closing it again is harmless.
	    	if (inputStream != null) {
	    		try {
	    			inputStream.close();
	    		} catch (Exception ex) {
	    			Log.e(TAG, ex.toString());
	    		}
	    	}
	    	
	    	if (sc != null)
	    		sc.close();
	    }
	    
	    return result;
	}
	
	private static String getApName() {
		WifiManager wifiManager = (WifiManager) HhcApp.getInstance().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// getSSID can return the name wrapped in double quotes, which is why isAdapterNetwork
		// checks both forms.
		return wifiInfo.getSSID();
	}
	
	public static boolean isWifiEnabled() {
		WifiManager wifiManager = (WifiManager) HhcApp.getInstance().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
	
	private static boolean isAdapterNetwork() {
		String apName = getApName();
		// Both "IVY-1234" and "\"IVY-1234\"" match; any other SSID, or null, gives false.
		if (apName != null && (apName.startsWith("IVY-") || apName.startsWith("\"IVY-")))
			return true;
		else
			return false;
	}
	
	public static boolean isConnectedToAdapter() {
		return isNetworkConnected() && isAdapterNetwork();
	}
	
	/**
	 * Is true only in the in-between phase: a network is active and connecting but not yet
	 * connected. Any exception yields false.
	 */
	public static boolean isNetworkConnecting() {
		boolean result = false;
		try {
	        ConnectivityManager cm = (ConnectivityManager) HhcApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if (ni != null) {    
	            if (!ni.isConnected()
	        		&& ni.isConnectedOrConnecting()) {
	            	result = true;
	            }    
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static boolean isNetworkConnected() {
		boolean result = false;
		
		try {
	        ConnectivityManager cm = (ConnectivityManager) HhcApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if (ni != null) {    
	            if (ni.isConnected())
	            	result = true;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		return result;
	}

	/**
	 * "Internet" means any connected network that is not the adapter's access point; reachability
	 * of outside hosts is not probed.
	 */
	public static boolean isConnectedToInternet()
	{
		return isNetworkConnected() && !isAdapterNetwork();
	}

	public static void enableMobileData() {
		try {
			final ConnectivityManager dataManager  = (ConnectivityManager) HhcApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			@SuppressWarnings("unchecked")
			final Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			dataMtd.setAccessible(true);
			dataMtd.invoke(dataManager, true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wi-Fi is turned off only while it is connected to the adapter; any other Wi-Fi connection is
	 * left alone.
	 */
	public static void disableWifi() {
		if (isConnectedToAdapter()) {
			WifiManager wifiManager = (WifiManager) HhcApp.getInstance().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
		}
	}

	public static void enableInternet() {
		disableWifi();
		enableMobileData();
	}

	public static void log2Native(String data) {
		HhcNative.log(data);
	}
	
}
