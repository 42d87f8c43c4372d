package com.belberex.hp;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.AppInitializer;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.service.SyncUserDataService;
import com.belberex.hp.device.DeviceCommander;
import com.belberex.hp.util.O2obCacheManager;

import hosts.HttpBackend;
import hosts.XmppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: like `am start`, under Robolectric (the app's host here).
 * mvn -B test -Dtest=StartApp [-Dstart.activity=.activity.HappyPetMainActivity] [-Dstart.extras=action=aboutHappyPet,k=v]
 *     [-Dstart.extra.KEY=value (a value with commas)] [-Dstart.user=13800000000[:PHONE]]
 *     [-Dstart.click=id,id@2 (views clicked in turn, an activity they start is started)]
 *     [-Dstart.device=c7006051df01 (the account's device as the app stores it as the "device" extra, with its "deviceInfo")] [-Dstart.data=stubs/data/sample.json] [-Dstart.wait=3]
 * The host stand-ins (HTTP backend, XMPP server with the feeders) start on this machine with the
 * data file, and core.ApiConfig points at them. O2obApplication is created by Robolectric from the
 * manifest; start.user is the remembered account (CONFIG's active user and its O2OB_USER row),
 * loaded as at start-up (and, for a screen past the launcher, logged in and synced as the home screen does). The activity (the launcher by default) is started with the string extras;
 * after start.wait seconds the texts the screen shows are printed and a PNG of it is written to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("start.data", "stubs/data/sample.json"));
        HttpBackend http = HttpBackend.start(data);
        XmppServer xmpp = XmppServer.start(data);
        System.setProperty("hp.xmpp.port", String.valueOf(xmpp.port()));
        // a phone at home, on Wi-Fi (on other networks HttpConnect posts through the carrier's proxy)
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String[] user = System.getProperty("start.user", "").split(":");
        if (!user[0].isEmpty()) {
            String type = user.length > 1 ? user[1] : "PHONE";
            if ("PHONE".equals(type)) {
                O2obCacheManager.cacheUserInfo(user[0], "", type);
            } else if ("MAIN_ACCOUNT".equals(type)) {
                O2obCacheManager.cacheMainUserInfo(user[0], "", type);
            } else {
                O2obCacheManager.cacheThridPartUserInfo(user[0], "", type);
            }
            O2obUser remembered = new O2obUser();
            remembered.setUsername(user[0]);
            remembered.setUsertype(type);
            O2obUserService.getInstance().saveO2obUser(remembered);
            AppInitializer.init(RuntimeEnvironment.getApplication());
            if (!System.getProperty("start.activity", "").isEmpty()) {
                // a screen past the launcher: logged in first, as the home screen would have done
                final boolean[] done = {false};
                DeviceCommander.connect(new DeviceCommander.ReconnectCallback() {
                    public void onSuccess() { done[0] = true; }
                    public void onFailure() { done[0] = true; }
                    public void onError() { done[0] = true; }
                });
                for (int i = 0; i < 200 && !(done[0] && Configuration.AUTH_SECRET.length() > 0); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                // and the account synced, the feeders' online state with it, as the home screen has done
                RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                        SyncUserDataService.class).setAction("com.belberex.action.sync_account_data"));
                String device = System.getProperty("start.device", "");
                for (int i = 0; i < 200 && !(sent("com.belberex.action.handle_account_data")
                        && (device.isEmpty() || sent("homepage.action.refreshDevieList"))); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    runStartedServices();
                    Thread.sleep(50);
                }
            }
        }

        Intent intent = new Intent();
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
            name = found.get(0).activityInfo.name;
        } else if (name.startsWith(".")) {
            name = "com.belberex.hp" + name;
        }
        intent.setComponent(new ComponentName("com.belberex.hp", name));
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("start.extra.")) {
                intent.putExtra(key.substring("start.extra.".length()), System.getProperty(key));
            }
        }
        String deviceUser = System.getProperty("start.device", "");
        if (!deviceUser.isEmpty()) {
            Device device = DeviceService.getInstance().getDevice(deviceUser);
            intent.putExtra("device", device);
            if (!intent.hasExtra("deviceInfo")) {
                // what the home list fetches before it opens the room
                URL info = new URL(http.baseUrl() + "device?method=loadDeviceInfo&id=" + device.getDeviceNum());
                Scanner in = new Scanner(info.openStream(), "UTF-8").useDelimiter("\\A");
                intent.putExtra("deviceInfo", in.next());
                in.close();
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        int wait = Integer.parseInt(System.getProperty("start.wait", "3"));
        runFor(activity, wait);
        for (String click : System.getProperty("start.click", "").split(",")) {
            if (click.isEmpty()) {
                continue;
            }
            // id or id@n: the n-th view with that id (1 = the first), such as a list's second row
            String[] at = click.split("@");
            List<View> found = new ArrayList<>();
            find(activity.getWindow().getDecorView(), activity.getResources().getIdentifier(at[0], "id", "com.belberex.hp"), found);
            System.out.println("=== click " + click);
            found.get(at.length > 1 ? Integer.parseInt(at[1]) - 1 : 0).performClick();
            runFor(activity, 1);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // what the system does with startActivity
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                name = next.getComponent().getClassName();
                intent = next;
            }
            runFor(activity, wait);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + name + " " + intent.getExtras());
        printTexts(root);
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("=== screen written to " + png.getPath());
        } catch (Throwable e) {
            System.out.println("=== no picture: " + e);
        }
        xmpp.stop();
        http.stop();
    }

    private void runFor(Activity activity, int seconds) throws Exception {
        long until = System.currentTimeMillis() + 1000L * seconds;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runStartedServices();
            frame(activity.getWindow().getDecorView());
            Thread.sleep(50);
        }
    }

    /** Nothing draws frames here: each view's scroll and slide animations step as a frame would. */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static boolean sent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** What the system does with startService: create the service once, hand it each intent. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            System.out.println("=== service " + name + " " + intent.getAction());
            controller.withIntent(intent).startCommand(0, services.size());
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
