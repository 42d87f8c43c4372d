/*
 * Shows a short toast through the application context, so callers need no Activity.
 */
package com.belberex.hp.util;

import android.widget.Toast;

import com.belberex.hp.O2obApplication;

public class ToastUtil {
	public static void showMessgae(String msg){
		Toast.makeText(O2obApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
	} 
}
