/*
 * Drives HappyPetActivity through its "action" intent extra. With "serviceAgreement" it loads the
 * licence page into a WebView. With "CountryGet" it shows a country list whose tap returns the
 * name and dialling code as the activity result. With no action, both this activity and the main
 * activity show an empty fragment container, handle only the back key, and finish on it.
 */
package com.belberex.hp.screens;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belberex.hp.R;
import com.belberex.hp.activity.HappyPetActivity;
import com.belberex.hp.view.CountryListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgreementAndCountryTest {

    /**
     * Builds the intent with the given action extra, which may be null, and runs the activity
     * through setup to the resumed state.
     */
    private static HappyPetActivity start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HappyPetActivity.class)
                .putExtra("action", action);
        return Robolectric.buildActivity(HappyPetActivity.class, intent).setup().get();
    }

    @Test
    public void serviceAgreementLoadsTheLicencePage() {
        HappyPetActivity activity = start("serviceAgreement");
        WebView page = (WebView) activity.findViewById(R.id.service_agreement);
        // The shadow records the last URL passed to the WebView, so this checks which page the
        // agreement screen asked to load.
        assertEquals("http://www.vendor.example/about/app_license.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void countryTapReturnsNameAndCodeAndTitleRowsAreIgnored() {
        HappyPetActivity activity = start("CountryGet");
        CountryListView list = (CountryListView) activity.findViewById(R.id.clCountry);

        // row 0 is the title of the first group
        list.performItemClick(null, 0, 0);
        // A group title row is not a country, so tapping it must leave the activity open.
        assertFalse(activity.isFinishing());

        // The row is found by its displayed label, with two spaces before the code, so the check
        // does not depend on where China sorts; china stays -1 if no label matches.
        int china = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("China  +86".equals(list.getAdapter().getItem(i))) {
                china = i;
            }
        }
        list.performItemClick(null, china, china);
        ShadowActivity shadow = shadowOf((Activity) activity);
        assertTrue(activity.isFinishing());
        // The label "China  +86" is split into the name "China" and the code "86" without the plus
        // sign, and the result code is 1001.
        assertEquals(1001, shadow.getResultCode());
        assertEquals("China", shadow.getResultIntent().getStringExtra("countryName"));
        assertEquals("86", shadow.getResultIntent().getStringExtra("countryCode"));
    }

    /** Both fragment hosts: no action opens an empty screen that back closes; other keys go on to the system. */
    @Test
    public void withoutAnActionTheScreenIsEmptyAndOnlyBackIsItsKey() {
        // Screens.openMain(null) opens the main activity without an action, so both activities
        // that host fragments go through the same checks.
        for (Activity screen : new Activity[]{Screens.openMain(null), start(null)}) {
            assertEquals(0, ((ViewGroup) screen.findViewById(R.id.fragment_container)).getChildCount());
            // onKeyDown returns false for a key the screen does not handle, so volume up goes on
            // to the system while back is consumed and finishes.
            assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(screen.isFinishing());
        }
    }
}
