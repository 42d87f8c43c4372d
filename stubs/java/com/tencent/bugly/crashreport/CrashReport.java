// Stand-in for Tencent Bugly's CrashReport: the served SDK uploads to its vendor's host at start,
// which can't be reached from here. This one records an uncaught crash in the app's log and hands it on.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("CrashReport", "crash in " + t.getName(), e);
                if (next != null) {
                    next.uncaughtException(t, e);
                }
            }
        });
    }
}
