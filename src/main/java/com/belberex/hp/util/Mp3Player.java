package com.belberex.hp.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.belberex.hp.R;

public class Mp3Player {
	private MediaPlayer mp3;
	private Boolean flag = false;

	/**
	 * Playback starts as soon as the player is built, and the player is released when it ends. An
	 * id other than 1 or 2 keeps an empty player, so prepare throws and the error is only printed.
	 */
	public Mp3Player(Context context, int requireId) {// 1狗 2猫
		mp3 = new MediaPlayer();
		if (requireId == 1) {
			mp3.release();
			mp3 = MediaPlayer.create(context, R.raw.dog);
		} else if (requireId == 2) {
			mp3.release();
			mp3 = MediaPlayer.create(context, R.raw.cat);
		}
		play();
	}

	public void play() {// 播放
		try {
			if (mp3 != null) {
				// stop moves the prepared player into a state where prepare is allowed again, so
				// each call restarts from the beginning.
				mp3.stop();
			}
			mp3.prepare();
			mp3.start();
			mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					onDestory();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void pause() {// 暂停
		try {
			// flag is true while paused. Each call toggles between pause and resume.
			if (flag == false) {
				mp3.pause();
				flag = true;
			} else if (flag == true) {
				mp3.start();
				flag = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void stop() {// 停止
		try {
			if (mp3 != null) {
				mp3.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onDestory() {// 退出
		try {
			mp3.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
