// Stand-in for the Umeng push SDK 2.x (com.umeng.message.UTrack): message statistics reported to the push cloud.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

/**
 * Counts the clicks the app reports; with no push cloud here they are logged, not sent.
 */
public class UTrack {

    private static final String TAG = "UTrack";
    private static UTrack instance;
    private int clickCount = 0;

    private UTrack() {
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public synchronized void trackMsgClick(UMessage msg, boolean sendNow) {
        clickCount++;
        Log.i(TAG, "click #" + clickCount + " on \"" + msg.title + "\"" + (sendNow ? " (send now)" : ""));
    }
}
