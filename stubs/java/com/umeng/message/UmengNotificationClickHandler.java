// Stand-in for the Umeng push SDK 2.x (com.umeng.message.UmengNotificationClickHandler): the handler the app subclasses for clicks on push notifications.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * The SDK calls dealWithCustomAction for a click on a notification with a custom action; no push
 * notification is shown here (see PushAgent).
 */
public class UmengNotificationClickHandler {

    /** Subclasses act on the message's custom field here. */
    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
