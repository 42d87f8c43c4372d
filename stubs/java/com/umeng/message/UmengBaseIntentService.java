// Stand-in for the Umeng push SDK 2.x (com.umeng.message.UmengBaseIntentService): the service a custom push message is handed to.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * PushAgent starts the service class set with setPushIntentServiceClass with the message JSON in
 * the "body" extra; each such intent reaches onMessage on the service's worker thread.
 */
public abstract class UmengBaseIntentService extends IntentService {

    private static final String TAG = "UmengBaseIntentService";

    public UmengBaseIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(this, intent);
        }
    }

    /** Records the arrival; subclasses read the "body" extra after calling super. */
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "push message arrived: " + intent.getStringExtra("body"));
    }
}
