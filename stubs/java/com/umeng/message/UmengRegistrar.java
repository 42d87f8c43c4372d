// Stand-in for the Umeng push SDK 2.x (com.umeng.message.UmengRegistrar): the device token of this install.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    /** The registration id PushAgent generated on registering, or "" before that. */
    public static String getRegistrationId(Context context) {
        return PushAgent.getInstance(context).getRegistrationId();
    }
}
