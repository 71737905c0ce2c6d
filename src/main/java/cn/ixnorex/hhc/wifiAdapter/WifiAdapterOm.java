/*
 * Monitors and upgrades the Wi-Fi adapter over HTTP at the local adapter address. init registers
 * the singleton on EventBus and loads the bundled version.json. A CONNECTED WifiConnection event
 * then starts a thread that polls once a second: it reads /deviceInfo until that has been
 * obtained, then /deviceState each time, and posts sticky events. When the adapter reports a lower
 * versionCode than the bundled file, a NewVersion event is posted, and its handler runs
 * upgradeAdapter, which uploads the ROM. The static flags mHttpBusy and mIsUpgrading keep the
 * poller and the upgrade from using HTTP at the same time.
 */
package cn.ixnorex.hhc.wifiAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import cn.ixnorex.hhc.AdapterEvent;
import cn.ixnorex.hhc.HhcApp;
import cn.ixnorex.hhc.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WifiAdapterOm {
	private final static String TAG = WifiAdapterOm.class.getSimpleName();
	/**
	 * Both timeouts are in milliseconds, 1.5 s each, and are applied once when getHttpClient first
	 * builds the shared client.
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 1500;
	private static final int HTTP_REQUEST_TIMEOUT = 1500;
	/**
	 * Built lazily and shared by the poller, the REST getters and the ROM upload.
	 */
	private static HttpClient mHttpClient = null;
	/**
	 * Stays null until /deviceInfo parses, and is cleared on disconnect so the next connection
	 * reads it again.
	 */
	private static JSONObject mDeviceInfo;
	private static JSONObject mNewVersionDesc;
	private static boolean mAdapterConnected = false;
	/**
	 * Is true while the poller is inside its HTTP calls; upgradeAdapter waits for it to become
	 * false.
	 */
	private static boolean mHttpBusy = false;
	private static boolean mIsUpgrading = false;
	private static WifiAdapterOm instance = null;
	private static final String AP_IP = UdpHartChannel.LOCAL_ADAPTOR_ADDRESS;
	/**
	 * Creates the shared instance on first call; init registers this instance on EventBus, and the
	 * upgrade task calls upgradeRom through it.
	 */
	public static WifiAdapterOm getInstance() {
		if (instance == null)
			instance = new WifiAdapterOm();		
		
		return instance;
	}
	
	/**
	 * Must run before the adapter events arrive, since this registration is what sends NewVersion
	 * and WifiConnection events here. If version.json can't be read or parsed, the error is logged
	 * and mNewVersionDesc stays null.
	 */
	public void init() {
		try {
			EventBus.getDefault().register(getInstance());
			mNewVersionDesc = new JSONObject(getNewVersionDesc());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	
	/**
	 * For example, an adapter versionCode of 3 against a bundled 5 posts NewVersion(adapter name,
	 * bundled name), while 5 or more posts nothing. mDeviceInfo is assigned before the comparison,
	 * so if the comparison throws it stays set and the poller does not fetch it again.
	 */
	private void initDeviceInfo() {
		try {
            String deviceInfo = getDeviceInfo(AP_IP);
			if (deviceInfo != null) {
				mDeviceInfo = new JSONObject(deviceInfo);
				if (mDeviceInfo.getInt("versionCode") 
						< mNewVersionDesc.getInt("versionCode")) {
					EventBus.getDefault().postSticky(new AdapterEvent.NewVersion(
							mDeviceInfo.getString("versionName"), 
							mNewVersionDesc.getString("versionName")));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	private void refreshDeviceState() {
        String deviceStateUpdate = getDeviceState(AP_IP);
		if (deviceStateUpdate != null) {
			try {
				JSONObject j = new JSONObject(deviceStateUpdate);
				boolean supportLoop = false;
				int current = 0;
				// loopCurrent is read only when supportLoop is present and true, otherwise current
				// stays 0. A missing battery or state key throws, and no event is posted.
				if (j.has("supportLoop") && j.getBoolean("supportLoop")) {
					supportLoop = true;
					current = j.getInt("loopCurrent");
				}
				
				AdapterEvent.DeviceStateUpdate e = new AdapterEvent.DeviceStateUpdate(
		    				j.getInt("battery"),
		    		    	j.getBoolean("resistorState"),
		    		    	j.getBoolean("powerSwitchState"),
		    		    	j.getBoolean("powerOutputState"),
		    		    	supportLoop,
		    		    	current);
			    EventBus.getDefault().postSticky(e);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}
	
	public WifiAdapterOm() {

	}
	
	/**
	 * Started by the first CONNECTED event and never ends, because every exception is caught
	 * inside the loop. The isAlive check matters because a Thread can be started only once. After
	 * DISCONNECTED it keeps looping but makes no requests.
	 */
	Thread deviceMonitorThread = new Thread() {
		public void run() {
			while (true) {
              try {
            	  if (mAdapterConnected && !mIsUpgrading) {
            		  mHttpBusy = true;
	        		  if (mDeviceInfo == null)
	        			  initDeviceInfo();
	        		  refreshDeviceState();
            	  }
            	  // Cleared on every pass, including passes that made no request, so a waiting
            	  // upgrade can proceed.
            	  mHttpBusy = false;
            	  Thread.sleep(1000);
              } catch (Exception e) {
                  Log.e(TAG, e.toString());
              }
			}
		}
	};
	
	/**
	 * Main-thread delivery is needed because the AsyncTask in upgradeAdapter must be started there
	 * and shows a dialog. Each NewVersion event received starts another upgrade.
	 */
	public void onEventMainThread(AdapterEvent.NewVersion e) {
		upgradeAdapter();
	}
	
	/**
	 * DISCONNECTED stops polling and drops mDeviceInfo, so the next connection fetches it again
	 * and repeats the version check; any other value is ignored.
	 */
	public void onEventBackgroundThread(AdapterEvent.WifiConnection e) {
        if (e == AdapterEvent.WifiConnection.CONNECTED) {
        	mAdapterConnected = true;
        	if (!deviceMonitorThread.isAlive())
        		deviceMonitorThread.start();
        } else if (e == AdapterEvent.WifiConnection.DISCONNECTED) {
        	mAdapterConnected = false;
        	mDeviceInfo = null;
        }
	}
	
	public String getAdapterInfo() {
		return mDeviceInfo == null ? null : mDeviceInfo.toString();
	}
	
	private HttpClient getHttpClient() {
		if (mHttpClient != null)
			return mHttpClient;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, HTTP_REQUEST_TIMEOUT);
		mHttpClient = new DefaultHttpClient(httpParameters);
		
		return mHttpClient;
	}
	
	/**
	 * Gives "Unknown" when mDeviceInfo is still null or has no "sn" key, since both cases throw
	 * and are caught.
	 */
	public static String getSerialNumber() {
		String s = "Unknown";
		try {
			s = mDeviceInfo.getString("sn");
        } catch (Exception e) {

        }
		return s;
	}
	
	private String callRestGetApi(String ip, String api) {
		String s = null;
        try {
        	String workModeUri = "http://" +  ip + api;
        	URI uri = new URI(workModeUri);
            HttpClient client = getHttpClient();
    		HttpGet httpReq = new HttpGet(uri);
    		HttpResponse response = client.execute(httpReq);
    		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    			s = EntityUtils.toString(response.getEntity());
    		}
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        
		return s;
	}
	
	private String getDeviceInfo(String adapterIp) {		
		return callRestGetApi(adapterIp, "/deviceInfo");
	}
	
	private String getDeviceState(String adapterIp) {		
		return callRestGetApi(adapterIp, "/deviceState");
	}
	
	public String getConnectionState(String adapterIp) {
		return callRestGetApi(adapterIp, "/connectionState");
	}
	
	/**
	 * Must be called on the main thread. doInBackground sleeps in 200 ms steps until the poller
	 * clears mHttpBusy, then sets mIsUpgrading so later polling passes skip their requests.
	 * onPostExecute clears the flag, closes the progress dialog and shows success or failure on
	 * the current activity.
	 */
	public void upgradeAdapter() {
		new AsyncTask<Void, Void, Boolean>() {
			ProgressDialog processDialog = null;
			@Override
			protected void onPreExecute() {
				processDialog = ProgressDialog.show(HhcApp.getCurrentActivity(), "", HhcApp.getInstance().getString(R.string.adapter_om_upgrading));
			}			
			
            @Override
            protected Boolean doInBackground(Void... params) {
            	while (mHttpBusy) {
                   try {
                     Thread.sleep(200);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                   }
              	}
            	mIsUpgrading = true;
            	return WifiAdapterOm.getInstance().upgradeRom();
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
	            mIsUpgrading = false;
                if (processDialog != null) {
                    processDialog.dismiss();
                }
                
                if (result) {
        			new AlertDialog.Builder(HhcApp.getCurrentActivity())
    				.setMessage(R.string.adapter_om_upgrade_success)
    				.setPositiveButton(android.R.string.ok, null)
    				.show();                	
                } else {
        			new AlertDialog.Builder(HhcApp.getCurrentActivity())
    				.setMessage(R.string.adapter_om_upgrade_failed)
    				.setPositiveButton(android.R.string.ok, null)
    				.show();                	
                }
            }
		}.execute();
	}
	
	/**
	 * Uploads the ROM as the multipart part "rom" to /rom. The result is true only for HTTP 200; a
	 * missing file or any exception gives false.
	 */
	private boolean upgradeRom(){
		boolean result = false;
		try {
            String uri = "http://" + AP_IP + "/rom";
			String romPath = HhcApp.getExtRuntimeDir() + "/adapter/wifi_adapter.bin";
			File romFile = new File(romPath);
			HttpClient client = getHttpClient();
    		HttpPost httpReq = new HttpPost(new URI(uri));
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("rom", new FileBody(romFile, "application/octet-stream"));
    		httpReq.setEntity(entity);
    		HttpResponse response = client.execute(httpReq);
    		int ret = response.getStatusLine().getStatusCode();
    		// The response body is consumed so the shared client's connection is freed before the
    		// poller uses it again.
    		if(response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
    		if (ret == HttpStatus.SC_OK) {
    			result = true;
    		}
		} catch (Exception e) {
            Log.e(TAG, e.toString());
        }
		
		return result;
	}
	
	/**
	 * Reads version.json in 512-character chunks until read returns -1, and returns null on any
	 * failure. If the file can't be opened, reader is still null, so the close in finally throws;
	 * that is caught and logged.
	 */
	private String getNewVersionDesc() {
		InputStreamReader reader = null;
		String json = null;
		try {
			char[] buffer = new char[512];
			reader = new InputStreamReader(new FileInputStream(HhcApp.getRuntimeDir()
					+ "/adapter/version.json"), "UTF-8");
			StringBuilder jsonString = new StringBuilder();
			int n;
			while ((n = reader.read(buffer)) > 0) {
				jsonString.append(buffer, 0, n);
			}
			json = jsonString.toString();
		} catch (Exception e) {
            Log.e(TAG, e.toString());
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
	            Log.e(TAG, e.toString());				
			}
		}
		
		return json;
	}
	
	/**
	 * Gives 0 when the bundled description is missing, so hasNewVersion is then false for any
	 * adapter versionCode of 0 or more.
	 */
	private int getNewVersionCode() {
		int result = 0;
		try {
			result = mNewVersionDesc.getInt("versionCode");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return result;
	}
	
	public String getNewVersionName() {
		String result = "Unknown";
		try {
			result = mNewVersionDesc.getString("versionName");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return result;
	}
	
	/**
	 * Compares against the current mDeviceInfo, for example bundled 5 against adapter 3 gives
	 * true. A null mDeviceInfo throws inside the try and gives false.
	 */
	public boolean hasNewVersion() {
		boolean result = false;
		try {
			if (getNewVersionCode() > mDeviceInfo.getInt("versionCode"))
				result = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return result;
	}
}
