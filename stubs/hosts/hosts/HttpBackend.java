// Stand-in for the app's HTTP backend, the ".../plugins/ams/" API of the app's server (user, pushmessage, userpreference, versioninfo, image, petinfo, device, audio, downloadFeedAudio, pushMessage.do).
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A plain HTTP server on 127.0.0.1 that answers every call the app makes to its server, in the
 * form the app's callers parse. It starts from a data file (see stubs/data/sample.json: accounts,
 * devices with their pet info, plans and feed records, messages, the latest app and firmware
 * versions, files it serves, images and audio) and keeps what the app sends (device token,
 * nickname, push preference, feedback, pet info, uploaded images and audio, messages read or
 * deleted); later answers come from that state. GET (query string) and POST (form or multipart
 * body) are both accepted; the auth_* signature parameters are not checked (nothing here holds
 * the secret the server would check them with).
 *
 * Start it with {@link #start(File)}: it takes a free port and sets the system property
 * hp.http.port, which core.ApiConfig reads, so the app calls it; {@link #stop()} clears it again.
 * Tests read what it kept through the getters below.
 */
public class HttpBackend {

    public static final String BASE_PATH = "/plugins/ams/";
    /** The setting core.ApiConfig reads the HTTP port from. */
    public static final String PORT_PROPERTY = "hp.http.port";
    /** Messages per pushmessage?method=load page. */
    static final int PAGE_SIZE = 15;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String DATE_FORMAT = "yyyyMMdd";

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;

    private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    private final Map<Long, JSONObject> devices = new LinkedHashMap<Long, JSONObject>();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> versions = new LinkedHashMap<String, JSONObject>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    /** Keyed by "type/name": userIcon, deviceIcon, share. */
    private final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
    private final Map<String, byte[]> audio = new LinkedHashMap<String, byte[]>();
    private final List<JSONObject> feedback = new ArrayList<JSONObject>();
    private final List<JSONObject> pushRequests = new ArrayList<JSONObject>();
    private final List<String> requests = new ArrayList<String>();
    /** The data file's canonical path: an XMPP stand-in started with it keeps who has which feeder. */
    private String dataFile;

    private HttpBackend(JSONObject data, int port) throws IOException, JSONException {
        load(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "HttpBackend");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext(BASE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // The WeChat sign-in's /sns/ requests (ApiConfig.getWeChatApiUrl points them here).
        server.createContext("/sns/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Reply reply;
                try {
                    HttpForm form = HttpForm.read(exchange);
                    synchronized (HttpBackend.this) {
                        requests.add(exchange.getRequestURI().getPath().substring(1));
                        reply = json(weChat(exchange.getRequestURI().getPath(), form));
                    }
                } catch (Exception e) {
                    reply = json(status(1, String.valueOf(e)));
                }
                exchange.getResponseHeaders().set("Content-Type", reply.type);
                exchange.sendResponseHeaders(200, reply.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        });
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** Starts on a free port and points the app at it (hp.http.port). */
    public static HttpBackend start(File dataFile) throws IOException {
        return start(dataFile, 0);
    }

    /** Starts on the given port (0: a free one) and points the app at it (hp.http.port). */
    public static HttpBackend start(File dataFile, int port) throws IOException {
        try {
            HttpBackend backend = new HttpBackend(new JSONObject(new String(
                    HttpForm.readAll(new FileInputStream(dataFile)), UTF8)), port);
            backend.dataFile = dataFile.getCanonicalPath();
            System.setProperty(PORT_PROPERTY, String.valueOf(backend.port()));
            return backend;
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    /** Runs the stand-in on its own: java hosts.HttpBackend stubs/data/sample.json [port] */
    public static void main(String[] args) throws Exception {
        HttpBackend backend = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("HTTP backend stand-in at " + backend.baseUrl());
        Thread.currentThread().join();
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (String.valueOf(port()).equals(System.getProperty(PORT_PROPERTY))) {
            System.clearProperty(PORT_PROPERTY);
        }
    }

    // ---- what it kept, for the tests ----

    /** The account as it stands now (nickname, userPass, deviceToken, local, push, ...), or null. */
    public synchronized JSONObject account(String username) {
        return copy(accounts.get(username));
    }

    /** The device with this server id (the app's deviceNum), or null. */
    public synchronized JSONObject device(long id) {
        return copy(devices.get(id));
    }

    /** The push preference kept for the user: {feed, food, deviceSys}, each 0 or 1. */
    public synchronized JSONObject pushPreference(String username) {
        return copy(pushOf(accounts.get(username)));
    }

    /** The user's messages, newest first, as kept: {id, to, fromUser, status, creatTime, type, content}. */
    public synchronized List<JSONObject> messages(String username) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject message : messagesOf(username)) {
            list.add(copy(message));
        }
        return list;
    }

    public synchronized int unreadAmount(String username) {
        int unread = 0;
        for (JSONObject message : messagesOf(username)) {
            if ("0".equals(message.optString("status"))) {
                unread++;
            }
        }
        return unread;
    }

    /** The feedback sent: {username, contactInfo, message}, oldest first. */
    public synchronized List<JSONObject> feedback() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject item : feedback) {
            list.add(copy(item));
        }
        return list;
    }

    /** The pushMessage.do requests received: {feedtime, puid, alias, alias_type}. */
    public synchronized List<JSONObject> pushRequests() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject item : pushRequests) {
            list.add(copy(item));
        }
        return list;
    }

    /** An image by type (userIcon, deviceIcon, share) and file name, or null. */
    public synchronized byte[] image(String type, String name) {
        return images.get(type + "/" + name);
    }

    /** An uploaded audio file by its stored name, or null. */
    public synchronized byte[] audio(String name) {
        return audio.get(name);
    }

    /** Each call received, as "path?method=..." (or the path alone), in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    // ---- the data file ----

    private void load(JSONObject data) throws JSONException {
        JSONArray array = data.optJSONArray("accounts");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject account = array.getJSONObject(i);
            accounts.put(account.getString("username"), account);
        }
        array = data.optJSONArray("devices");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject device = array.getJSONObject(i);
            devices.put(device.getLong("id"), device);
        }
        array = data.optJSONArray("messages");
        long now = System.currentTimeMillis();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject message = array.getJSONObject(i);
            if (!message.has("creatTime")) {
                message.put("creatTime", now - message.optLong("minutesAgo") * 60000L);
            }
            if (!message.has("status")) {
                message.put("status", "0");
            }
            messages.add(message);
        }
        JSONObject object = data.optJSONObject("versions");
        for (Iterator<String> it = object == null ? null : object.keys(); it != null && it.hasNext(); ) {
            String type = it.next();
            versions.put(type, object.getJSONObject(type));
        }
        loadBlobs(data.optJSONObject("files"), "", files);
        loadBlobs(data.optJSONObject("audio"), "", audio);
        object = data.optJSONObject("images");
        for (Iterator<String> it = object == null ? null : object.keys(); it != null && it.hasNext(); ) {
            String type = it.next();
            loadBlobs(object.getJSONObject(type), type + "/", images);
        }
    }

    private static void loadBlobs(JSONObject object, String prefix, Map<String, byte[]> into) throws JSONException {
        for (Iterator<String> it = object == null ? null : object.keys(); it != null && it.hasNext(); ) {
            String name = it.next();
            into.put(prefix + name, Base64.getMimeDecoder().decode(object.getString(name)));
        }
    }

    // ---- serving ----

    private static class Reply {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] body;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            HttpForm form = HttpForm.read(exchange);
            String name = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            synchronized (this) {
                requests.add(name + (form.get("method") == null ? "" : "?method=" + form.get("method")));
                reply = answer(name, form, exchange.getRequestHeaders().getFirst("Host"));
            }
        } catch (Exception e) {
            reply = json(status(1, String.valueOf(e)));
            reply.status = 500;
        }
        if (reply == null) {
            reply = new Reply();
            reply.status = 404;
            reply.type = "text/plain;charset=UTF-8";
            reply.body = "not found".getBytes(UTF8);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** access token or refresh token -> openid */
    private final Map<String, String> weChatTokens = new LinkedHashMap<String, String>();

    /**
     * WeChat's OAuth: a code is exchanged for tokens of the openid it stands for (here the code is
     * the openid), a refresh token for new ones, and an access token for the user's info (the
     * nickname of the account bound to that openid in the data file, if any).
     */
    private JSONObject weChat(String path, HttpForm form) throws JSONException {
        String openid;
        if (path.endsWith("/oauth2/access_token")) {
            // Any non-empty code is accepted here, as often as it is sent, and becomes the openid
            // itself; appid and secret are never read. WeChat instead checks the appid and secret
            // and takes a code only once and for a short time, answering an error code otherwise.
            if (form.get("code", "").isEmpty()) {
                return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            }
            openid = form.get("code", "");
        } else if (path.endsWith("/oauth2/refresh_token")) {
            // A refresh token issued earlier stays usable, and no appid is checked, so one refresh
            // token can be swapped for new tokens any number of times. Each swap also leaves the
            // older tokens in weChatTokens, where they stay valid.
            openid = weChatTokens.get("r:" + form.get("refresh_token", ""));
        } else {
            openid = weChatTokens.get("a:" + form.get("access_token", ""));
            if (openid == null || !openid.equals(form.get("openid"))) {
                return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
            }
            String nickname = "WeChat user";
            for (JSONObject account : accounts.values()) {
                JSONObject bind = account.optJSONObject("userBindInfo");
                if (bind != null && openid.equals(bind.optString("WEIXIN"))) {
                    nickname = account.optString("nickname");
                }
            }
            // The profile returned is fixed apart from the nickname: sex is always 0, headimgurl
            // is empty and unionid is just the openid. WeChat returns the user's own profile
            // fields, such as avatar and region, and a unionid that is separate from the per-app
            // openid.
            return new JSONObject().put("openid", openid).put("nickname", nickname).put("sex", 0)
                    .put("headimgurl", "").put("unionid", openid);
        }
        if (openid == null) {
            return new JSONObject().put("errcode", 40030).put("errmsg", "invalid refresh_token");
        }
        // The tokens are random and no time limit is kept, so an access or refresh token works
        // until the server stops, whatever expires_in (7200) says. WeChat's access tokens stop
        // working once that time has passed.
        String token = Long.toHexString(Double.doubleToLongBits(Math.random()));
        weChatTokens.put("a:at" + token, openid);
        weChatTokens.put("r:rt" + token, openid);
        return new JSONObject().put("access_token", "at" + token).put("expires_in", 7200)
                .put("refresh_token", "rt" + token).put("openid", openid).put("scope", "snsapi_userinfo");
    }

    /** The reply to one call, or null for "not found". */
    private Reply answer(String name, HttpForm form, String host) throws JSONException {
        String method = form.get("method", "");
        if ("user".equals(name)) {
            if ("syncData".equals(method)) {
                return json(syncData(form));
            } else if ("updateNickname".equals(method)) {
                return json(updateNickname(form));
            } else if ("feedBack".equals(method)) {
                return json(feedBack(form));
            }
        } else if ("pushmessage".equals(name)) {
            if ("unreadAmount".equals(method)) {
                return json(status(0, null).put("unreadAmount", unreadAmount(form.get("username"))));
            } else if ("load".equals(method)) {
                return json(loadMessages(form));
            } else if ("delete".equals(method)) {
                return json(deleteMessages(form));
            } else if ("read".equals(method)) {
                return json(readMessages(form));
            }
        } else if ("userpreference".equals(name)) {
            if ("setPushMessage".equals(method)) {
                return json(setPushMessage(form));
            } else if ("getPushMessage".equals(method)) {
                return json(getPushMessage(form));
            }
        } else if ("versioninfo".equals(name) && "get".equals(method)) {
            return json(versionInfo(form, host));
        } else if ("image".equals(name)) {
            if ("getImage".equals(method)) {
                return bytes(images.get(form.get("type") + "/" + form.get("imageFileName")), form.get("imageFileName"));
            } else if ("uploadUserIcon".equals(method)) {
                return json(upload(form, "imageFileName", images, "userIcon/"));
            } else if ("uploadDeviceIcon".equals(method)) {
                return json(upload(form, "imageFileName", images, "deviceIcon/"));
            } else if ("uploadShareImage".equals(method)) {
                return json(upload(form, "imageFileName", images, "share/"));
            }
        } else if ("petinfo".equals(name)) {
            if ("load".equals(method)) {
                return json(loadPetInfo(form));
            } else if ("update".equals(method)) {
                return json(updatePetInfo(form));
            }
        } else if ("device".equals(name) && "loadDeviceInfo".equals(method)) {
            return json(loadDeviceInfo(form));
        } else if ("audio".equals(name)) {
            if ("uploadVoiceAudio".equals(method) || "uploadFeedAudio".equals(method)) {
                return json(upload(form, "audioFileName", audio, ""));
            }
        } else if ("downloadFeedAudio".equals(name)) {
            return bytes(audio.get(form.get("audioFileName")), form.get("audioFileName"));
        } else if ("pushMessage.do".equals(name)) {
            return json(pushMessage(form));
        } else if (name.startsWith("download/")) {
            return bytes(files.get(name.substring("download/".length())), name);
        }
        return null;
    }

    // ---- user ----

    private JSONObject syncData(HttpForm form) throws JSONException {
        String username = form.get("username");
        JSONObject account = accounts.get(username);
        if (account == null) {
            return status(1, "unknown user " + username);
        }
        if (form.get("deviceToken") != null) {
            account.put("deviceToken", form.get("deviceToken"));
        }
        if (form.get("local") != null) {
            account.put("local", form.get("local"));
        }
        // With the XMPP stand-in of the same data: a feeder that accepted 28 from the user is the
        // user's, and only the feeders in the user's roster are listed.
        XmppServer xmpp = XmppServer.BY_DATA_FILE.get(dataFile);
        Map<String, String> roster = xmpp == null ? null : xmpp.roster(username);
        for (String jid : roster == null ? Collections.<String>emptySet() : roster.keySet()) {
            Feeder feeder = xmpp.feederFor(jid);
            if (feeder != null && XmppServer.bare(username + "@" + xmpp.domain()).equals(feeder.owner())) {
                JSONObject device = deviceByUser(feeder.id);
                if (device == null) {
                    long id = 1;
                    for (long known : devices.keySet()) {
                        id = Math.max(id, known + 1);
                    }
                    device = new JSONObject().put("id", id).put("deviceUser", feeder.id)
                            .put("deviceName", feeder.name() == null ? feeder.id : feeder.name());
                    devices.put(id, device);
                }
                device.put("owner", username);
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject device : devices.values()) {
            String adminUser = adminUser(device, username);
            if (adminUser != null && (roster == null || roster.containsKey(XmppServer.bare(
                    device.optString("deviceUser") + "@" + xmpp.domain())))) {
                list.put(deviceEntry(device, adminUser));
            }
        }
        return status(0, null)
                .put("userBindInfo", account.has("userBindInfo") ? account.get("userBindInfo") : "")
                .put("nickname", account.optString("nickname"))
                .put("userPass", account.optString("userPass"))
                .put("devices", list);
    }

    /** "1" for the device's owner, "0" for a user it is shared with, null for anyone else. */
    private static String adminUser(JSONObject device, String username) {
        if (username == null) {
            return null;
        }
        if (username.equals(device.optString("owner"))) {
            return "1";
        }
        JSONArray shared = device.optJSONArray("sharedWith");
        for (int i = 0; shared != null && i < shared.length(); i++) {
            if (username.equals(shared.optString(i))) {
                return "0";
            }
        }
        return null;
    }

    /** A device as syncData lists it; the device's own id (its XMPP user) is both deviceId and deviceUser. */
    private JSONObject deviceEntry(JSONObject device, String adminUser) throws JSONException {
        JSONObject entry = new JSONObject()
                .put("id", device.getLong("id"))
                .put("deviceId", device.optString("deviceUser"))
                .put("deviceUser", device.optString("deviceUser"))
                .put("deviceName", device.optString("deviceName"))
                .put("deviceDdns", device.optString("deviceDdns"))
                .put("audioType", device.optInt("audioType"))
                .put("sysVersion", device.optString("sysVersion", "0"))
                .put("firmwareStatus", device.optString("firmwareStatus", "0"))
                .put("firmwareVersion", device.optString("firmwareVersion"))
                .put("serialNumber", device.optString("serialNumber"))
                .put("deviceManage", new JSONObject().put("adminUser", adminUser));
        JSONObject pet = petInfo(device);
        if (pet != null) {
            entry.put("petInfo", pet);
        }
        return entry;
    }

    /** The pet of a device; its name is the device's name. Null when the data gives none. */
    private static JSONObject petInfo(JSONObject device) throws JSONException {
        JSONObject pet = device.optJSONObject("petInfo");
        if (pet == null) {
            return null;
        }
        return new JSONObject()
                .put("deviceIdentifer", device.getLong("id"))
                .put("deviceName", device.optString("deviceName"))
                .put("birthday", pet.optString("birthday"))
                .put("species", pet.optString("species"))
                .put("varieties", pet.optString("varieties"))
                .put("gender", pet.optString("gender"))
                .put("introduction", pet.optString("introduction"));
    }

    private JSONObject updateNickname(HttpForm form) throws JSONException {
        JSONObject account = accounts.get(form.get("username"));
        if (account == null || form.get("nickname") == null) {
            return status(1, "unknown user or no nickname");
        }
        account.put("nickname", form.get("nickname"));
        return status(0, null);
    }

    private JSONObject feedBack(HttpForm form) throws JSONException {
        String message = form.get("message");
        if (message == null || message.length() == 0) {
            return status(1, "no message");
        }
        feedback.add(new JSONObject()
                .put("username", form.get("username", ""))
                .put("contactInfo", form.get("contactInfo", ""))
                .put("message", message)
                .put("time", System.currentTimeMillis()));
        return status(0, null);
    }

    // ---- pushmessage ----

    private List<JSONObject> messagesOf(String username) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject message : messages) {
            if (message.optString("to").equals(username)) {
                list.add(message);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("creatTime"), a.optLong("creatTime"));
            }
        });
        return list;
    }

    /** One page from startIndex; text is a JSON string {type, content}, content a JSON string again. */
    private JSONObject loadMessages(HttpForm form) throws JSONException {
        List<JSONObject> list = messagesOf(form.get("username"));
        int start = Math.max(0, parseInt(form.get("startIndex"), 0));
        JSONArray page = new JSONArray();
        for (int i = start; i < list.size() && i < start + PAGE_SIZE; i++) {
            JSONObject message = list.get(i);
            JSONObject content = message.optJSONObject("content");
            String text = new JSONObject()
                    .put("type", message.optString("type"))
                    .put("content", (content == null ? new JSONObject() : content).toString())
                    .toString();
            page.put(new JSONObject()
                    .put("id", message.opt("id"))
                    .put("status", message.optString("status"))
                    .put("creatTime", message.optLong("creatTime"))
                    .put("fromUser", message.optString("fromUser"))
                    .put("text", text));
        }
        return status(0, null).put("messages", page);
    }

    /** By ids ("1,2,"), or every message of the username when no ids are given. */
    private JSONObject deleteMessages(HttpForm form) {
        List<String> ids = ids(form.get("ids"));
        String username = form.get("username");
        if (ids.isEmpty() && username == null) {
            return status(1, "no ids or username");
        }
        for (Iterator<JSONObject> it = messages.iterator(); it.hasNext(); ) {
            JSONObject message = it.next();
            if (ids.isEmpty() ? username.equals(message.optString("to")) : ids.contains(message.optString("id"))) {
                it.remove();
            }
        }
        return status(0, null);
    }

    private JSONObject readMessages(HttpForm form) throws JSONException {
        List<String> ids = ids(form.get("ids"));
        if (ids.isEmpty()) {
            return status(1, "no ids");
        }
        for (JSONObject message : messages) {
            if (ids.contains(message.optString("id"))) {
                message.put("status", "1");
            }
        }
        return status(0, null);
    }

    private static List<String> ids(String text) {
        List<String> ids = new ArrayList<String>();
        if (text != null) {
            for (String id : text.split(",")) {
                if (id.trim().length() > 0) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    /** The server's push for a feeding: kept, and a feedPet message for each user of the device. */
    private JSONObject pushMessage(HttpForm form) throws JSONException {
        JSONObject request = new JSONObject()
                .put("feedtime", form.get("feedtime", ""))
                .put("puid", form.get("puid", ""))
                .put("alias", form.get("alias", ""))
                .put("alias_type", form.get("alias_type", ""));
        pushRequests.add(request);
        long nextId = 1;
        for (JSONObject message : messages) {
            nextId = Math.max(nextId, message.optLong("id") + 1);
        }
        for (JSONObject device : devices.values()) {
            if (!device.optString("deviceUser").equals(request.getString("puid"))) {
                continue;
            }
            List<String> users = new ArrayList<String>();
            users.add(device.optString("owner"));
            JSONArray shared = device.optJSONArray("sharedWith");
            for (int i = 0; shared != null && i < shared.length(); i++) {
                users.add(shared.optString(i));
            }
            for (String user : users) {
                messages.add(new JSONObject()
                        .put("id", nextId++)
                        .put("to", user)
                        .put("fromUser", device.optString("deviceUser"))
                        .put("status", "0")
                        .put("creatTime", System.currentTimeMillis())
                        .put("type", "feedPet")
                        .put("content", new JSONObject()
                                .put("deviceName", device.optString("deviceName"))
                                .put("feedTime", request.getString("feedtime"))));
            }
        }
        return status(0, null);
    }

    // ---- userpreference ----

    private static JSONObject pushOf(JSONObject account) {
        if (account == null) {
            return null;
        }
        JSONObject push = account.optJSONObject("push");
        if (push == null) {
            push = new JSONObject();
            try {
                push.put("feed", 1).put("food", 1).put("deviceSys", 1);
                account.put("push", push);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return push;
    }

    private JSONObject setPushMessage(HttpForm form) throws JSONException {
        JSONObject push = pushOf(accounts.get(form.get("username")));
        if (push == null) {
            return status(1, "unknown user " + form.get("username"));
        }
        for (String key : new String[]{"feed", "food", "deviceSys"}) {
            if (form.get(key) != null) {
                push.put(key, parseInt(form.get(key), 1));
            }
        }
        return status(0, null);
    }

    private JSONObject getPushMessage(HttpForm form) throws JSONException {
        JSONObject push = pushOf(accounts.get(form.get("username")));
        if (push == null) {
            return status(1, "unknown user " + form.get("username"));
        }
        return status(0, null)
                .put("feed", push.optInt("feed"))
                .put("food", push.optInt("food"))
                .put("deviceSys", push.optInt("deviceSys"));
    }

    // ---- versioninfo ----

    /** versionType android (the app) or pu (the feeder's firmware); the file is served under download/. */
    private JSONObject versionInfo(HttpForm form, String host) throws JSONException {
        JSONObject version = versions.get(form.get("versionType"));
        if (version == null) {
            return status(1, "no version of type " + form.get("versionType"));
        }
        String file = version.optString("file");
        String address = file.length() == 0 ? ""
                : "http://" + (host == null ? "127.0.0.1:" + port() : host) + BASE_PATH + "download/" + file;
        return status(0, null).put("versionInfo", new JSONObject()
                .put("versionName", version.optString("versionName"))
                .put("versionNumber", version.optInt("versionNumber"))
                .put("downloadAddress", address));
    }

    // ---- uploads ----

    /** The file part stored under the name the query gives. */
    private JSONObject upload(HttpForm form, String nameParam, Map<String, byte[]> into, String prefix)
            throws JSONException {
        String name = form.get(nameParam);
        if (name == null || name.length() == 0 || form.file == null) {
            return status(1, "no " + nameParam + " or no file part");
        }
        into.put(prefix + name, form.file);
        return status(0, null).put(nameParam, name);
    }

    // ---- petinfo, device ----

    private JSONObject deviceByUser(String deviceUser) {
        for (JSONObject device : devices.values()) {
            if (deviceUser.equalsIgnoreCase(device.optString("deviceUser"))) {
                return device;
            }
        }
        return null;
    }

    private JSONObject deviceOf(String id) {
        try {
            return devices.get(Long.parseLong(id));
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject loadPetInfo(HttpForm form) throws JSONException {
        JSONObject device = deviceOf(form.get("deviceIdentifer"));
        if (device == null) {
            return status(1, "unknown device " + form.get("deviceIdentifer"));
        }
        JSONObject reply = status(0, null);
        JSONObject pet = petInfo(device);
        if (pet != null) {
            reply.put("petInfo", pet);
        }
        return reply;
    }

    /** The pet's name is the device's name; "null" (PetInfoActivity's species) leaves a field as it was. */
    private JSONObject updatePetInfo(HttpForm form) throws JSONException {
        JSONObject device = deviceOf(form.get("deviceIdentifer"));
        if (device == null) {
            return status(1, "unknown device " + form.get("deviceIdentifer"));
        }
        JSONObject pet = device.optJSONObject("petInfo");
        if (pet == null) {
            pet = new JSONObject();
            device.put("petInfo", pet);
        }
        String name = form.get("deviceName");
        String birthday = form.get("birthday");
        if (name != null && (name.trim().length() == 0 || "null".equals(name))
                || birthday != null && !birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            return status(1, "a pet needs a name and a birthday yyyy-M-d");
        }
        if (name != null && name.length() > 0 && !"null".equals(name)) {
            device.put("deviceName", name);
        }
        for (String key : new String[]{"birthday", "species", "varieties", "gender", "introduction"}) {
            String value = form.get(key);
            if (value != null && !"null".equals(value)) {
                pet.put(key, value);
            }
        }
        return status(0, null);
    }

    /** The room screen's data for a day (date=yyyyMMdd, today when absent). */
    private JSONObject loadDeviceInfo(HttpForm form) throws JSONException {
        JSONObject device = deviceOf(form.get("id"));
        if (device == null) {
            return status(1, "unknown device " + form.get("id"));
        }
        // With the XMPP stand-in of the same data, the feeder's own plans, feeds and records answer.
        XmppServer xmpp = XmppServer.BY_DATA_FILE.get(dataFile);
        Feeder feeder = xmpp == null ? null : xmpp.feeder(device.optString("deviceUser"));
        if (feeder != null) {
            device = copy(device);
            JSONObject state = new JSONObject(feeder.state().toString());
            for (Iterator<String> it = state.keys(); it.hasNext(); ) {
                String key = it.next();
                device.put(key, state.get(key));
            }
        }
        JSONObject info = new JSONObject();
        for (String key : new String[]{"volume", "audioType"}) {
            info.put(key, device.optInt(key));
        }
        for (String key : new String[]{"deviceModel", "ipAddress", "macAddress", "sysVersion", "lastFeedTime",
                "lastFeedAmount", "nextFeedTime", "nextFeedAmount"}) {
            info.put(key, key.endsWith("FeedTime") ? todayAt(device.optString(key)) : device.optString(key));
        }
        JSONArray plans = new JSONArray();
        JSONArray given = device.optJSONArray("feedPlans");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject plan = given.getJSONObject(i);
            plans.put(new JSONObject()
                    .put("planId", plan.optString("planId"))
                    .put("feedTime", plan.optString("feedTime"))
                    .put("planStatus", plan.optInt("planStatus"))
                    .put("feedScore", plan.optInt("feedScore"))
                    .put("deviceIdentifer", device.getLong("id")));
        }
        return status(0, null)
                .put("device", info)
                .put("feedPlans", plans)
                .put("feedRecordsPreviousOneMonth", feedRecords(device, form.get("date")));
    }

    /** A feed time of the data file ("HH:mm", today) as the app reads it: epoch milliseconds. */
    static String todayAt(String time) {
        if (!time.matches("\\d{1,2}:\\d{2}")) {
            return time;
        }
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(":")[0]));
        at.set(Calendar.MINUTE, Integer.parseInt(time.split(":")[1]));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return String.valueOf(at.getTimeInMillis());
    }

    /** The records of the month up to the given day; a record gives feedDate, or daysAgo from that day. */
    private static JSONArray feedRecords(JSONObject device, String date) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        Calendar day = Calendar.getInstance();
        try {
            if (date != null) {
                day.setTime(format.parse(date));
            }
        } catch (ParseException e) {
            // today
        }
        String last = format.format(day.getTime());
        Calendar monthBefore = (Calendar) day.clone();
        monthBefore.add(Calendar.MONTH, -1);
        String first = format.format(monthBefore.getTime());
        JSONArray records = new JSONArray();
        JSONArray given = device.optJSONArray("feedRecords");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject record = given.getJSONObject(i);
            String feedDate = record.optString("feedDate");
            if (feedDate.length() == 0) {
                Calendar then = (Calendar) day.clone();
                then.add(Calendar.DAY_OF_MONTH, -record.optInt("daysAgo"));
                feedDate = format.format(then.getTime());
            }
            if (feedDate.compareTo(first) > 0 && feedDate.compareTo(last) <= 0) {
                records.put(new JSONObject()
                        .put("feedDate", feedDate)
                        .put("feedTimes", record.optInt("feedTimes"))
                        .put("feedAmount", record.optInt("feedAmount")));
            }
        }
        return records;
    }

    // ---- helpers ----

    private static JSONObject status(int code, String message) {
        try {
            JSONObject json = new JSONObject().put("statusCode", code);
            if (message != null) {
                json.put("message", message);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(JSONObject body) {
        Reply reply = new Reply();
        reply.body = body.toString().getBytes(UTF8);
        return reply;
    }

    /** File bytes with a type from the name, or null (not found). */
    private static Reply bytes(byte[] body, String name) {
        if (body == null) {
            return null;
        }
        Reply reply = new Reply();
        String lower = name == null ? "" : name.toLowerCase();
        reply.type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".amr") ? "audio/amr"
                : lower.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        reply.body = body;
        return reply;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return json == null ? null : new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
