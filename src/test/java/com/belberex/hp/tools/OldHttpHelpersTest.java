/*
 * Runs the app's older HTTP helpers (both HttpAsyncTask classes, HttpAsyncTaskRequest, HttpConnect
 * and HttpHelper) against a local HttpBackend that is loaded from a sample data file before each
 * test and stopped after it. Each step sends a request through one helper and, where the answer
 * arrives through a callback, polls with waitFor until the callback has filled a holder. It then
 * checks both what came back and what the backend recorded. Setup sets the signing key and secret
 * in Configuration and teardown clears them. The failure test empties the secret for one request
 * and sets it again before going on.
 */
package com.belberex.hp.tools;

import static com.belberex.hp.Wait.waitFor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.http.HttpAsyncTask;
import com.belberex.hp.http.HttpHelper;
import com.belberex.hp.http.InvokeRequest;
import com.belberex.hp.http.InvokeResponse;
import com.belberex.hp.http.ui.HashMapResponseProcesser;
import com.belberex.hp.http.ui.JSONObjectResponseProcesser;
import com.belberex.hp.http.ui.JsonArrayResponseProcesser;
import com.belberex.hp.http.ui.StringResponseProcesser;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.http.HttpAsyncTaskRequest;
import com.belberex.hp.util.http.HttpConnect;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import hosts.HttpBackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the older HTTP helpers, each against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OldHttpHelpersTest {

    /**
     * Account used by every request; the data file must hold it, since syncData for it is expected
     * to return the nickname Amy and three devices.
     */
    private static final String USER = "13800000000";

    private HttpBackend backend;
    private Activity activity;

    @Before
    public void startHost() throws Exception {
        // the signing key and secret the XMPP login would fetch
        Configuration.AUTH_KEY = "k";
        Configuration.AUTH_SECRET = "s";
        // A fresh backend per test lets the tests count what it records from zero: the second test
        // expects exactly four feedback entries after four sends, and index 0 is always this
        // test's own message.
        backend = HttpBackend.start(new File("stubs/data/sample.json"));
        // A set-up Robolectric activity, handed to the helper calls that take an activity along
        // with a loading text.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopHost() {
        backend.stop();
        // Cleared so that a later test does not inherit the signing values set in startHost.
        Configuration.AUTH_KEY = "";
        Configuration.AUTH_SECRET = "";
    }


    /**
     * Pairs the varargs as name, value, name, value: request("m", "a", "1", "b", "2") adds a=1 and
     * b=2. An odd count reaches params[i + 1] past the end and throws
     * ArrayIndexOutOfBoundsException. The method string carries the query part, such as
     * "user?method=syncData".
     */
    private static InvokeRequest request(String method, String... params) {
        InvokeRequest request = new InvokeRequest(method);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return request;
    }

    @Test
    public void eachHelperSendsToTheServerAndHandsItsAnswerOn() throws Exception {
        // http.HttpAsyncTask: a signed form POST, the answer parsed for the processer
        final JSONObject[] account = {null};
        // The anonymous processer can only write into effectively final variables, so a
        // one-element array carries the result out; waitFor then polls until it is no longer null.
        new HttpAsyncTask(activity, "loading", new JSONObjectResponseProcesser() {
            @Override
            public void updateView(JSONObject result) {
                account[0] = result;
            }
        }).execute(request("user?method=syncData", "username", USER));
        waitFor(() -> account[0] != null);
        assertEquals(0, account[0].getInt("statusCode"));
        assertEquals("Amy", account[0].getString("nickname"));
        assertEquals(3, account[0].getJSONArray("devices").length());

        // http.ui.HttpAsyncTask: the same, the answer as a map
        final List<Map<String, Object>> unread = new java.util.ArrayList<Map<String, Object>>();
        // This HttpAsyncTask takes no activity; its HashMap processer gets the answer as a map of
        // field names to values.
        new com.belberex.hp.http.ui.HttpAsyncTask(new HashMapResponseProcesser() {
            @Override
            public void updateView(Map<String, Object> result) {
                unread.add(result);
            }
        }).execute(request("pushmessage?method=unreadAmount", "username", USER));
        waitFor(() -> !unread.isEmpty());
        // Compares against the backend's own count for the user rather than a number copied from
        // the data file, so the test still holds if the file changes.
        assertEquals(backend.unreadAmount(USER), unread.get(0).get("unreadAmount"));

        // util.http.HttpAsyncTaskRequest: a signed GET, the body to the callback
        final String[] sent = {null};
        // This helper takes a full URL built from ApiConfig's base URL and a plain map of
        // parameters, not an InvokeRequest.
        Map<String, String> feedback = new HashMap<String, String>();
        feedback.put("username", USER);
        feedback.put("message", "more-food");
        HttpAsyncTaskRequest.execute(activity, ApiConfig.getInstance().getBaseUrl() + "user?method=feedBack", feedback,
                "sending", true, new GeneralCallback() {
                    @Override
                    public void getReturn(String result) {
                        sent[0] = result;
                    }
                });
        waitFor(() -> sent[0] != null);
        assertEquals(0, new JSONObject(sent[0]).getInt("statusCode"));
        // Checks the server side as well: the message the backend stored must be the one sent.
        assertEquals("more-food", backend.feedback().get(0).getString("message"));

        // util.http.HttpConnect: a form POST from a phone on Wi-Fi, straight to the server (no carrier proxy)
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // doPost returns the body directly on this thread, so no waitFor is needed. The backend's
        // stored nickname (Amy before this call) must then read Rex.
        Map<String, String> nickname = new HashMap<String, String>();
        nickname.put("username", USER);
        nickname.put("nickname", "Rex");
        assertEquals(0, new JSONObject(HttpConnect.doPost(ApiConfig.getInstance().getBaseUrl()
                + "user?method=updateNickname", nickname)).getInt("statusCode"));
        assertEquals("Rex", backend.account(USER).getString("nickname"));
    }

    @Test
    public void requestValuesArriveAsWrittenAndRequestsWithoutDialogLeaveNoThreadBehind() throws Exception {
        final List<String> answers = new ArrayList<String>();
        GeneralCallback callback = new GeneralCallback() {
            @Override
            public void getReturn(String result) {
                answers.add(result);
            }
        };
        Map<String, String> feedback = new HashMap<String, String>();
        feedback.put("username", USER);
        // The '&', '=' and non-ASCII characters would break the value into extra parameters or
        // garble it if the helper did not encode them. An exact match at the backend shows the
        // value arrived whole.
        feedback.put("message", "more food & water = 多一点");
        HttpAsyncTaskRequest.execute(activity, ApiConfig.getInstance().getBaseUrl() + "user?method=feedBack", feedback,
                "sending", true, callback);
        waitFor(() -> answers.size() == 1);
        assertEquals("more food & water = 多一点", backend.feedback().get(0).getString("message"));

        // Pool threads anywhere in the JVM are counted, so only a before-and-after comparison
        // isolates the three calls below. Equal counts at the end mean these calls left no extra
        // "pool-" threads alive.
        int pooled = poolThreads();
        // The first answer is already in the list, so round i waits for i answers (2, 3, then 4).
        // i is copied into sent because the lambda needs an effectively final value.
        for (int i = 2; i <= 4; i++) {
            HttpAsyncTaskRequest.execute(activity, ApiConfig.getInstance().getBaseUrl() + "user?method=feedBack", feedback, callback);
            final int sent = i;
            waitFor(() -> answers.size() == sent);
        }
        // One feedback from the six-argument call plus three from the shorter overload gives four.
        assertEquals(4, backend.feedback().size());
        assertEquals(pooled, poolThreads());
    }

    /** Live threads of pools made with Executors' default thread factory. */
    private static int poolThreads() {
        int count = 0;
        // getAllStackTraces only lists threads that were live when it was called. isAlive is
        // checked again because a thread can end between that snapshot and the check.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("pool-")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void filesGoUpAsMultipartAndImagesComeDownToTheCachePath() throws Exception {
        File voice = new File(RuntimeEnvironment.getApplication().getFilesDir(), "c7006051df01_60321.amr");
        // A few known bytes, so the byte-for-byte comparison against what the backend stored shows
        // the file went up unchanged.
        Files.write(voice.toPath(), new byte[]{'#', '!', 'A', 'M', 'R', 1, 2, 3});
        InvokeRequest upload = request("audio?method=uploadVoiceAudio", "audioFileName", voice.getName());
        // The part is named "file" and only the path is given. The file must already exist when
        // invoke runs, which is why it is written first.
        upload.addFileParameter("file", voice.getPath());
        // HttpHelper.invoke returns the response directly, so the upload is finished when the
        // assertions run.
        InvokeResponse uploaded = HttpHelper.invoke(upload);
        assertTrue(uploaded.success());
        assertEquals(voice.getName(), new JSONObject(uploaded.getResponseContent()).getString("audioFileName"));
        assertArrayEquals(Files.readAllBytes(voice.toPath()), backend.audio(voice.getName()));

        // The icon file does not exist beforehand; File.length() is 0 for a missing file, so a
        // positive length shows the download wrote it.
        File icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), USER + "_PHONE.png");
        InvokeRequest download = request("image?method=getImage", "type", "userIcon", "imageFileName", icon.getName());
        download.setRequestType(InvokeRequest.TYPE_DOWNLOAD_IMAGE);
        download.setImageCachePath(icon.getPath());
        final boolean[] done = {false};
        // For an image download the bytes go to the cache path, so the processer only signals
        // completion through the done flag.
        new HttpAsyncTask(new JSONObjectResponseProcesser() {
            @Override
            public void updateView(JSONObject result) {
                done[0] = true;
            }
        }).execute(download);
        waitFor(() -> done[0]);
        assertTrue(icon.length() > 0);
    }

    /** Issue 31: an image under a key of its own goes up with its own bytes and comes down, a value with '&' as it is. */
    @Test
    public void anImageGoesUpUnderItsOwnKeyAndComesDownWithItsNameAsItIs() throws Exception {
        // The '&' in the file name checks that it reaches the server as one value in the
        // imageFileName parameter, not as a split into two parameters.
        File icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Rex&Mimi.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // A 2x2 bitmap compressed to PNG gives the file real content to upload and compare.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        InvokeRequest upload = request("image?method=uploadDeviceIcon", "imageFileName", icon.getName());
        upload.addFileParameter("file", icon.getPath());
        InvokeResponse uploaded = HttpHelper.invoke(upload);
        assertEquals(icon.getName(), new JSONObject(uploaded.getResponseContent()).getString("imageFileName"));
        // uploadDeviceIcon files the image under the type deviceIcon, which is also the type the
        // download below asks for.
        assertArrayEquals(Files.readAllBytes(icon.toPath()), backend.image("deviceIcon", icon.getName()));

        // Downloads into a different file, so a positive length shows the bytes came over HTTP and
        // were not simply left over from the upload.
        File cached = new File(icon.getParentFile(), "cached.png");
        InvokeRequest download = request("image?method=getImage", "type", "deviceIcon", "imageFileName", icon.getName());
        download.setRequestType(InvokeRequest.TYPE_DOWNLOAD_IMAGE);
        download.setImageCachePath(cached.getPath());
        assertTrue(HttpHelper.invoke(download).success());
        assertTrue(cached.length() > 0);
    }

    /** Issue 31: the upload reads the reply of a server that compresses when asked, and names the file plainly. */
    @Test
    public void anUploadReadsACompressingServersReplyAndNamesTheFilePlainly() throws Exception {
        // Collects the raw request body so the multipart header can be inspected after the call.
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free port on the loopback address; the backlog of 0 leaves
        // the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the body, which ends the loop. A read of 0 would also
            // stop it.
            for (int n; (n = exchange.getRequestBody().read(buf)) > 0; ) {
                sent.write(buf, 0, n);
            }
            byte[] reply = "{\"statusCode\":0}".getBytes("UTF-8");
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            // Compresses only when the client advertises gzip, as a compressing server does, and
            // marks the reply with Content-Encoding so the client knows to unzip it.
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(reply);
                }
                reply = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // The exact byte length is sent as Content-Length, so the client knows where the
            // possibly compressed body ends.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The helper's port comes from hp.http.port, so the old value is kept and restored in
        // finally. Otherwise the local server's port would stay in force for later tests.
        String port = System.getProperty("hp.http.port");
        try {
            System.setProperty("hp.http.port", String.valueOf(server.getAddress().getPort()));
            File voice = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.amr");
            Files.write(voice.toPath(), new byte[]{'#', '!', 'A', 'M', 'R'});
            InvokeRequest upload = request("audio?method=uploadVoiceAudio");
            upload.addFileParameter("file", voice.getPath());
            // The server sends the 16 characters without a newline, yet the content comes back
            // ending in "\n". This shows getResponseContent adds a line end after the text it
            // reads.
            assertEquals("{\"statusCode\":0}\n", HttpHelper.invoke(upload).getResponseContent());
            // ISO-8859-1 maps each byte to one character, so the binary multipart body decodes
            // without loss for the substring search. The match requires the bare file name in
            // quotes followed directly by CRLF.
            assertTrue(new String(sent.toByteArray(), "ISO-8859-1").contains("filename=\"voice.amr\"\r\n"));
        } finally {
            // Runs even when an assertion fails, so the port property and the server never outlive
            // the test.
            System.setProperty("hp.http.port", port);
            server.stop(0);
        }
    }

    @Test
    public void failuresReachTheProcesserOrComeBackAsStatusCodes() throws Exception {
        // unsigned (no secret yet): the request fails before it is sent
        Configuration.AUTH_SECRET = "";
        // One flag per failure case: [0] for the unsigned request, [1] for the unknown call.
        final boolean[] failed = {false, false};
        new HttpAsyncTask(new StringResponseProcesser() {
            @Override
            public void updateView(String result) {
            }

            @Override
            public boolean disposeFail() {
                failed[0] = true;
                return true;
            }
        }).execute(request("user?method=syncData", "username", USER));
        waitFor(() -> failed[0]);
        // The backend recorded no request at all, which shows the unsigned request failed before
        // anything was sent.
        assertTrue(backend.requests().isEmpty());
        // Restored here because the remaining requests in this test need to be signed.
        Configuration.AUTH_SECRET = "s";

        // an unknown call: 404 from the server
        new com.belberex.hp.http.ui.HttpAsyncTask(new StringResponseProcesser() {
            @Override
            public void updateView(String result) {
            }

            @Override
            public boolean disposeFail() {
                failed[1] = true;
                return true;
            }
        }).execute(request("nothing?method=here"));
        // The 404 case must reach disposeFail just as the unsigned case did, although this time
        // the request was sent.
        waitFor(() -> failed[1]);

        // a body that is no JSON: text as it is, null for the JSON processers
        final String[] text = {null};
        final boolean[] notJson = {false};
        new com.belberex.hp.http.ui.HttpAsyncTask(new StringResponseProcesser() {
            @Override
            public void updateView(String result) {
                text[0] = result;
            }
        }).execute(request("download/HappyPet_1.1.apk"));
        // Both tasks ask for the same non-JSON body at the same time, and the wait below needs
        // both callbacks. The string processer gets the raw text, while the list processer is
        // given null instead of an exception.
        new com.belberex.hp.http.ui.HttpAsyncTask(new JsonArrayResponseProcesser() {
            @Override
            public void updateView(List<Map<String, Object>> result) {
                notJson[0] = result == null;
            }
        }).execute(request("download/HappyPet_1.1.apk"));
        waitFor(() -> text[0] != null && notJson[0]);
        // The raw text keeps the trailing newline the reading side adds, as in the upload test.
        assertEquals("stand-in download of HappyPet 1.1\n", text[0]);

        // HttpConnect answers with the status codes its callers check
        assertEquals("{\"statusCode\":\"-1\"}", HttpConnect.doGet(ApiConfig.getInstance().getBaseUrl() + "nothing"));
        // A path the running backend does not serve gives "-1" above. Binding a free port and
        // closing it at once leaves a port where nothing is listening, so the connection is
        // refused and doGet answers "-2". Both codes are JSON strings, not numbers.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("{\"statusCode\":\"-2\"}", HttpConnect.doGet("http://127.0.0.1:" + closed + "/plugins/ams/user"));
    }
}
