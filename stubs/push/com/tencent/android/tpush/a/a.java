package com.tencent.android.tpush.a;

import android.util.Log;

/**
 * Stand-in for the push SDK's logger, which no registry here serves: only h, the error level.
 */
public class a {
	public static void h(String tag, String message) {
		Log.e(tag, message);
	}
}
