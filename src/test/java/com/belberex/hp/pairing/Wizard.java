package com.belberex.hp.pairing;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.activity.HappyPetActivity;
import com.belberex.hp.fragment.WifiChooserFragment;
import com.belberex.hp.util.O2obCacheManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the pairing tests share: the phone's Wi-Fi as Robolectric gives it, and the wizard's screens. */
final class Wizard {

    /** The QR code of a feeder whose open access point is YIXIN_ab12cd (AppUtils.buildWifiConfig's form). */
    static final String QR = "{\"WIFI_AP_TAG\":\"YIXIN_ab12cd\",\"PRODUCT_ENTRY_KEY\":\"\","
            + "\"SECURITY_TYPE\":0,\"DEVICE_USER\":\"feeder01\"}";

    /** The networks the feeder sees; the second element is no object. */
    static final String WIFI_LIST = "[{\"SSID\":\"HomeNet\",\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\"},"
            + "7,{\"SSID\":\"Cafe\",\"capabilities\":\"[ESS]\"}]";

    static final String USER = "13800000000";

    private Wizard() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The signed-in account, and a Wi-Fi whose gateway (the feeder, once joined) is this machine. */
    static void phone() {
        O2obCacheManager.cacheUserInfo(USER, "secret", "PHONE");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F; // 127.0.0.1, low byte first as DhcpInfo holds it
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
    }

    static WifiManager wifiManager() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** The network the app last asked the phone to join. */
    static WifiConfiguration lastJoined() {
        Pair<Integer, Boolean> last = shadowOf(wifiManager()).getLastEnabledNetwork();
        return last == null ? null : shadowOf(wifiManager()).getWifiConfiguration(last.first);
    }

    /** HappyPetActivity "ConnectWifiAP" with the scanned QR content, as a scan would start it. */
    static Activity startWizard() {
        return wizard().get();
    }

    static ActivityController<HappyPetActivity> wizard() {
        Intent intent = new Intent(app(), HappyPetActivity.class)
                .putExtra("action", "ConnectWifiAP").putExtra("content", QR);
        return Robolectric.buildActivity(HappyPetActivity.class, intent).setup();
    }

    /** The wizard from its start up to the home Wi-Fi list, the feeder's socket being on this machine. */
    static Activity toTheHomeWifiList() {
        Activity activity = startWizard();
        assertEquals("\"YIXIN_ab12cd\"", lastJoined().SSID);
        joined();
        awaitScreen(activity, WifiChooserFragment.class, 5);
        return activity;
    }

    /** The phone's Wi-Fi reports a state, as its NETWORK_STATE_CHANGED broadcast does. */
    static void wifi(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    /** The phone joins the network the app asked for. */
    static void joined() {
        wifi(NetworkInfo.State.CONNECTING);
        wifi(NetworkInfo.State.CONNECTED);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment current(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper (its clock too) until the condition holds, for up to the given seconds. */
    static void await(int seconds, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("still waiting after " + seconds + " s");
    }

    static void awaitScreen(final Activity activity, final Class<? extends Fragment> screen, int seconds) {
        await(seconds, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(current(activity));
            }
        });
    }

    /** Answers the latest confirmation dialog with its confirm or cancel button. */
    static void answerDialog(boolean confirm) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(confirm ? R.id.confirm : R.id.cancle).performClick();
        idle();
    }

    /** Cancels the wizard from its title bar, which stops its timers and socket. */
    static void cancel(Activity activity) {
        if (!activity.isFinishing()) {
            activity.findViewById(R.id.common_title_button_right).performClick();
            answerDialog(true);
        }
    }
}
