package com.belberex.hp.tools;

import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belberex.hp.fragment.MenuLeftFragment;
import com.belberex.hp.util.EventPoster;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsAndLeftMenuTest {

    /** An EventBus subscriber: the what of each Message posted. */
    public static class Receiver {
        final List<Integer> whats = new ArrayList<Integer>();

        @Subscribe
        public void onEvent(Message message) {
            whats.add(message.what);
        }
    }

    @Test
    public void eventPosterPostsOnTheBusAtOnceOrLaterUnlessCancelled() {
        Receiver receiver = new Receiver();
        EventBus.getDefault().register(receiver);
        try {
            EventPoster.postEvent(1);
            EventPoster.postEventDelayed(2, 1000);
            EventPoster.postEventDelayed(3, 1000);
            EventPoster.cancelEvent(3);
            assertEquals(Arrays.asList(1), receiver.whats);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(Arrays.asList(1, 2), receiver.whats);
        } finally {
            EventBus.getDefault().unregister(receiver);
        }
    }

    /** Nothing in the app places the left menu: a support FragmentActivity hosts it here. */
    @Test
    public void menuLeftFragmentInflatesTheLeftMenuInItsContainer() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(android.R.id.custom);
        activity.setContentView(container);

        MenuLeftFragment menu = new MenuLeftFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, menu).commitNow();

        assertTrue(menu.getView() instanceof LinearLayout);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) menu.getView()).getOrientation());
        assertSame(container, menu.getView().getParent());
    }
}
