/*
 * Builds reusable view animations: a layout animation controller that runs the list_anim resource
 * on a list's children, and linear rotations about the view's centre. The two endless spinners
 * turn once per second and differ only in direction. The third turns clockwise a fixed number of
 * times. Each call returns a new object, so callers can start them on several views at once.
 */
package com.belberex.hp.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.belberex.hp.R;

public class AnimaUtil {

	/**
	 * 列表的动画变换
	 */
	public static LayoutAnimationController getAlphaAnimaController(Context context) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_anim);
		LayoutAnimationController lac = new LayoutAnimationController(animation);
		// ORDER_NORMAL starts the children in the order they were added to the layout.
		lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
		return lac;
	}

	/**
	 * 逆时针无限旋转
	 */
	public static Animation getRotateAnimaNsz() {

		// Going from 360 to 0 degrees turns counter-clockwise; the 0.5f relative pivots put the
		// axis at the view's centre.
		Animation mAnim = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// 设置匀速旋转，无限循环
		mAnim.setDuration(1000);
		mAnim.setRepeatCount(Animation.INFINITE);
		mAnim.setRepeatMode(Animation.RESTART);
		/** 设置定义LinearInterpolator **/
		LinearInterpolator lir = new LinearInterpolator();
		mAnim.setInterpolator(lir);

		// START_ON_FIRST_FRAME makes the clock start when the view first draws the animation.
		mAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
		return mAnim;
	}

	/**
	 * 顺时针无限旋转
	 */
	public static Animation getRotateAnimaSsz() {

		Animation mAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// 设置匀速旋转，无限循环
		mAnim.setDuration(1000);
		mAnim.setRepeatCount(Animation.INFINITE);
		mAnim.setRepeatMode(Animation.RESTART);
		/** 设置定义LinearInterpolator **/
		LinearInterpolator lir = new LinearInterpolator();
		mAnim.setInterpolator(lir);

		mAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
		return mAnim;
	}

	/**
	 * 顺时针旋转，重复5次
	 */
	public static Animation getFeedRotateAnima() {

		Animation mAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// 设置匀速旋转
		mAnim.setDuration(1000);
		// A repeat count of 5 means five runs after the first, so six full turns over six seconds.
		mAnim.setRepeatCount(5);
		/** 设置定义LinearInterpolator **/
		LinearInterpolator lir = new LinearInterpolator();
		mAnim.setInterpolator(lir);
		mAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
		return mAnim;
	}

}
