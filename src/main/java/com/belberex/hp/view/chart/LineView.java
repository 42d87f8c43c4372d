package com.belberex.hp.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Line chart: one point per bottom label, spaced a fixed step apart, so the view grows wider with
 * more labels (it is meant to sit in a HorizontalScrollView). Each data list is one line; values
 * are scaled to the largest value shown. setShowPopup picks which values are written above their
 * points.
 */
public class LineView extends View {

	public static final int SHOW_POPUPS_ALL = 1;
	public static final int SHOW_POPUPS_MAXMIN_ONLY = 2;
	public static final int SHOW_POPUPS_NONE = 3;
	private static final int[] LINE_COLORS = { Color.rgb(0xF5, 0x8C, 0x1E), Color.rgb(0x2E, 0x9C, 0xE6) };

	private ArrayList<String> bottomTextList = new ArrayList<String>();
	private ArrayList<ArrayList<Integer>> dataLists = new ArrayList<ArrayList<Integer>>();
	private int showPopupType = SHOW_POPUPS_NONE;
	private final float density;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		linePaint.setStrokeWidth(2 * density);
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setBottomTextList(ArrayList<String> bottomTextList) {
		this.bottomTextList = bottomTextList;
		requestLayout();
		invalidate();
	}

	public void setDataList(ArrayList<ArrayList<Integer>> dataLists) {
		this.dataLists = dataLists;
		invalidate();
	}

	/**
	 * SHOW_POPUPS_ALL, SHOW_POPUPS_MAXMIN_ONLY or SHOW_POPUPS_NONE.
	 */
	public void setShowPopup(int popupType) {
		this.showPopupType = popupType;
		invalidate();
	}

	private float step() {
		return 60 * density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (bottomTextList.size() * step()) + getPaddingLeft() + getPaddingRight();
		int height = (int) (180 * density);
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float step = step();
		float textHeight = textPaint.getTextSize();
		float top = getPaddingTop() + 2 * textHeight;
		float bottom = getHeight() - getPaddingBottom() - 2 * textHeight;
		int max = 1;
		for (ArrayList<Integer> dataList : dataLists) {
			for (Integer value : dataList) {
				max = Math.max(max, value);
			}
		}

		// Grid lines and bottom labels.
		linePaint.setColor(Color.LTGRAY);
		for (int i = 0; i <= 4; i++) {
			float y = bottom - (bottom - top) * i / 4;
			canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, linePaint);
		}
		textPaint.setColor(Color.GRAY);
		for (int i = 0; i < bottomTextList.size(); i++) {
			canvas.drawText(bottomTextList.get(i), x(i), bottom + 1.5f * textHeight, textPaint);
		}

		for (int d = 0; d < dataLists.size(); d++) {
			ArrayList<Integer> dataList = dataLists.get(d);
			int n = Math.min(dataList.size(), bottomTextList.size());
			int color = LINE_COLORS[d % LINE_COLORS.length];
			linePaint.setColor(color);
			textPaint.setColor(color);
			int maxValue = Integer.MIN_VALUE, minValue = Integer.MAX_VALUE;
			for (int i = 0; i < n; i++) {
				maxValue = Math.max(maxValue, dataList.get(i));
				minValue = Math.min(minValue, dataList.get(i));
			}
			for (int i = 0; i < n; i++) {
				int value = dataList.get(i);
				float y = bottom - (bottom - top) * value / max;
				if (i > 0) {
					float prevY = bottom - (bottom - top) * dataList.get(i - 1) / max;
					canvas.drawLine(x(i - 1), prevY, x(i), y, linePaint);
				}
				canvas.drawCircle(x(i), y, 4 * density, linePaint);
				if (showPopupType == SHOW_POPUPS_ALL
						|| (showPopupType == SHOW_POPUPS_MAXMIN_ONLY && (value == maxValue || value == minValue))) {
					canvas.drawText(String.valueOf(value), x(i), y - textHeight, textPaint);
				}
			}
		}
	}

	private float x(int index) {
		return getPaddingLeft() + step() * (index + 0.5f);
	}
}
