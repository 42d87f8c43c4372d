/*
 * Posts Messages that carry only a what code to the default EventBus, either at once or after a
 * delay. Delayed posts wait in a main-looper Handler that reposts them through postEvent when they
 * fire, and they can be cancelled by code before then.
 */
package com.belberex.hp.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.greenrobot.eventbus.EventBus;

/**
 * 发送消息事件即时，或者延迟时间发送，可取消
 *
 */
public class EventPoster {
    /**
     * Bound to the main looper, so delayed events reach EventBus from the main thread.
     */
    private static EventHandler mainHandler = new EventHandler(Looper.getMainLooper());

    public static void postEvent(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        EventBus.getDefault().post(msg);
    }

    public static void postEventDelayed(int what, long delayMs) {
        mainHandler.sendEmptyMessageDelayed(what, delayMs);
    }

    public static void cancelEvent(int what) {
        // Removes every pending delayed post with this code; events already posted are not
        // affected.
        mainHandler.removeMessages(what);
    }

    private static class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            postEvent(msg.what);
        }
    }
}
