/*
 * Shows a short or long toast through the application instance, so callers need no Context of
 * their own.
 */
package com.belberex.hp.util;

import android.widget.Toast;

import com.belberex.hp.O2obApplication;

public class ToastUtils {
	public static void show(String msg) {
		Toast.makeText(O2obApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(String msg) {
		Toast.makeText(O2obApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
	}
}
