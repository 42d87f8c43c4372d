package com.belberex.hp.tools;

import com.belberex.hp.Wait;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.core.message.MessageCenter;
import com.belberex.hp.fragment.WeightSensorAdjustingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import hosts.Feeder;
import hosts.XmppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeightSensorAdjustingTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    private XmppServer xmpp;

    @Before
    public void startHost() throws Exception {
        xmpp = FeederHost.start();
        FeederHost.remember();
    }

    @After
    public void stopHost() throws Exception {
        FeederHost.stop(xmpp);
    }

    /** The fragment has no host in the app: a plain Activity started with the "device" extra. */
    private static Activity open(String deviceId) {
        // The fragment reads its target device from the "device" extra of the hosting activity's
        // intent, so the intent must carry it before setup.
        Intent intent = new Intent().putExtra("device", FeederHost.device(deviceId, 1));
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // A framework id is borrowed for the container, which needs some id that the add
        // transaction can target.
        container.setId(android.R.id.custom);
        activity.setContentView(container);
        // commitNow attaches the fragment before open returns, so its views can be found by id
        // right away.
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.custom, new WeightSensorAdjustingFragment()).commitNow();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sensorCommandsReachTheFeederAndItsRepliesShow() {
        final Activity activity = open("c7006051df01");
        Feeder feeder = xmpp.feeder("c7006051df01");

        // closed: tare is refused here and calibration is disabled until a tare reading
        activity.findViewById(R.id.btn_get_maopi).performClick();
        // The refusal happens in the app: the toast appears at once and no 0xF2 is sent, as the
        // final list of command types shows.
        assertEquals("获取毛皮失败，请打开称重传感器!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btn_adjust).isEnabled());

        activity.findViewById(R.id.btn_CZ).performClick();
        // The button's label changes once the feeder answers the open command, so waiting on the
        // text also waits for the reply.
        Wait.waitFor(() -> "关闭称重".equals(text(activity, R.id.btn_CZ)));

        activity.findViewById(R.id.btn_get_maopi).performClick();
        // The feeder answers tare with its stored 35, and the fragment shows it as "35g"; that
        // reading also enables calibration.
        Wait.waitFor(() -> "35g".equals(text(activity, R.id.txt_maopi_value)));
        assertTrue(activity.findViewById(R.id.btn_adjust).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_get_weigh_result).getVisibility());

        activity.findViewById(R.id.btn_get_weigh).performClick();
        // Net weight is the feeder's 380 gross minus 35 tare, giving "345g".
        Wait.waitFor(() -> "345g".equals(text(activity, R.id.txt_weigh_value)));

        // three quick taps on the title show the calibrate button
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.common_title_name).performClick();
        }
        Button adjust = (Button) activity.findViewById(R.id.btn_adjust);
        assertEquals(View.VISIBLE, adjust.getVisibility());
        adjust.performClick();
        // The feeder answers calibration with "calibrated" only while the sensor is open.
        Wait.waitFor(() -> "calibrated".equals(text(activity, R.id.txt_adjust_result)));

        activity.findViewById(R.id.btn_clear_data).performClick();
        // Types are compared as signed bytes: (int) (byte) 0xEC is -20, the value commandTypes
        // reads from COMMAND_TYPE.
        Wait.waitFor(() -> feeder.commandTypes().contains((int) (byte) 0xEC));
        activity.findViewById(R.id.btn_CZ).performClick();
        Wait.waitFor(() -> "打开称重".equals(text(activity, R.id.btn_CZ)));
        // Closing the sensor empties both readings.
        assertEquals("", ((EditText) activity.findViewById(R.id.txt_weigh_value)).getText().toString());
        assertEquals("", text(activity, R.id.txt_maopi_value));

        // The full order: open 0xF6, tare 0xF2, net weight 0xF0, calibrate 0xEE, clear 0xEC, close
        // 0xF4. The refused tare while closed added nothing.
        assertEquals(Arrays.asList((int) (byte) 0xF6, (int) (byte) 0xF2, (int) (byte) 0xF0, (int) (byte) 0xEE,
                (int) (byte) 0xEC, (int) (byte) 0xF4), feeder.commandTypes());
    }

    @Test
    public void repliesNoLongerReachTheScreenOnceItIsLeft() {
        Activity activity = open("c7006051df01");
        EditText weigh = (EditText) activity.findViewById(R.id.txt_weigh_value);
        // The EditText is taken before removal, so the check below still reads the detached view.
        activity.getFragmentManager().beginTransaction()
                .remove(activity.getFragmentManager().findFragmentById(android.R.id.custom)).commitNow();
        // Posts a reply straight to MessageCenter with no feeder involved, as a late answer would
        // arrive after the screen is left.
        MessageCenter.getInstance().post(1002, "345");
        // Runs anything posted to the main looper, so a handler that was still registered would
        // have written the text before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", weigh.getText().toString());
    }
}
