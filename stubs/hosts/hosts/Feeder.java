// Stand-in for a pet feeder as the app reaches it through the XMPP server: logged in as <deviceId>@<domain>/feeder, present, answering each device command with the reply the app's ConnecMethod handles.
package hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A command is a chat message {"COMMAND_TYPE":n,"CUID":user,"CONTENT":...}; the reply goes back to
 * the sender as {"COMMAND_TYPE":reply,"PUID":deviceId,"CONTENT":"<json text>"}, its content computed
 * from the command and the state the feeder keeps (feed records, plans, lamp, sound, volume, video
 * viewers, the weighing sensor):
 * feed 18 -> 58, video 19 -> 59 (67 when another user watches), stop video 22 -> 60, plans
 * 13/23/25 -> 53/61/63 and the recommended plan 24 -> 62, add device 28 -> 66, heartbeat 29 -> 68,
 * lamp 31 -> 69, lamp status 32 -> 70, sound 33 -> 71, equipment status 34 -> 72, firmware 35 -> 73,
 * volume 16 -> 56, feed sound 26 -> 64, intercom 27 -> 65, name 30 (no reply), and the weighing
 * sensor 0xF6 open, 0xF4 close, 0xF2 tare, 0xF0 net weight, 0xEE calibrate, 0xEC clear -> the same
 * code with the weight text.
 * Files: a stream-initiation offer is taken over in-band bytestreams (kept in {@link #files()}), and
 * {@link #sendFile} offers one to a user the same way.
 */
public final class Feeder {

    static final String NS_SI = "http://jabber.org/protocol/si";
    static final String NS_FILE = "http://jabber.org/protocol/si/profile/file-transfer";
    static final String NS_IBB = "http://jabber.org/protocol/ibb";
    static final String NS_FEATURE = "http://jabber.org/protocol/feature-neg";

    /** grams of food one feed portion weighs (pushes count feedNum x 50 g) */
    static final int PORTION_GRAMS = 50;

    private final XmppServer server;
    public final String id;
    volatile String name;
    volatile boolean online = true;
    /** bare JID of the user who added the device, null while unpaired */
    volatile String owner;

    private final List<String> commands = new CopyOnWriteArrayList<String>();
    /** yyyyMMdd -> {feed times, portions} */
    private final TreeMap<String, int[]> feedRecords = new TreeMap<String, int[]>();
    private final List<JsonObject> plans = new CopyOnWriteArrayList<JsonObject>();
    private String lastFeedTime = null;
    private int lastFeedAmount = 0;
    private int led = 0;
    private int audio = 1;
    private int volume = 5;
    private String firmwareVersion = "1.0";
    private final Set<String> viewers = ConcurrentHashMap.newKeySet();
    private boolean sensorOpen = false;
    /**
     * Fixed readings: while the sensor is open, tare answers 35 and net weight answers 380 - 35 =
     * 345, whatever is on the scale, unlike a real scale, which reports what it weighs. Only the
     * clear command changes them, setting tare to 0, so a later net weight reads 380.
     */
    private int grossGrams = 380;
    private int tareGrams = 35;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Incoming> incoming = new ConcurrentHashMap<String, Incoming>();
    private final List<String> sent = new CopyOnWriteArrayList<String>();

    Feeder(XmppServer server, String id) {
        this.server = server;
        this.id = id;
    }

    /**
     * Takes what the data file gives the device: name, firmware version, volume, the last feed,
     * feed plans ({planId, feedTime, planStatus, feedScore}) and feed records ({feedDate or daysAgo,
     * feedTimes, feedAmount}).
     */
    void load(JsonObject device) {
        name = XmppServer.string(device, "deviceName", name);
        firmwareVersion = XmppServer.string(device, "firmwareVersion", firmwareVersion);
        volume = Integer.parseInt(XmppServer.string(device, "volume", String.valueOf(volume)));
        lastFeedTime = HttpBackend.todayAt(XmppServer.string(device, "lastFeedTime", ""));
        lastFeedTime = lastFeedTime.isEmpty() ? null : lastFeedTime;
        lastFeedAmount = Integer.parseInt(XmppServer.string(device, "lastFeedAmount", String.valueOf(lastFeedAmount)));
        JsonArray feedPlans = XmppServer.array(device, "feedPlans");
        if (feedPlans != null) {
            for (JsonElement plan : feedPlans) {
                if (plan.isJsonObject()) {
                    plans.add(plan.getAsJsonObject());
                }
            }
        }
        JsonArray records = XmppServer.array(device, "feedRecords");
        if (records != null) {
            for (JsonElement item : records) {
                JsonObject record = item.getAsJsonObject();
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(XmppServer.string(record, "daysAgo", "0")));
                String date = XmppServer.string(record, "feedDate", new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
                feedRecords.put(date, new int[]{
                        Integer.parseInt(XmppServer.string(record, "feedTimes", "0")),
                        Integer.parseInt(XmppServer.string(record, "feedAmount", "0"))});
            }
        }
    }

    // ======================= what tests use =======================

    /** Takes the feeder off line or back on; users who see it get its presence. */
    public void setOnline(boolean online) {
        this.online = online;
        server.feederPresence(this);
    }

    public boolean isOnline() {
        return online;
    }

    /** The command bodies received, in order. */
    public List<String> commands() {
        return new ArrayList<String>(commands);
    }

    /** The COMMAND_TYPE of each command received, in order. */
    public List<Integer> commandTypes() {
        List<Integer> types = new ArrayList<Integer>();
        for (String body : commands) {
            types.add(type(body));
        }
        return types;
    }

    /** The reply bodies sent, in order. */
    public List<String> replies() {
        return new ArrayList<String>(sent);
    }

    /** Files received over in-band bytestreams, by name. */
    public Map<String, byte[]> files() {
        return files;
    }

    public String owner() {
        return owner;
    }

    public String name() {
        return name;
    }

    // ======================= presence =======================

    XmppStanza presence(String to) {
        XmppStanza presence = new XmppStanza("presence").set("from", id + "@" + server.domain() + "/feeder").set("to", to);
        if (!online) {
            presence.set("type", "unavailable");
        }
        return presence;
    }

    // ======================= commands =======================

    void onMessage(XmppStanza message) {
        String body = message.childText("body");
        if (body == null || body.trim().length() == 0) {
            return;
        }
        commands.add(body);
        String reply;
        try {
            reply = answer(body, XmppServer.bare(message.attr("from")));
        } catch (RuntimeException e) {
            System.out.println("[feeder stand-in " + id + "] cannot read command " + body + ": " + e);
            return;
        }
        if (reply == null) {
            return;
        }
        sent.add(reply);
        XmppStanza out = new XmppStanza("message").set("type", "chat")
                .set("from", id + "@" + server.domain() + "/feeder").set("to", message.attr("from"));
        XmppStanza thread = message.child("thread");
        if (thread != null) {
            out.add(new XmppStanza("thread").text(thread.text()));
        }
        out.add(new XmppStanza("body").text(reply));
        server.deliver(out);
    }

    private static int type(String body) {
        return JsonParser.parseString(body).getAsJsonObject().get("COMMAND_TYPE").getAsInt();
    }

    /** The reply body to a command, or null for a command that has none. */
    synchronized String answer(String body, String from) {
        JsonObject command = JsonParser.parseString(body).getAsJsonObject();
        int type = command.get("COMMAND_TYPE").getAsInt();
        JsonObject content = content(command.get("CONTENT"));
        switch (type) {
            case 18:
                feed();
                return reply(58, feedReply());
            case 19:
                for (String viewer : viewers) {
                    if (!viewer.equals(from)) {
                        return reply(67, new JsonObject());
                    }
                }
                viewers.add(from);
                JsonObject room = new JsonObject();
                String roomId = id + "-" + server.hex(3);
                room.addProperty("room_id", roomId);
                room.addProperty("room_url", "http://" + System.getProperty("hp.server.host", "127.0.0.1") + ":"
                        + System.getProperty("hp.http.port", "8080") + "/r/" + roomId);
                return reply(59, room);
            case 22:
                viewers.remove(from);
                return reply(60, new JsonObject());
            case 13:
                for (JsonObject plan : planList(content, "updatePlan")) {
                    removePlan(plan);
                    plans.add(plan);
                }
                return reply(53, feedInfo());
            case 23:
                plans.addAll(planList(content, "newPlan"));
                return reply(61, feedInfo());
            case 25:
                for (JsonObject plan : planList(content, "deletePlan")) {
                    removePlan(plan);
                }
                return reply(63, feedInfo());
            case 24:
                plans.clear();
                plans.addAll(planList(content, "newPlan"));
                return reply(62, feedInfo());
            case 28:
                JsonObject status = new JsonObject();
                if (owner == null || owner.equals(from)) {
                    owner = from;
                    status.addProperty("STATUS", 0);
                } else {
                    status.addProperty("STATUS", 1);
                }
                return reply(66, status);
            case 29:
                return reply(68, new JsonObject());
            case 31:
                led = led == 0 ? 1 : 0;
                return reply(69, lampAndSound());
            case 32:
                return reply(70, lampAndSound());
            case 33:
                if (content.has("Led6Status")) {
                    led = content.get("Led6Status").getAsInt();
                } else if (content.has("AudioStatus")) {
                    audio = content.get("AudioStatus").getAsInt();
                } else {
                    audio = audio == 0 ? 1 : 0;
                }
                return reply(71, lampAndSound());
            case 34:
                return reply(72, lampAndSound());
            case 35:
                JsonObject update = new JsonObject();
                update.addProperty("VersionStatus", "4");
                update.addProperty("PUID", id);
                update.addProperty("firmwareVersion", firmwareVersion);
                return reply(73, update);
            case 16:
                if (content.has("volume")) {
                    volume = content.get("volume").getAsInt();
                }
                JsonObject volumeReply = new JsonObject();
                volumeReply.addProperty("volume", volume);
                return reply(56, volumeReply);
            case 26:
                return reply(64, content);
            case 27:
                return reply(65, content);
            case 30:
                if (content.has("deviceName")) {
                    name = content.get("deviceName").getAsString();
                }
                return null;
            case (byte) 0xF6:
                sensorOpen = true;
                return reply(type, "");
            case (byte) 0xF4:
                sensorOpen = false;
                return reply(type, "");
            case (byte) 0xF2:
                return reply(type, sensorOpen ? String.valueOf(tareGrams) : "");
            case (byte) 0xF0:
                return reply(type, sensorOpen ? String.valueOf(grossGrams - tareGrams) : "");
            case (byte) 0xEE:
                return reply(type, sensorOpen ? "calibrated" : "sensor closed");
            case (byte) 0xEC:
                tareGrams = 0;
                return reply(type, "");
            default:
                return null;
        }
    }

    private String reply(int type, JsonObject content) {
        return reply(type, content.toString());
    }

    private String reply(int type, String content) {
        JsonObject reply = new JsonObject();
        reply.addProperty("COMMAND_TYPE", type);
        reply.addProperty("PUID", id);
        reply.addProperty("CONTENT", content);
        return reply.toString();
    }

    /** CONTENT as an object: a JSON object, a string holding one, or empty. */
    private static JsonObject content(JsonElement content) {
        if (content != null && content.isJsonObject()) {
            return content.getAsJsonObject();
        }
        if (content != null && content.isJsonPrimitive()) {
            String text = content.getAsString().trim();
            if (text.startsWith("{")) {
                return JsonParser.parseString(text).getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    private static List<JsonObject> planList(JsonObject content, String key) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        JsonArray list = XmppServer.array(content, key);
        if (list != null) {
            for (JsonElement plan : list) {
                if (plan.isJsonObject()) {
                    out.add(plan.getAsJsonObject());
                }
            }
        }
        return out;
    }

    private void removePlan(JsonObject plan) {
        String planId = XmppServer.string(plan, "planId", null);
        for (JsonObject kept : plans) {
            if (planId != null && planId.equals(XmppServer.string(kept, "planId", null))) {
                plans.remove(kept);
            }
        }
    }

    private JsonObject lampAndSound() {
        JsonObject status = new JsonObject();
        status.addProperty("Led6Status", String.valueOf(led));
        status.addProperty("AudioStatus", String.valueOf(audio));
        return status;
    }

    /** One portion now. */
    private void feed() {
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd").format(now);
        int[] record = feedRecords.get(day);
        if (record == null) {
            record = new int[2];
            feedRecords.put(day, record);
        }
        record[0]++;
        record[1]++;
        lastFeedTime = String.valueOf(now.getTime());
        lastFeedAmount = 1;
    }

    /** {data:[{feedDate, feedTimes, feedAmount}], feedInfo:{...}} */
    private JsonObject feedReply() {
        JsonObject reply = new JsonObject();
        reply.add("data", records());
        reply.add("feedInfo", feedInfo());
        return reply;
    }

    /** [{feedDate, feedTimes, feedAmount}] */
    private JsonArray records() {
        JsonArray data = new JsonArray();
        for (Map.Entry<String, int[]> record : feedRecords.entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("feedDate", record.getKey());
            day.addProperty("feedTimes", record.getValue()[0]);
            day.addProperty("feedAmount", record.getValue()[1]);
            data.add(day);
        }
        return data;
    }

    /**
     * What the server knows of the feeder (HttpBackend's loadDeviceInfo), in the data file's shape:
     * the last and next feed, the plans {planId, feedTime, planStatus, feedScore} and the feed
     * records {feedDate, feedTimes, feedAmount}.
     */
    synchronized JsonObject state() {
        JsonObject state = new JsonObject();
        JsonObject info = feedInfo();
        for (String feed : new String[]{"lastFeed", "nextFeed"}) {
            JsonObject at = info.getAsJsonObject(feed + "Time");
            state.addProperty(feed + "Time", XmppServer.string(at, "feedDate", ""));
            state.addProperty(feed + "Amount", XmppServer.string(at, "feedAmount", ""));
        }
        JsonArray feedPlans = new JsonArray();
        for (JsonObject plan : plans) {
            feedPlans.add(asDataFilePlan(plan));
        }
        state.add("feedPlans", feedPlans);
        state.add("feedRecords", records());
        return state;
    }

    /** A plan as the data file gives it {planId, feedTime, planStatus, feedScore}; the app's are {time HH:mm, num, isOpened}. */
    private static JsonObject asDataFilePlan(JsonObject plan) {
        JsonObject entry = new JsonObject();
        entry.addProperty("planId", XmppServer.string(plan, "planId", ""));
        entry.addProperty("feedTime", XmppServer.string(plan, "time", XmppServer.string(plan, "feedTime", "")));
        entry.addProperty("planStatus", XmppServer.string(plan, "isOpened", XmppServer.string(plan, "planStatus", "1")));
        entry.addProperty("feedScore", XmppServer.string(plan, "num", XmppServer.string(plan, "feedScore", "1")));
        return entry;
    }

    /** {lastFeedTime:{feedDate, feedAmount}, nextFeedTime:{feedDate, feedAmount}, todayFeedCount} */
    private JsonObject feedInfo() {
        JsonObject info = new JsonObject();
        JsonObject last = new JsonObject();
        if (lastFeedTime != null) {
            last.addProperty("feedDate", lastFeedTime);
            last.addProperty("feedAmount", String.valueOf(lastFeedAmount));
        }
        info.add("lastFeedTime", last);
        info.add("nextFeedTime", nextFeed());
        int[] today = feedRecords.get(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        info.addProperty("todayFeedCount", String.valueOf(today == null ? 0 : today[0]));
        return info;
    }

    /** The next opened plan after now, today or tomorrow. */
    private JsonObject nextFeed() {
        Calendar now = Calendar.getInstance();
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        JsonObject best = null;
        int bestWait = Integer.MAX_VALUE;
        for (JsonObject kept : plans) {
            JsonObject plan = asDataFilePlan(kept);
            String time = plan.get("feedTime").getAsString();
            if (!"1".equals(plan.get("planStatus").getAsString()) || time.indexOf(':') < 0) {
                continue;
            }
            String[] hm = time.split(":");
            int minutes = Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
            int wait = (minutes - nowMinutes + 24 * 60) % (24 * 60);
            if (wait == 0) {
                wait = 24 * 60;
            }
            if (wait < bestWait) {
                bestWait = wait;
                best = plan;
            }
        }
        JsonObject next = new JsonObject();
        if (best != null) {
            Calendar at = (Calendar) now.clone();
            at.add(Calendar.MINUTE, bestWait);
            next.addProperty("feedDate", String.valueOf(at.getTimeInMillis()));
            next.addProperty("feedAmount", best.get("feedScore").getAsString());
        }
        return next;
    }

    // ======================= files (XEP-0096 over XEP-0047) =======================

    private static final class Incoming {
        final String name;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Incoming(String name) {
            this.name = name;
        }
    }

    /** IQs to the feeder: disco, a file offer (taken over in-band bytestreams), the bytestream itself. */
    void onIq(XmppStanza iq) {
        XmppStanza payload = iq.payload();
        String ns = payload == null ? null : payload.xmlns();
        String type = iq.attr("type");
        if (XmppServer.NS_DISCO_INFO.equals(ns) && "get".equals(type)) {
            XmppStanza query = new XmppStanza("query").set("xmlns", XmppServer.NS_DISCO_INFO)
                    .add(new XmppStanza("identity").set("category", "client").set("type", "pc").set("name", "feeder"));
            for (String feature : new String[]{XmppServer.NS_DISCO_INFO, NS_SI, NS_FILE, NS_IBB}) {
                query.add(new XmppStanza("feature").set("var", feature));
            }
            server.deliver(XmppServer.result(iq).add(query));
        } else if (NS_SI.equals(ns) && "set".equals(type)) {
            XmppStanza file = payload.child("file", NS_FILE);
            if (file == null || !offers(payload, NS_IBB)) {
                server.deliver(XmppServer.error(iq, "bad-request", "cancel", "400"));
                return;
            }
            incoming.put(payload.attr("id"), new Incoming(new java.io.File(file.attr("name")).getName()));
            XmppStanza x = new XmppStanza("x").set("xmlns", "jabber:x:data").set("type", "submit")
                    .add(new XmppStanza("field").set("var", "stream-method").add(new XmppStanza("value").text(NS_IBB)));
            server.deliver(XmppServer.result(iq).add(new XmppStanza("si").set("xmlns", NS_SI)
                    .add(new XmppStanza("feature").set("xmlns", NS_FEATURE).add(x))));
        } else if (NS_IBB.equals(ns) && "set".equals(type)) {
            Incoming transfer = incoming.get(payload.attr("sid"));
            if (transfer == null) {
                server.deliver(XmppServer.error(iq, "item-not-found", "cancel", "404"));
                return;
            }
            if ("data".equals(payload.name)) {
                byte[] chunk = Base64.getMimeDecoder().decode(payload.text());
                transfer.bytes.write(chunk, 0, chunk.length);
            } else if ("close".equals(payload.name)) {
                incoming.remove(payload.attr("sid"));
                files.put(transfer.name, transfer.bytes.toByteArray());
            }
            server.deliver(XmppServer.result(iq));
        } else if ("get".equals(type) || "set".equals(type)) {
            server.deliver(XmppServer.error(iq, "service-unavailable", "cancel", "503"));
        }
    }

    private static boolean offers(XmppStanza si, String method) {
        XmppStanza feature = si.child("feature", NS_FEATURE);
        XmppStanza x = feature == null ? null : feature.child("x");
        if (x == null) {
            return false;
        }
        for (XmppStanza field : x.children) {
            if ("stream-method".equals(field.attr("var"))) {
                for (XmppStanza option : field.children) {
                    XmppStanza value = "option".equals(option.name) ? option.child("value") : option;
                    if (value != null && method.equals(value.text())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Offers a file to a user's session (full JID) and sends it over in-band bytestreams if the
     * user takes it. Blocks until done; true when every step was answered with a result.
     */
    public boolean sendFile(String toFullJid, String fileName, byte[] content) {
        String from = id + "@" + server.domain() + "/feeder";
        String sid = "s" + server.hex(6);
        XmppStanza x = new XmppStanza("x").set("xmlns", "jabber:x:data").set("type", "form")
                .add(new XmppStanza("field").set("var", "stream-method").set("type", "list-single")
                        .add(new XmppStanza("option").add(new XmppStanza("value").text(NS_IBB))));
        XmppStanza offer = new XmppStanza("iq").set("type", "set").set("from", from).set("to", toFullJid)
                .add(new XmppStanza("si").set("xmlns", NS_SI).set("id", sid).set("mime-type", "application/octet-stream")
                        .set("profile", NS_FILE)
                        .add(new XmppStanza("file").set("xmlns", NS_FILE).set("name", fileName).set("size", String.valueOf(content.length)))
                        .add(new XmppStanza("feature").set("xmlns", NS_FEATURE).add(x)));
        if (!isResult(server.request(offer))) {
            return false;
        }
        int blockSize = 4096;
        XmppStanza open = new XmppStanza("iq").set("type", "set").set("from", from).set("to", toFullJid)
                .add(new XmppStanza("open").set("xmlns", NS_IBB).set("block-size", String.valueOf(blockSize))
                        .set("sid", sid).set("stanza", "iq"));
        if (!isResult(server.request(open))) {
            return false;
        }
        int seq = 0;
        for (int offset = 0; offset < content.length; offset += blockSize) {
            int length = Math.min(blockSize, content.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(content, offset, chunk, 0, length);
            XmppStanza data = new XmppStanza("iq").set("type", "set").set("from", from).set("to", toFullJid)
                    .add(new XmppStanza("data").set("xmlns", NS_IBB).set("seq", String.valueOf(seq++)).set("sid", sid)
                            .text(Base64.getEncoder().encodeToString(chunk)));
            if (!isResult(server.request(data))) {
                return false;
            }
        }
        XmppStanza close = new XmppStanza("iq").set("type", "set").set("from", from).set("to", toFullJid)
                .add(new XmppStanza("close").set("xmlns", NS_IBB).set("sid", sid));
        return isResult(server.request(close));
    }

    private static boolean isResult(XmppStanza answer) {
        return answer != null && "result".equals(answer.attr("type"));
    }
}
