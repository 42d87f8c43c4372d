// Stand-in for the Umeng push SDK 2.x (com.umeng.message.PushAgent): the entry point of push (enable/disable, registration, aliases, callbacks, delivery).
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * One agent per process. The enabled flag, the registration id and the aliases are kept in the
 * app's SharedPreferences, like the SDK keeps them on the device. With no push cloud here,
 * registration generates the device token locally, and a run hands messages in through
 * {@link #deliverMessage(String)}.
 */
public class PushAgent {

    private static final String TAG = "PushAgent";
    private static final String PREFS = "umeng_push_agent";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIASES = "aliases";

    private static PushAgent instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugMode = true;
    private IUmengRegisterCallback registerCallback;
    private IUmengUnregisterCallback unregisterCallback;
    private Class<?> pushIntentServiceClass;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /**
     * Turns push on. Registration finishes later on the main thread, as the SDK's does, so a
     * register callback set right after this call still gets the token.
     */
    public void enable() {
        prefs.edit().putBoolean(KEY_ENABLED, true).commit();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String id = getRegistrationId();
                if (id.length() == 0) {
                    // A device token of 44 characters, like the push cloud's.
                    id = (UUID.randomUUID().toString() + UUID.randomUUID().toString())
                            .replace("-", "").substring(0, 44);
                    prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
                }
                log("registered: " + id);
                IUmengRegisterCallback callback = registerCallback;
                if (callback != null) {
                    callback.onRegistered(id);
                }
            }
        });
    }

    /** Turns push off; the token stays, as the device stays registered. */
    public void disable() {
        prefs.edit().putBoolean(KEY_ENABLED, false).commit();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                log("unregistered");
                IUmengUnregisterCallback callback = unregisterCallback;
                if (callback != null) {
                    callback.onUnregistered(getRegistrationId());
                }
            }
        });
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public boolean isRegistered() {
        return getRegistrationId().length() > 0;
    }

    public String getRegistrationId() {
        return prefs.getString(KEY_REGISTRATION_ID, "");
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** The push cloud's notifications are not shown here, so no click reaches the handler. */
    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
    }

    public void setRegisterCallback(IUmengRegisterCallback callback) {
        this.registerCallback = callback;
    }

    public void setUnregisterCallback(IUmengUnregisterCallback callback) {
        this.unregisterCallback = callback;
    }

    public void setPushIntentServiceClass(Class<?> serviceClass) {
        this.pushIntentServiceClass = serviceClass;
    }

    /** Adds an alias of the given type; messages sent to the alias then reach this device. */
    public boolean addAlias(String alias, String type) throws Exception {
        checkAlias(alias, type);
        synchronized (this) {
            Set<String> aliases = new HashSet<String>(getAliases());
            boolean added = aliases.add(type + ":" + alias);
            prefs.edit().putStringSet(KEY_ALIASES, aliases).commit();
            log("addAlias " + type + ":" + alias);
            return added;
        }
    }

    public boolean removeAlias(String alias, String type) throws Exception {
        checkAlias(alias, type);
        synchronized (this) {
            Set<String> aliases = new HashSet<String>(getAliases());
            boolean removed = aliases.remove(type + ":" + alias);
            prefs.edit().putStringSet(KEY_ALIASES, aliases).commit();
            log("removeAlias " + type + ":" + alias);
            return removed;
        }
    }

    /** The aliases now set, each as "type:alias". */
    public synchronized Set<String> getAliases() {
        return Collections.unmodifiableSet(prefs.getStringSet(KEY_ALIASES, new HashSet<String>()));
    }

    private void checkAlias(String alias, String type) throws Exception {
        if (alias == null || alias.length() == 0 || type == null || type.length() == 0) {
            throw new Exception("alias and alias type must not be empty");
        }
    }

    /**
     * Delivers one message, as the push cloud would: starts the service class set with
     * setPushIntentServiceClass with the message JSON in the "body" extra. Nothing is delivered
     * while push is disabled or before a service class is set.
     *
     * @return whether the service was started
     */
    public boolean deliverMessage(String body) {
        if (!isEnabled() || pushIntentServiceClass == null) {
            log("message dropped (enabled=" + isEnabled() + ", service=" + pushIntentServiceClass + ")");
            return false;
        }
        Intent intent = new Intent(context, pushIntentServiceClass);
        intent.putExtra("body", body);
        return context.startService(intent) != null;
    }

    private void log(String text) {
        if (debugMode) {
            Log.d(TAG, text);
        }
    }
}
