/*
 * A Robolectric test hosts PairingClickMeFragment in a bare Activity using
 * layout_add_device_process, with QR passed under QRCodeContent. It checks that Continue moves to
 * PairingConnectProductFragment and joins a network, that a freshly hosted click-me step shows
 * AddDeviceToAccountFragment after a pause and resume, and that Back then returns to the click-me
 * step. phone, current, cancel, lastJoined, idle, text and QR all come from the static Wizard
 * import.
 */
package com.belberex.hp.pairing;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.fragment.AddDeviceToAccountFragment;
import com.belberex.hp.fragment.PairingClickMeFragment;
import com.belberex.hp.fragment.PairingConnectProductFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.belberex.hp.pairing.Wizard.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 10, job 6: the newer generation's "click me" step, hosted by a plain Activity (it has no host in the app). */
@RunWith(RobolectricTestRunner.class)
public class PairingClickMeTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    /**
     * Kept in a field so tearDown can reach the first host.
     */
    private Activity activity;

    @After
    public void tearDown() {
        // cancel runs only when the first host is still on the connect step, for example after the
        // continue click has succeeded.
        if (activity != null && current(activity) instanceof PairingConnectProductFragment) {
            cancel(activity);
        }
    }

    private ActivityController<Activity> host() {
        // setup() takes the Activity to resumed before the layout is set.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.get().setContentView(R.layout.layout_add_device_process);
        Fragment clickMe = new PairingClickMeFragment();
        Bundle args = new Bundle();
        args.putString("QRCodeContent", QR);
        clickMe.setArguments(args);
        // Added without addToBackStack, so the click-me step is the bottom of the stack.
        controller.get().getFragmentManager().beginTransaction().add(R.id.fragment_container, clickMe).commit();
        // A commit runs later, so idle lets the fragment attach before the host is returned.
        idle();
        return controller;
    }

    @Test
    public void continueGoesToTheConnectStepALaterResumeToTheResultStepAndBackHere() {
        phone();
        activity = host().get();
        // The description and the analytics user are checked straight after hosting, before any
        // click.
        assertEquals("YIXIN_ab12cd", text(activity, R.id.click_me_desc3));
        assertEquals("feeder01", AnalyticsManager.getInstance().deviceUser);
        activity.findViewById(R.id.pairing_intro_btn_continue).performClick();
        idle();
        assertTrue(current(activity) instanceof PairingConnectProductFragment);
        // The SSID is wrapped in double quotes, the form WifiConfiguration uses for a quoted
        // network name.
        assertEquals("\"YIXIN_ab12cd\"", lastJoined().SSID);

        ActivityController<Activity> returning = host();
        // Nothing but a pause and a resume moves this new host on to the result step.
        returning.pause().resume();
        idle();
        assertTrue(current(returning.get()) instanceof AddDeviceToAccountFragment);
        // Popping the back stack returns to click-me, which shows the result step was pushed on
        // top of it.
        returning.get().getFragmentManager().popBackStackImmediate(); // the Back key
        idle();
        assertTrue(current(returning.get()) instanceof PairingClickMeFragment);
    }
}
