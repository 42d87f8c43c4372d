/*
 * Exercises the app's custom widgets under Robolectric: each test builds an Activity, inflates one
 * of the app's layouts or builds a view from an attribute set, drives it by clicks, touch events,
 * broadcasts or drawing, and checks drawables, text, popups or pixels. The helpers at the top all
 * work through the main looper: screen and waitFor idle it so posted work, layout passes and
 * animation frames run, and resId tells which resource a drawable was loaded from. Tests marked
 * with NATIVE graphics rely on real text measuring and real pixel drawing.
 */
package com.belberex.hp.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.util.O2obCommonValues;
import com.belberex.hp.view.CircleAngleRelativeLayout;
import com.belberex.hp.view.DigitInputTable;
import com.belberex.hp.view.IntercomPopwindow;
import com.belberex.hp.view.LoadDataScrollView;
import com.belberex.hp.view.O2obEditText;
import com.belberex.hp.view.O2obTextView;
import com.belberex.hp.view.PairingCheckItem;
import com.belberex.hp.view.SpannerImageView;
import com.belberex.hp.view.WaitTextView;
import com.belberex.hp.view.dialog.TimeInputDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the custom views inflate from the app's layouts (or its attributes) and do their work. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Builds a fresh activity for each call and idles the main looper for 100 ms after
     * setContentView, so the layout pass and any posted runnables finish and views have real sizes
     * before a test reads getWidth or getHeight.
     */
    private static Activity screen(int layout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * Returns the resource id Robolectric recorded when the drawable was loaded, so assertions
     * compare images by their resource rather than by pixels.
     */
    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Down time and event time are both "now" and meta state is 0; the event goes either through
     * dispatchTouchEvent or straight to onTouchEvent.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about 5 s in all, idling the main looper between
     * checks so work that background threads post to it can run. The last idle and assert make a
     * timeout fail with a message rather than return quietly.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each sleep, so one that already holds costs no wait.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.call());
    }

    @Test
    public void layoutViewsInflateAndWork() {
        // DigitInputTable (dialog_numinput): each key reports its value and shows its pressed image
        Activity numbers = screen(R.layout.dialog_numinput);
        DigitInputTable table = (DigitInputTable) numbers.findViewById(R.id.numinputtable_num);
        final List<Integer> input = new ArrayList<Integer>();
        table.setOnInputListener(new DigitInputTable.OnInputListener() {
            @Override
            public void OnInput(int value) {
                input.add(value);
            }
        });
        table.findViewById(R.id.table_7).performClick();
        table.findViewById(R.id.table_backspace).performClick();
        table.findViewById(R.id.table_ok).performClick();
        // Traced: key 7 reports 7, backspace reports -1 and ok reports 10, and the list must hold
        // exactly these values in this order.
        assertEquals(java.util.Arrays.asList(7, -1, 10), input);
        ImageView three = (ImageView) table.findViewById(R.id.table_3);
        // The point (1,1) lies inside the key; the down event swaps in the pressed image and the
        // up event restores the normal one.
        three.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals(R.drawable.table_pressed_3, resId(three.getDrawable()));
        three.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        assertEquals(R.drawable.table_3, resId(three.getDrawable()));

        // TimeInputDialog (dialog_timeinput): a 4 (taken as 04) typed and taken back, then 23:59
        TimeInputDialog time = new TimeInputDialog(numbers, "0800", R.style.MyDialog);
        time.show();
        // The 4 is followed by two backspaces, then 2, 3, 5 and 9 fill the four digits and ok
        // closes the entry, so none of the "0800" passed to the constructor survives.
        for (int key : new int[]{R.id.table_4, R.id.table_backspace, R.id.table_backspace, R.id.table_2,
                R.id.table_3, R.id.table_5, R.id.table_9, R.id.table_ok}) {
            time.findViewById(key).performClick();
        }
        assertEquals("2359", time.getTime());

        // O2obEditText (wifi_type_password): a clear icon while there is text, tapping it clears,
        // and an error popup under the field
        Activity password = screen(R.layout.wifi_type_password);
        O2obEditText entry = (O2obEditText) password.findViewById(R.id.wifi_entry);
        // Index 2 of getCompoundDrawables is the right-hand drawable, and it is null while the
        // field is empty.
        assertNull(entry.getCompoundDrawables()[2]);
        entry.setText("secret");
        assertEquals(R.drawable.edit_textbox_cancel, resId(entry.getCompoundDrawables()[2]));
        // Idling lets the layout give the field its width before the icon position is worked out
        // from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // One pixel left of the right padding edge lies within the right compound drawable; for
        // example, a width of 300 and a right padding of 20 give x = 279.
        float onIcon = entry.getWidth() - entry.getPaddingRight() - 1;
        // Only an UP event is sent, and it goes directly to onTouchEvent, so clearing must not
        // depend on a preceding DOWN.
        entry.onTouchEvent(touch(MotionEvent.ACTION_UP, onIcon, entry.getHeight() / 2f));
        assertEquals("", entry.getText().toString());
        assertNull(entry.getCompoundDrawables()[2]);
        entry.setErrorPopMessage("At least 8 characters");
        // The popup is fetched from the application shadow as the most recently created
        // PopupWindow.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals("At least 8 characters", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.error_textview)).getText().toString());
        entry.dismissPop();
        // The same latest popup is checked again, so dismissPop must hide that instance rather
        // than create another one.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // SpannerImageView (pairing_set_wifi): spinning, completed, stopped
        Activity wifi = screen(R.layout.pairing_set_wifi);
        SpannerImageView spanner = (SpannerImageView) wifi.findViewById(R.id.pairing_step_checked);
        // Starting shows the outer spinner image and attaches an animation; completing swaps the
        // image and clears the animation; stopping removes the image.
        spanner.spannerStarted();
        assertEquals(R.drawable.spinner_black_outer, resId(spanner.getDrawable()));
        assertNotNull(spanner.getAnimation());
        spanner.spannerCompleted();
        assertEquals(R.drawable.pairing_step_complete, resId(spanner.getDrawable()));
        assertNull(spanner.getAnimation());
        spanner.spannerStoped();
        assertNull(spanner.getDrawable());

        // O2obTextView (pairing_set_wifi): margins pulled in by the font's own spacing
        O2obTextView body = (O2obTextView) wifi.findViewById(R.id.pairing_network_connect_body);
        // Fresh params start with zero margins, so the bottomMargin read back comes only from the
        // view's own adjustment; a descent of 4.3, for example, gives -4.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(100, 100);
        body.setLayoutParams(params);
        assertEquals(-Math.round(body.getPaint().getFontMetrics().descent), params.bottomMargin);
    }

    @Test
    public void pairingCheckItemReadsItsDeclaredAttributes() {
        // No layout is used here; the three attributes come only from the builder.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.iconWidth, "30px")
                .addAttribute(R.attr.iconHeight, "30px")
                .addAttribute(R.attr.completedTextColor, "#ff00ff00")
                .build();
        PairingCheckItem item = new PairingCheckItem(activity, attrs);

        // Index 0 is the left drawable; while checking it is a RotateDrawable whose bounds take
        // the 30 px given by iconWidth.
        Drawable checking = item.getCompoundDrawables()[0];
        assertTrue(checking instanceof RotateDrawable);
        assertEquals(30, checking.getBounds().width());

        item.pairingChecked();
        assertEquals(0xff00ff00, item.getCurrentTextColor());
        assertEquals(R.drawable.pairing_step_complete, resId(item.getCompoundDrawables()[0]));
        // The completed image keeps the 30 px bounds as well, so the size attributes apply to
        // every state's icon and not only the first.
        assertEquals(30, item.getCompoundDrawables()[0].getBounds().height());

        item.pairingWaiting();
        // Waiting swaps in a PaintDrawable and resets the text colour to the app's
        // transparent_dark_grey.
        assertTrue(item.getCompoundDrawables()[0] instanceof PaintDrawable);
        assertEquals(activity.getResources().getColor(R.color.transparent_dark_grey), item.getCurrentTextColor());
    }

    @Test
    public void waitTextViewCyclesItsDotsUntilTheStopBroadcast() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This view is never attached to a window, yet execute still cycles its text.
        final WaitTextView wait = new WaitTextView(activity);
        wait.execute();
        // The text grows to four dots and then wraps back to one.
        waitFor(() -> "....".equals(wait.getText().toString()));
        waitFor(() -> ".".equals(wait.getText().toString()));

        // one taken off its window stops
        final WaitTextView shown = new WaitTextView(activity);
        // This one is attached, so taking it off its window is what must stop it.
        activity.setContentView(shown);
        shown.execute();
        waitFor(() -> "..".equals(shown.getText().toString()));
        // Replacing the content view detaches the view; its text is captured, and after 700 ms
        // plus an idle it must be unchanged.
        activity.setContentView(new View(activity));
        String detached = shown.getText().toString();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(detached, shown.getText().toString());

        // The first view was never attached, so only this broadcast can stop it; its text is then
        // captured and must stay the same 700 ms later.
        activity.sendBroadcast(new Intent(O2obCommonValues.ACTION_STOP_WAIT_TEXTVIEW));
        shadowOf(Looper.getMainLooper()).idle();
        String stopped = wait.getText().toString();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, wait.getText().toString());
    }

    @Test
    public void intercomPopupShownTwiceStopsItsFramesOnDismiss() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View title = new View(activity);
        // The activity's only content is a view carrying this id.
        title.setId(R.id.room_detail_roomTitle);
        activity.setContentView(title);
        IntercomPopwindow talk = new IntercomPopwindow();
        talk.show(activity);
        // Showing twice must not leave a second frame loop running once the popup is dismissed.
        talk.show(activity);
        final ImageView image = (ImageView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.img_intercom);
        // Waits until the animation has put its first frame into the image.
        waitFor(() -> image.getDrawable() != null);
        talk.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The frame shown right after dismissal is held for ten 100 ms checks, so any further
        // frame change fails the test.
        int frame = resId(image.getDrawable());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(frame, resId(image.getDrawable()));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void o2obEditTextErrorPopupHoldsAMessageThatWraps() {
        Activity password = screen(R.layout.wifi_type_password);
        O2obEditText entry = (O2obEditText) password.findViewById(R.id.wifi_entry);
        // The long message forces wrapping at the popup's width.
        entry.setErrorPopMessage("At least 8 characters: the feeder joins only a network whose password it can keep");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // Measures the content at the popup's exact width with unlimited height, as a layout pass
        // would; the message must then span several lines and still fit within the popup's height.
        content.measure(View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(((TextView) content.findViewById(R.id.error_textview)).getLineCount() > 1);
        assertTrue(content.getMeasuredHeight() <= popup.getHeight());
    }

    @Test
    public void loadDataScrollViewLoadsMoreWhenADragEndsAtTheBottom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadDataScrollView scroll = new LoadDataScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // A 5000 px child makes the content far taller than the scroll view, so there is a real
        // bottom to reach.
        content.addView(new View(activity), new LinearLayout.LayoutParams(100, 5000));
        scroll.addView(content);
        activity.setContentView(scroll);
        final int[] loads = {0};
        scroll.setOnLoadListener(new LoadDataScrollView.OnLoadListener() {
            @Override
            public void onLoad() {
                loads[0]++;
            }
        });

        // the first touch adds the footer under the content
        scroll.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // Idling lets the footer, added on the first touch, reach the content as its second child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View footer = content.getChildAt(1);
        TextView more = (TextView) footer.findViewById(R.id.load_more);

        // Content height minus viewport height is the largest scroll offset, which puts the view
        // at the bottom.
        scroll.scrollTo(0, content.getHeight() - scroll.getHeight());
        scroll.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10));
        scroll.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        // A move followed by an up at the bottom fires exactly one load, shows the loading text
        // and makes the progress indicator visible.
        assertEquals(1, loads[0]);
        assertEquals(activity.getString(R.string.message_loading_more), more.getText().toString());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.pull_to_refresh_progress).getVisibility());

        // no second load until the first completes
        scroll.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10));
        scroll.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        // A second drag to the bottom while loading is still under way does not call onLoad again.
        assertEquals(1, loads[0]);
        // onLoadComplete restores the "check more" text and hides the progress indicator.
        scroll.onLoadComplete();
        assertEquals(activity.getString(R.string.message_check_more), more.getText().toString());
        assertEquals(View.GONE, footer.findViewById(R.id.pull_to_refresh_progress).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleAngleRelativeLayoutCutsItsCorners() {
        Activity activity = screen(R.layout.pagehome_device_list_item);
        CircleAngleRelativeLayout card = (CircleAngleRelativeLayout) activity.findViewById(R.id.cal_device_item_layout);
        card.setBackgroundColor(Color.RED);
        // The bitmap matches the inflated card's laid-out size, so pixel coordinates map one to
        // one onto the card.
        Bitmap drawn = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(drawn));

        // an empty one (0 x 0) has no corners to cut
        new CircleAngleRelativeLayout(activity).draw(new Canvas(drawn));

        // 20 px corners (the default, as the layout gives no roundWidth/roundHeight)
        assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
        // With a 20 px corner centred at (20,20), the point (4,4) lies about 22.6 px from the
        // centre, outside the arc, so it is transparent; (10,10) lies about 14.1 px away, inside
        // the arc, so it is red.
        assertEquals(0, Color.alpha(drawn.getPixel(4, 4)));
        // The bottom-right corner is cut as well, not only the top-left.
        assertEquals(0, Color.alpha(drawn.getPixel(card.getWidth() - 1, card.getHeight() - 1)));
        assertEquals(Color.RED, drawn.getPixel(10, 10));
        // The middle of the top edge lies between the corners and keeps the full colour.
        assertEquals(Color.RED, drawn.getPixel(card.getWidth() / 2, 0));

        // 40 px corners from the declared attributes
        CircleAngleRelativeLayout rounder = new CircleAngleRelativeLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.roundWidth, "40px").addAttribute(R.attr.roundHeight, "40px").build());
        rounder.setBackgroundColor(Color.RED);
        // The view is never attached, so it is measured and laid out at 200 x 200 by hand before
        // drawing.
        rounder.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rounder.layout(0, 0, 200, 200);
        drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        rounder.draw(new Canvas(drawn));
        // With a 40 px corner, (10,10) lies about 42.4 px from the centre at (40,40), outside the
        // arc, so the point that was red with 20 px corners is now transparent.
        assertEquals(0, Color.alpha(drawn.getPixel(10, 10)));
        assertEquals(Color.RED, drawn.getPixel(100, 100));
    }
}
