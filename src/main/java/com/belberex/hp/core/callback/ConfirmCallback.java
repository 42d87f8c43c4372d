package com.belberex.hp.core.callback;

import android.os.Handler;

/**
 * 通用回调：子类只覆盖它需要的那个结果方法，其余都是空实现。
 * 用 (Handler) 构造时，结果由 post 投递到该 Handler 的线程上。
 */
public abstract class ConfirmCallback {

	private Handler handler;

	public ConfirmCallback() {
	}

	public ConfirmCallback(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 在构造时给定的 Handler 上运行结果；没有 Handler 时在当前线程直接运行
	 */
	public void post(Runnable result) {
		if (handler != null) {
			handler.post(result);
		} else {
			result.run();
		}
	}

	public void onConfirm() {
	}

	public void onConfirm(boolean confirmed) {
	}

	/**
	 * 默认转给 onConfirm(boolean)，覆盖 onConfirm(boolean) 的确认框回调也能收到结果
	 */
	public void onResult(boolean result) {
		onConfirm(result);
	}

	public void onResult(int result) {
	}

	public void onResult(String result) {
	}

	public void onFinished(boolean success) {
	}
}
