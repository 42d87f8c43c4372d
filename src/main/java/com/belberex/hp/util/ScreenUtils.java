package com.belberex.hp.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 屏幕尺寸工具类
 */
public class ScreenUtils {

	/**
	 * Width of the activity's window in pixels.
	 */
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * dp转px, rounded to the nearest pixel: 165dp at density 2.0 gives 330.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Same as dip2px, with the system density, for callers that hold no Context.
	 */
	public static int dpToPx(float dpValue) {
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Measures the view with no constraints and returns the width it asks for. Works before the
	 * view has been laid out.
	 */
	public static int measureViewWidth(View view) {
		measureUnspecified(view);
		return view.getMeasuredWidth();
	}

	/**
	 * Height counterpart of measureViewWidth.
	 */
	public static int measureHeight(View view) {
		measureUnspecified(view);
		return view.getMeasuredHeight();
	}

	private static void measureUnspecified(View view) {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
	}
}
