package com.belberex.hp.screens;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.core.AppInitializer;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.O2obCacheManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import hosts.HttpBackend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the drawer's other screens share: the HTTP stand-in with the run's data, the
 * account the app remembers, the screens' host opened by intent, and the wait for replies.
 */
public final class Screens {

    static final File SAMPLE = new File("stubs/data/sample.json");
    static final String USER = "13800000000";

    private Screens() {
    }

    /** A server on this machine that answers every call with that body, pointed at in place of the stand-in. */
    public static HttpServer serverAnswering(String body) throws IOException {
        final byte[] bytes = body.getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("hp.http.port", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static HappyPetMainActivity openMain(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HappyPetMainActivity.class)
                .putExtra("action", action);
        return Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup().get();
    }

    /** A fragment with no host in the app, in a plain Activity holding the fragment container. */
    static Activity host(android.app.Fragment fragment) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.widget.FrameLayout container = new android.widget.FrameLayout(activity);
        container.setId(com.belberex.hp.R.id.fragment_container);
        activity.setContentView(container);
        activity.getFragmentManager().beginTransaction().add(com.belberex.hp.R.id.fragment_container, fragment).commitNow();
        return activity;
    }


}
