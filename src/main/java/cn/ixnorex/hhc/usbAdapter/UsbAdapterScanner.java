/*
 * Satisfies AdapterScanner with empty methods: nothing is scanned or registered, and the listener
 * is never called.
 */
package cn.ixnorex.hhc.usbAdapter;

import android.content.Context;

import cn.ixnorex.hhc.AdapterScanner;

public class UsbAdapterScanner implements AdapterScanner {

	public UsbAdapterScanner(Context context, Listener listener) {
	}
	
	@Override
	public void scan() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}
	
}
