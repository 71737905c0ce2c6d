/*
 * Starts and stops a Wi-Fi hotspot through WifiApAdmin and shows the state of a chain of links
 * from the adapter through the local phone and cloud to a remote phone. While the hotspot is
 * started, a background thread scans the ARP table for a reachable device in the hotspot subnet.
 * Once one is found, the thread asks WifiAdapterOm for that device's connection state as JSON.
 * Each result is posted on EventBus and handled on the main thread by an onEventMainThread
 * overload that redraws the link views. The volatile mHotSpotStatus is shared by both threads: the
 * UI sets it, and the poller and handlers read it.
 */
package cn.ixnorex.hhc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixnorex.hhc.wifiAdapter.WifiAdapterOm;
import cn.ixnorex.hhc.wifiAdapter.WifiApAdmin;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.hotspot_activity)
public class HotSpotActivity extends MyBaseActivity {
    private final String TAG = HotSpotActivity.class.getSimpleName();
    /**
     * Values of mHotSpotStatus; EXITED is final and ends the polling thread.
     */
    private static final int HOTSPOT_EXITED = 2;
    private static final int HOTSPOT_STOPPED = 3;
    private static final int HOTSPOT_STARTED = 4;
    // The property points the hotspot's subnet elsewhere, e.g. at this machine in tests.
    private static final String HOTSPOT_SUBNET = System.getProperty("hhc.hotspot.subnet", "192.168.43");
    
    /**
     * Written by checkAdapterConnectivity on the polling thread; a true value gates the JSON state
     * query, which is sent to mAdapterIp.
     */
    private boolean mAdapterConnected = false;
    private String mAdapterIp = null;
    
    @ViewById(R.id.btnStartHotspot) Button mBtnStart;
    @ViewById(R.id.textState) TextView mTextState;
    
    @ViewById(R.id.progressToAdapter) ProgressBar mProgressToAdapter;
    @ViewById(R.id.progressToLocalPhone) ProgressBar mProgressToLocalPhone;
    @ViewById(R.id.progressToCloud) ProgressBar mProgressToCloud;
    @ViewById(R.id.progressToRemotePhone) ProgressBar mProgressToRemotePhone;
    @ViewById(R.id.linkToAdapter) View mLinkToAdapter;
    @ViewById(R.id.linkToLocalPhone) View mLinkToLocalPhone;
    @ViewById(R.id.linkToCloud) View mLinkToCloud;
    @ViewById(R.id.linkToRemotePhone) View mLinkToRemotePhone;
    
    @Bean WifiApAdmin mWifiApAdmin;
    
    /**
     * Starts stopped, so the back key finishes the screen at once until a hotspot is started;
     * volatile because the polling thread reads what the UI thread writes.
     */
    private volatile int mHotSpotStatus = HOTSPOT_STOPPED;
 
    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so results posted while paused never reach this screen;
        // the next poll after resuming posts fresh ones.
        EventBus.getDefault().register(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
    
    @Override
    protected void onDestroy() {
        // However the screen goes, the polling thread ends with it.
        mHotSpotStatus = HOTSPOT_EXITED;
        super.onDestroy();
    }
    
    /**
     * Polls once a second until the status becomes HOTSPOT_EXITED; exceptions are printed and the
     * loop continues, so only that status ends it. While stopped it only sleeps.
     */
    private Thread mCheckAdapterThread = new Thread() {
        public void run() {
            while (true) {
                try {
                    if (mHotSpotStatus == HOTSPOT_EXITED) {
                        break;
                    } else if (mHotSpotStatus == HOTSPOT_STARTED) {
                        checkAdapterConnectivity();
                    }
                    
                    Thread.sleep(1000L);
                    
                    // Checked after the sleep, so the state query runs about a second after the
                    // ARP scan, and it is skipped if the hotspot was stopped meanwhile or no
                    // adapter answered.
                    if (mAdapterConnected && mHotSpotStatus == HOTSPOT_STARTED) {
                        checkAdapterConnectionState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    };
    
    private void promptStopHotspot() {
        new AlertDialog.Builder(this)
        .setMessage(R.string.hotspot_confirm_stop)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopHotSpot();
            }
        })
        .setNegativeButton(android.R.string.no, null)
        .show();
    }
    
    @Override
    public boolean onKeyDown(int key, KeyEvent event){
        // Back is always consumed: it finishes the screen only when the hotspot is stopped, and
        // otherwise asks to stop it first and stays.
        boolean r = true;
        if (key == KeyEvent.KEYCODE_BACK){
            if (mHotSpotStatus == HOTSPOT_STOPPED) {
                finish();
                // Marks EXITED so the polling thread, if it was started, leaves its loop.
                mHotSpotStatus = HOTSPOT_EXITED;
            } else {
                promptStopHotspot();
            }
        } else {
            r = super.onKeyDown(key, event);
        }
        return r;
    }
    
    /**
     * Takes the first ARP entry whose IP starts with HOTSPOT_SUBNET and pings it with a 500 ms
     * timeout. If it answers, this posts ConnectToHotspot with the IP; if it does not answer or no
     * entry matches, this posts the no-arg not-connected event. Later matching entries are
     * ignored. An empty file or an exception posts nothing and leaves the previous flags as they
     * were.
     */
    public void checkAdapterConnectivity() {
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(
                    new FileReader("/proc/net/arp"));
            if(br.readLine() == null) return;//标题丢弃
            while((line = br.readLine()) != null){
                // Columns are separated by runs of spaces, so splitting yields the IP as the first
                // field; lines with fewer than four fields are skipped.
                String[] splitted = line.split(" +");
                if (splitted == null || splitted.length < 4) {
                    continue;
                }
                
                String ip = splitted[0];
                if (ip.startsWith(HOTSPOT_SUBNET)) {
                    boolean isReachable = InetAddress.getByName(ip).isReachable(500);
                    if (isReachable) {
                        mAdapterConnected = true;
                        mAdapterIp = ip;
                        
                        AdapterEvent.ConnectToHotspot msg = new AdapterEvent.ConnectToHotspot(ip);
                        EventBus.getDefault().post(msg);
                    } else {
                        mAdapterConnected = false;
                        mAdapterIp = null;
                        AdapterEvent.ConnectToHotspot msg = new AdapterEvent.ConnectToHotspot(); //默认认为没连上
                        EventBus.getDefault().post(msg);
                    }
                    
                    return;
                }
            }
            
            mAdapterConnected = false;
            mAdapterIp = null;
            AdapterEvent.ConnectToHotspot msg = new AdapterEvent.ConnectToHotspot(); //默认认为没连上
            EventBus.getDefault().post(msg);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only the stopped case does anything: it hides all four spinners and shows every link in the
     * idle colour, while passing true leaves the views unchanged.
     */
    public void setProgressView(boolean started) {
        if (!started) {
            mProgressToAdapter.setVisibility(View.GONE);
            mProgressToLocalPhone.setVisibility(View.GONE);
            mProgressToCloud.setVisibility(View.GONE);
            mProgressToRemotePhone.setVisibility(View.GONE);
            
            mLinkToAdapter.setVisibility(View.VISIBLE);
            mLinkToLocalPhone.setVisibility(View.VISIBLE);
            mLinkToCloud.setVisibility(View.VISIBLE);
            mLinkToRemotePhone.setVisibility(View.VISIBLE);
            
            mLinkToAdapter.setBackgroundResource(R.color.remote_assist_link);
            mLinkToLocalPhone.setBackgroundResource(R.color.remote_assist_link);
            mLinkToCloud.setBackgroundResource(R.color.remote_assist_link);
            mLinkToRemotePhone.setBackgroundResource(R.color.remote_assist_link);
        }
    }

    /**
     * Ignores results that arrive after a stop, since the poll may have started before it. A
     * reachable device turns the local link green. Otherwise the local link spins and the cloud
     * and remote links fall back to idle, because both sit behind it.
     */
    public void onEventMainThread(final AdapterEvent.ConnectToHotspot e) {
        if (mHotSpotStatus != HOTSPOT_STARTED)
            return;

        if (e.connected) {
            mProgressToLocalPhone.setVisibility(View.GONE);
            mLinkToLocalPhone.setVisibility(View.VISIBLE);
            mLinkToLocalPhone.setBackgroundResource(android.R.color.holo_green_light);
        } else {
            mProgressToLocalPhone.setVisibility(View.VISIBLE);
            mLinkToLocalPhone.setVisibility(View.GONE);
            
            mProgressToCloud.setVisibility(View.GONE);
            mLinkToCloud.setVisibility(View.VISIBLE);
            mLinkToCloud.setBackgroundResource(R.color.remote_assist_link);
            
            mProgressToRemotePhone.setVisibility(View.GONE);
            mLinkToRemotePhone.setVisibility(View.VISIBLE);
            mLinkToRemotePhone.setBackgroundResource(R.color.remote_assist_link);
        }
    }
    
    /**
     * Getting any state update implies the local link works, so that link always turns green; the
     * remote link is only shown connected when the server link is too. As with the connectivity
     * results, updates that arrive after the hotspot was stopped are dropped.
     */
    public void onEventMainThread(final AdapterEvent.ConnectionStateUpdate e) {
        if (mHotSpotStatus != HOTSPOT_STARTED)
            return;

        mProgressToLocalPhone.setVisibility(View.GONE);
        mLinkToLocalPhone.setVisibility(View.VISIBLE);
        mLinkToLocalPhone.setBackgroundResource(android.R.color.holo_green_light);
        
        if (e.mConnectedWithServer) {
            mProgressToCloud.setVisibility(View.GONE);
            mLinkToCloud.setVisibility(View.VISIBLE);
            mLinkToCloud.setBackgroundResource(android.R.color.holo_green_light);
            
            if (e.mConnectedWithHost) {
                mProgressToRemotePhone.setVisibility(View.GONE);
                mLinkToRemotePhone.setVisibility(View.VISIBLE);
                mLinkToRemotePhone.setBackgroundResource(android.R.color.holo_green_light);
            } else {
                mProgressToRemotePhone.setVisibility(View.VISIBLE);
                mLinkToRemotePhone.setVisibility(View.GONE);
            }
        } else {
            mProgressToCloud.setVisibility(View.VISIBLE);
            mLinkToCloud.setVisibility(View.GONE);
            
            mProgressToRemotePhone.setVisibility(View.VISIBLE);
            mLinkToRemotePhone.setVisibility(View.GONE);
        }
    }
    
    /**
     * Posts a ConnectionStateUpdate built from the boolean fields serverConnected and
     * hostConnected and returns true. A null reply returns false without posting. A missing field
     * or bad JSON throws inside the try, is printed, and also returns false.
     */
    private boolean checkAdapterConnectionState() {
        boolean r = false;
        
        try {
            String json = WifiAdapterOm.getInstance().getConnectionState(mAdapterIp);
            
            if (json != null) {
                JSONObject j = new JSONObject(json);
                
                
                AdapterEvent.ConnectionStateUpdate e = 
                        new AdapterEvent.ConnectionStateUpdate(j.getBoolean("serverConnected"),
                                j.getBoolean("hostConnected"));
                
                
                EventBus.getDefault().post(e);
                
                r = true;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return r;
    }
    
    /**
     * Both states leave the button enabled; only its label and the state text change.
     */
    void updateView(boolean start) {
        if (start) {
            mBtnStart.setText(R.string.hotspot_btn_stop_hotspot);
            mBtnStart.setEnabled(true);
            mTextState.setVisibility(View.VISIBLE);
            mTextState.setText(R.string.hotspot_hotspot_started);
        } else {
            mBtnStart.setText(R.string.hotspot_btn_start_hotspot);
            mBtnStart.setEnabled(true);
            mTextState.setVisibility(View.VISIBLE);
            mTextState.setText(R.string.hotspot_hotspot_stopped);
        }
    }
    
    private void startHotSpot() {
        // Status is set before the thread starts, so its first pass already scans the ARP table.
        mHotSpotStatus = HOTSPOT_STARTED;
        updateView(true);

        mWifiApAdmin.startHotSpot("EXAMPLE_AP", "HOTSPOT_PASSWORD_PLACEHOLDER");

        // The same Thread object serves every start, so it is only started when not already
        // running; after a stop it keeps looping and resumes checks when the status returns to
        // STARTED.
        if (!mCheckAdapterThread.isAlive()) {
            mCheckAdapterThread.start();
        }

    }
    
    private void stopHotSpot() {
        // Setting STOPPED first makes the event handlers drop results still in flight, so the idle
        // links drawn by setProgressView are not redrawn afterwards.
        mHotSpotStatus = HOTSPOT_STOPPED;
        updateView(false);
        setProgressView(false);
        
        
        mWifiApAdmin.closeHotSpot();
    }


    @Click(R.id.btnStartHotspot)
    void onStartHotspotClicked() {
        if (mHotSpotStatus == HOTSPOT_STOPPED) { // 开始热点
            startHotSpot();

        } else if (mHotSpotStatus == HOTSPOT_STARTED) {
            promptStopHotspot();

        } else {
            Log.w(TAG, "you can not click now");
        }
    }
}
