// Stand-in for the AppRTC demo client (org.appspot.apprtc.util.LooperExecutor): runs signalling work on one background thread.
package org.appspot.apprtc.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/** Runs tasks one after another on its own looper thread, started on first use. */
public class LooperExecutor implements Executor {

    private HandlerThread thread;
    private Handler handler;

    public synchronized void requestStart() {
        if (thread == null) {
            thread = new HandlerThread("LooperExecutor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized void requestStop() {
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    @Override
    public synchronized void execute(Runnable task) {
        requestStart();
        handler.post(task);
    }
}
