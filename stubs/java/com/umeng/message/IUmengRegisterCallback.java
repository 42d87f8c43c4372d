// Stand-in for the Umeng push SDK 2.x (com.umeng.message.IUmengRegisterCallback): registration callback.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
