/*
 * Drives the OTG remote session for the active USB adapter. It shows the adapter's serial number
 * and a connection-state text. The two buttons connect the adapter on a null channel or a slave
 * channel, and refresh the serial number when the connect call returns true. Connection-state
 * events arrive over EventBus and update the state text. Leaving through the action-bar home item
 * or the back or home key disconnects the adapter before the activity finishes.
 */
package cn.ixnorex.hhc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.ixnorex.hhc.usbAdapter.UsbAdapter;

import de.greenrobot.event.EventBus;

/**
 * OTG远程类
 * 
 *
 */
public class StartRemoteActivity extends MyBaseActivity {
	private TextView mAdapterSn, mAdapterState;
	private UsbAdapter mUsbAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.start_remote_activity);

		// Casts the globally active adapter, so this screen requires it to be a UsbAdapter; any
		// other type throws a ClassCastException here.
		mUsbAdapter = (UsbAdapter)Adapter.getActiveAdapter();

		mAdapterSn = (TextView) findViewById(R.id.adapter_sn);
		mAdapterState = (TextView) findViewById(R.id.start_remote_state);

		mAdapterSn.setText(mUsbAdapter.getSn());
		// Starts in the disconnected text until an event says otherwise.
		mAdapterState.setText(R.string.start_remote_disconnected);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A sticky registration at once delivers the last posted connection state, so the text is
		// correct when the screen returns, not only after the next change.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters in onPause to match onResume, so events are not delivered to a paused
		// activity.
		EventBus.getDefault().unregister(this);
	}

	private void onExit() {
		// 断开远程设备
		mUsbAdapter.UsbAdapterDisconnect();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Disconnects before finishing; the call then still falls through to the superclass
			// handler.
			onExit();
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public void onGetSnClick(View view) {
		// Connecting on USB_CHANNEL_NULL is enough to fetch the serial number; the label is
		// updated only when the connect call returns true.
		if (mUsbAdapter.UsbAdapterConnect(this, UsbAdapter.UsbChannelType.USB_CHANNEL_NULL)) {
			TextView textview = (TextView) findViewById(R.id.adapter_sn);
			textview.setText(mUsbAdapter.getSn());
		}
	}

	public void onStartRemoteClick(View view) {
		// Same as onGetSnClick, but on the slave channel, which is the path that starts the remote
		// session.
		if (mUsbAdapter.UsbAdapterConnect(this, UsbAdapter.UsbChannelType.USB_CHANNEL_SLAVE)) {
			TextView textview = (TextView) findViewById(R.id.adapter_sn);
			textview.setText(mUsbAdapter.getSn());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			onExit();
			finish();
			// Returning true stops the default key handling, so finish() here is the only exit
			// path and the disconnect always runs first.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * EventBus delivers this on the main thread, which is why views can be updated directly;
	 * disconnected and connecting states also re-read the serial number.
	 */
	public void onEventMainThread(AdapterEvent.OtgRemoteConnectionState e) {
		if (e.equals(AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED)) {
			mAdapterSn.setText(mUsbAdapter.getSn());
			mAdapterState.setText(R.string.start_remote_disconnected);
		} else if (e.equals(AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_CONNECTING)) {
			mAdapterSn.setText(mUsbAdapter.getSn());
			mAdapterState.setText(R.string.start_remote_connecting);
		} else if (e.equals(AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_SERVER)) {
			mAdapterState.setText(R.string.start_remote_connected_server);
		} else if (e.equals(AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER)) {
			mAdapterState.setText(R.string.start_remote_connected_peer);
		}
	}
}
