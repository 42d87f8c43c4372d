package com.belberex.hp;

import android.os.Looper;

import com.belberex.hp.signalling.utils.XmppConnecManager;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waiting in tests for work on other threads (network replies) that ends on the main looper. */
public class Wait {

    /** The app's XMPP connection closed, waiting at most 5 s (a Smack disconnect can stall). */
    public static void closeXmpp() {
        Thread close = new Thread(new Runnable() {
            @Override
            public void run() {
                XmppConnecManager.closeConnection();
            }
        }, "close-xmpp");
        close.setDaemon(true);
        close.start();
        try {
            close.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the condition holds, up to 5 s. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 250 && !condition.call(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
