package com.tencent.android.tpush.service.b;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the push SDK's message manager, which no registry here serves: only the two
 * report entry points that the task i calls. They log the report instead of sending it.
 */
public class a {
	private static final String TAG = "MessageManager";

	static void access$1700(a manager, Context context, Object extra) {
		Log.i(TAG, "report type 1, extra " + extra);
	}

	static void access$1800(a manager, Context context, long id) {
		Log.i(TAG, "report type 2, id " + id);
	}
}
