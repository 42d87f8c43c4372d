package com.belberex.hp.view.badge;

import android.view.View;
import android.widget.TextView;

/**
 * 未读数角标
 */
public class BadgeUtils {

	/**
	 * 数量大于0时显示数量，否则隐藏角标
	 */
	public static void setBadge(TextView badge, int count) {
		if (count > 0) {
			badge.setText(String.valueOf(count));
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}
}
