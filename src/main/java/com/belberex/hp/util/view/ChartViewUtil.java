/*
 * Turns a JSON array of daily feed records into line-chart axis data: labels from each record's
 * feedDate and integers from its feedAmount, both padded to eight points when fewer records exist.
 * Two private helpers choose axis maxima, and getLineWidth scales a line width by screen density.
 * All methods are static and keep no state.
 */
package com.belberex.hp.util.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belberex.hp.util.date.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartViewUtil {
	private static final String TAG = "ChartViewUtil";

	/**
	 * 获取折线的X轴坐标值
	 * 
	 * @param feedHisJsonArr
	 * @return X轴坐标值
	 */
	public static ArrayList<String> getDefineXLabelValue(JSONArray feedHisJsonArr) {
		ArrayList<String> defineXLabel = new ArrayList<String>();
		try {
			Log.e(TAG, feedHisJsonArr.toString());
			for (int i = 0; i < feedHisJsonArr.length(); i++) {
				try {
					JSONObject jobj = feedHisJsonArr.getJSONObject(i);
					String date = jobj.getString("feedDate");
					// Each label drops the first five characters of feedDate; a record with no
					// date, or one shorter than five characters, is skipped.
					defineXLabel.add(date.substring(5, date.length()));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			//当有效数据少于8天时，X坐标轴填补日期
			if (feedHisJsonArr.length() < 8) {
				String lastdate = feedHisJsonArr.getJSONObject(
						feedHisJsonArr.length() - 1).getString("feedDate");
				for (int i = 0; i < 8 - feedHisJsonArr.length(); i++) {
					lastdate = DateUtils.getTheDayAfter(lastdate);
					defineXLabel.add(lastdate.substring(5, lastdate.length()));

				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return defineXLabel;
	}

	/**
	 * 获取折线的Y轴坐标值
	 * 
	 * @param feedHisJsonArr
	 * @return Y轴坐标值
	 */
	public static ArrayList<Integer> getYLabelValue(JSONArray feedHisJsonArr) {
		ArrayList<Integer> yLabel = new ArrayList<Integer>();
		for (int i = 0; i < feedHisJsonArr.length(); i++) {
			try {
				JSONObject jobj = feedHisJsonArr.getJSONObject(i);

				String value = jobj.getString("feedAmount");
				yLabel.add(Integer.parseInt(value));
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
		//如果有效数据少于8天，Y轴坐标填0
		if (feedHisJsonArr.length() < 8) {
			for (int i = 0; i < 8 - feedHisJsonArr.length(); i++) {
				yLabel.add(0);
			}

		}
		return yLabel;
	}

	private static double getXScaleMaxValue(List<Integer> xLabel) {
		double xMax = 0;
		//超过6个点时X轴最大值取点数的3倍，否则取20
		if (xLabel.size() > 6){
			xMax=xLabel.size()*3;
		}
		else 
			xMax=20;
		return xMax;

	}

	private static double getYScaleMaxValue(List<Integer> yLabel) {
		int yMax = 0;
		double returnY=0;
		for (int i = 0; i < yLabel.size(); i++) {
			if (yLabel.get(i)>=yMax)
				yMax = yLabel.get(i);

		}
		// yMax starts at 0, so negative values never raise it; a peak of 500 gives 600.0, and
		// anything under 300 gives 300.0.
		if(yMax<300 )
			returnY=300;
		else
			returnY=yMax * 1.2;

		return returnY;
	}

	/**
	 * 获取折线宽度，根据不同dpi的机型，设定不同的线宽
	 * 
	 * @param context
	 * @return lineWidth
	 */
	public static int getLineWidth(Context context) {
		int lineWidth = 0;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;
		//calculate lineWidth by screen's densityDpi
		lineWidth = 2 * densityDpi / 240;
		return lineWidth;
	}

}
