// Stand-in for the Umeng push SDK 2.x (com.umeng.message.IUmengUnregisterCallback): unregistration callback.
package com.umeng.message;

public interface IUmengUnregisterCallback {
    void onUnregistered(String registrationId);
}
