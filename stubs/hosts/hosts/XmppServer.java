// Stand-in for the app's XMPP server (Openfire with the "ams" plugin) and the feeders behind it: login, roster, presence, chat routing, the jabber:iq:security IQ, in-band registration.
package hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A plain XMPP server on 127.0.0.1 that Smack 3.2.1 logs in to: SASL PLAIN (any password, the app
 * RSA-encrypts it), resource binding, session, roster get/set/push with groups, presence broadcast
 * to roster contacts with the user's own presence echoed to the user, chat routing (offline
 * messages kept until the user is available again), jabber:iq:security (a key and a secret issued
 * per session), jabber:iq:register (create, conflict, remove), disco and ping answers, and an error
 * for any other IQ.
 *
 * Feeders: each device of the run's data file ("devices" sections of stubs/data/sample.json) is a
 * {@link Feeder} logged in as deviceUser@domain/feeder, present, in its owner's roster (group
 * "Friends"), and answering device commands. Tests add feeders, take them off line and read what
 * the server and each feeder received.
 *
 * Domain: the system property hp.xmpp.domain (xmpp.example), as core.ApiConfig reads it.
 */
public final class XmppServer {

    static final String NS_ROSTER = "jabber:iq:roster";
    static final String NS_SECURITY = "jabber:iq:security";
    static final String NS_REGISTER = "jabber:iq:register";
    static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private final String domain;
    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean running = true;

    private final List<XmppSession> sessions = new CopyOnWriteArrayList<XmppSession>();
    /** bare user JID -> roster items by bare contact JID */
    private final Map<String, Map<String, RosterItem>> rosters = new ConcurrentHashMap<String, Map<String, RosterItem>>();
    /** feeder local part (lower case) -> feeder */
    private final Map<String, Feeder> feeders = new ConcurrentHashMap<String, Feeder>();
    /** bare user JID -> device ids the data file gives that user (owned or shared with the user) */
    private final Map<String, List<String>> ownedDevices = new ConcurrentHashMap<String, List<String>>();
    /** devices the data file gives no owner: in every user's first roster */
    private final List<String> unownedDevices = new CopyOnWriteArrayList<String>();
    /** known accounts (lower case local part) -> password given at registration ("" for the data file's) */
    private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    private final Set<String> refused = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** bare user JID -> {key, secret, masterAccount, token} last issued */
    private final Map<String, String[]> security = new ConcurrentHashMap<String, String[]>();
    private final Map<String, List<XmppStanza>> offline = new ConcurrentHashMap<String, List<XmppStanza>>();
    private final Map<String, CompletableFuture<XmppStanza>> pending = new ConcurrentHashMap<String, CompletableFuture<XmppStanza>>();
    private final List<XmppStanza> received = new CopyOnWriteArrayList<XmppStanza>();
    /**
     * The running servers by their data file (canonical path): the HTTP stand-in started with the
     * same file asks its one which feeders belong to whom, as the real services share one store.
     */
    static final Map<String, XmppServer> BY_DATA_FILE = new ConcurrentHashMap<String, XmppServer>();
    private String dataFile;

    private XmppServer(int port, String domain) throws Exception {
        this.domain = domain;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts on a free port with the devices of the data file (may be null or missing). */
    public static XmppServer start(File dataFile) throws Exception {
        return start(0, dataFile);
    }

    public static XmppServer start(int port, File dataFile) throws Exception {
        XmppServer server = new XmppServer(port, System.getProperty("hp.xmpp.domain", "xmpp.example"));
        if (dataFile != null && dataFile.isFile()) {
            server.load(dataFile);
            server.dataFile = dataFile.getCanonicalPath();
            BY_DATA_FILE.put(server.dataFile, server);
        }
        Thread acceptor = new Thread(server::acceptLoop, "xmpp-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String domain() {
        return domain;
    }

    public void stop() {
        running = false;
        if (dataFile != null) {
            BY_DATA_FILE.remove(dataFile, this);
        }
        try {
            serverSocket.close();
        } catch (Exception e) {
            // closed
        }
        for (XmppSession session : sessions) {
            session.close("system-shutdown");
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                XmppSession session = new XmppSession(this, socket);
                sessions.add(session);
                Thread reader = new Thread(session, "xmpp-stand-in-session");
                reader.setDaemon(true);
                reader.start();
            } catch (Exception e) {
                if (running) {
                    System.out.println("[xmpp stand-in] accept failed: " + e);
                }
            }
        }
    }

    // ======================= the run's data =======================

    /**
     * Reads every "devices" section of the data file: an array of device objects, or an object of
     * such arrays by user name. A device's JID local part is its "deviceUser" (else "deviceId", else
     * "id"), lower-cased as the app stores it; its owner is its "owner", else the "username" of the
     * object holding the section, or the key it is listed under; users in its "sharedWith" see it
     * too. Objects with a "username" are known accounts.
     */
    private void load(File dataFile) throws Exception {
        Reader reader = new InputStreamReader(new java.io.FileInputStream(dataFile), Charset.forName("UTF-8"));
        try {
            walk(JsonParser.parseReader(reader), null);
        } finally {
            reader.close();
        }
    }

    private void walk(JsonElement element, String owner) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                walk(item, owner);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        String user = string(object, "username", string(object, "userName", null));
        if (user != null) {
            accounts.put(user.toLowerCase(Locale.US), "");
            owner = user;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if ("devices".equals(entry.getKey())) {
                JsonElement devices = entry.getValue();
                if (devices.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> byUser : devices.getAsJsonObject().entrySet()) {
                        addDevices(byUser.getValue(), byUser.getKey());
                    }
                } else {
                    addDevices(devices, owner);
                }
            } else if (entry.getValue().isJsonObject() || entry.getValue().isJsonArray()) {
                walk(entry.getValue(), owner);
            }
        }
    }

    private void addDevices(JsonElement devices, String owner) {
        if (!devices.isJsonArray()) {
            return;
        }
        for (JsonElement item : devices.getAsJsonArray()) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonObject device = item.getAsJsonObject();
            String id = string(device, "deviceUser", string(device, "deviceId", string(device, "id", null)));
            if (id == null) {
                continue;
            }
            String deviceOwner = string(device, "owner", owner);
            Feeder feeder = deviceOwner == null ? addFeeder(id) : addFeeder(id, deviceOwner);
            feeder.load(device);
            if (deviceOwner == null) {
                unownedDevices.add(feeder.id);
            }
            JsonArray sharedWith = array(device, "sharedWith");
            if (sharedWith != null) {
                for (JsonElement user : sharedWith) {
                    sees(bare(user.getAsString() + "@" + domain), feeder.id);
                }
            }
        }
    }

    static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? fallback : value.getAsString();
    }

    // ======================= what tests use =======================

    /** Brings a feeder on line (a new one, e.g. a paired device, or one of the data file's). */
    public Feeder addFeeder(String deviceId) {
        String id = deviceId.toLowerCase(Locale.US);
        Feeder feeder = feeders.get(id);
        if (feeder == null) {
            feeder = new Feeder(this, id);
            feeders.put(id, feeder);
        }
        return feeder;
    }

    /** Brings a feeder on line that belongs to the user: in the user's roster ("Friends", both ways). */
    public Feeder addFeeder(String deviceId, String user) {
        Feeder feeder = addFeeder(deviceId);
        feeder.owner = bare(user + "@" + domain);
        sees(feeder.owner, feeder.id);
        return feeder;
    }

    /** Puts the feeder in the user's roster ("Friends", both ways), now or when the roster is first read. */
    private void sees(String user, String feederId) {
        List<String> owned = ownedDevices.get(user);
        if (owned == null) {
            owned = new CopyOnWriteArrayList<String>();
            ownedDevices.put(user, owned);
        }
        owned.add(feederId);
        if (rosters.containsKey(user)) {
            RosterItem item = item(user, feederId + "@" + domain);
            item.subscription = "both";
            item.groups.clear();
            item.groups.add("Friends");
            push(user, item);
            feederPresence(feeders.get(feederId));
        }
    }

    public Feeder feeder(String deviceId) {
        return feeders.get(deviceId.toLowerCase(Locale.US));
    }

    /** The stanzas clients sent, in order. */
    public List<XmppStanza> received() {
        return new ArrayList<XmppStanza>(received);
    }

    /** The last stanza named name (iq, message, presence) whose payload has this xmlns (any if null). */
    public XmppStanza lastReceived(String name, String xmlns) {
        for (int i = received.size() - 1; i >= 0; i--) {
            XmppStanza stanza = received.get(i);
            if (stanza.name.equals(name)) {
                XmppStanza payload = stanza.payload();
                if (xmlns == null || (payload != null && xmlns.equals(payload.xmlns()))) {
                    return stanza;
                }
            }
        }
        return null;
    }

    /** The user's roster: bare contact JID -> "subscription groups..." (e.g. "both Friends"). */
    public Map<String, String> roster(String user) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (RosterItem item : rosterOf(bare(user + "@" + domain)).values()) {
            StringBuilder value = new StringBuilder(item.subscription);
            for (String group : item.groups) {
                value.append(' ').append(group);
            }
            out.put(item.jid, value.toString());
        }
        return out;
    }

    /** {key, secret, masterAccount, token} last issued to the user, or null. */
    public String[] security(String user) {
        return security.get(bare(user + "@" + domain));
    }

    public boolean isOnline(String user) {
        return !available(bare(user + "@" + domain)).isEmpty();
    }

    /** Known accounts: the data file's users and those registered in band. */
    public boolean hasAccount(String user) {
        return accounts.containsKey(user.toLowerCase(Locale.US));
    }

    /** Refuses (or, with false, accepts again) the user's logins, as a server would a wrong password. */
    public void refuse(String user, boolean refuse) {
        if (refuse) {
            refused.add(user.toLowerCase(Locale.US));
        } else {
            refused.remove(user.toLowerCase(Locale.US));
        }
    }

    /** Drops every connection of the user without a closing stream, as a network failure would. */
    public void dropConnections(String user) {
        for (XmppSession session : sessions) {
            if (bare(user + "@" + domain).equals(session.bareJid())) {
                session.abort();
            }
        }
    }

    boolean isRefused(String user) {
        return refused.contains(user.toLowerCase(Locale.US));
    }

    // ======================= sessions =======================

    void log(XmppSession session, XmppStanza stanza) {
        if ("auth".equals(stanza.name)) {
            return;
        }
        received.add(stanza);
    }

    void bound(XmppSession session) {
        for (XmppSession other : sessions) {
            if (other != session && session.fullJid.equalsIgnoreCase(other.fullJid)) {
                other.close("conflict");
            }
        }
    }

    void ended(XmppSession session) {
        if (sessions.remove(session) && session.available) {
            session.available = false;
            XmppStanza gone = new XmppStanza("presence").set("type", "unavailable").set("from", session.fullJid);
            broadcast(session, gone);
        }
    }

    private List<XmppSession> available(String bareJid) {
        List<XmppSession> out = new ArrayList<XmppSession>();
        for (XmppSession session : sessions) {
            if (session.available && bareJid.equals(session.bareJid())) {
                out.add(session);
            }
        }
        return out;
    }

    private XmppSession byFullJid(String fullJid) {
        for (XmppSession session : sessions) {
            if (session.fullJid != null && session.fullJid.equalsIgnoreCase(fullJid)) {
                return session;
            }
        }
        return null;
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase(Locale.US);
    }

    static String local(String jid) {
        String bare = bare(jid);
        int at = bare.lastIndexOf('@');
        return at < 0 ? null : bare.substring(0, at);
    }

    /** The feeder a JID names, or null. */
    Feeder feederFor(String jid) {
        if (jid == null || !bare(jid).endsWith("@" + domain)) {
            return null;
        }
        return feeders.get(local(jid));
    }

    // ======================= routing =======================

    /**
     * Delivers a stanza by its "to": to one session for a full JID, to each available session of a
     * user for a bare one (a chat message to a user with none is kept until the user is back).
     */
    void deliver(XmppStanza stanza) {
        String to = stanza.attr("to");
        if (to == null) {
            return;
        }
        if (to.indexOf('/') > 0) {
            XmppSession session = byFullJid(to);
            if (session != null) {
                session.send(stanza);
                return;
            }
        }
        List<XmppSession> targets = available(bare(to));
        if (targets.isEmpty() && "message".equals(stanza.name)) {
            List<XmppStanza> queue = offline.get(bare(to));
            if (queue == null) {
                queue = new CopyOnWriteArrayList<XmppStanza>();
                offline.put(bare(to), queue);
            }
            queue.add(stanza);
        }
        for (XmppSession session : targets) {
            session.send(stanza);
        }
    }

    void handleMessage(XmppSession session, XmppStanza message) {
        message.set("from", session.fullJid);
        String to = message.attr("to");
        if (to == null) {
            return;
        }
        Feeder feeder = feederFor(to);
        if (feeder != null) {
            if (feeder.online) {
                feeder.onMessage(message);
            }
            return;
        }
        deliver(message);
    }

    void handlePresence(XmppSession session, XmppStanza presence) {
        presence.set("from", session.fullJid);
        String type = presence.attr("type");
        String to = presence.attr("to");
        String user = session.bareJid();
        if (to == null) {
            if (type == null) {
                boolean initial = !session.available;
                session.available = true;
                broadcast(session, presence);
                if (initial) {
                    probe(session);
                    List<XmppStanza> queue = offline.remove(user);
                    if (queue != null) {
                        for (XmppStanza message : queue) {
                            session.send(message);
                        }
                    }
                }
            } else if ("unavailable".equals(type)) {
                session.available = false;
                broadcast(session, presence);
            }
            return;
        }
        String contact = bare(to);
        Feeder feeder = feederFor(contact);
        if ("subscribe".equals(type)) {
            RosterItem item = item(user, contact);
            if (feeder != null) {
                // a feeder approves its user at once and follows back
                item.subscription = "both";
                item.ask = null;
                push(user, item);
                session.send(new XmppStanza("presence").set("type", "subscribed").set("from", contact).set("to", user));
                if (feeder.online) {
                    session.send(feeder.presence(session.fullJid));
                }
            } else {
                item.ask = "subscribe";
                push(user, item);
                presence.set("to", contact);
                presence.set("from", user);
                deliver(presence);
            }
        } else if ("subscribed".equals(type) && feeder == null) {
            // the user lets the contact see its presence
            RosterItem mine = item(user, contact);
            mine.subscription = "to".equals(mine.subscription) || "both".equals(mine.subscription) ? "both" : "from";
            push(user, mine);
            RosterItem theirs = item(contact, user);
            theirs.subscription = "from".equals(theirs.subscription) || "both".equals(theirs.subscription) ? "both" : "to";
            theirs.ask = null;
            push(contact, theirs);
            presence.set("to", contact);
            presence.set("from", user);
            deliver(presence);
            if (session.available) {
                deliver(new XmppStanza("presence").set("from", session.fullJid).set("to", contact));
            }
        } else if ("unsubscribe".equals(type) || "unsubscribed".equals(type)) {
            Map<String, RosterItem> roster = rosterOf(user);
            RosterItem item = roster.get(contact);
            if (item != null) {
                boolean dropTo = "unsubscribe".equals(type);
                item.subscription = lessen(item.subscription, dropTo ? "to" : "from");
                push(user, item);
            }
            if (feeder == null) {
                presence.set("to", contact);
                presence.set("from", user);
                deliver(presence);
            }
        } else if (feeder == null) {
            // directed presence
            deliver(presence);
        }
    }

    private static String lessen(String subscription, String drop) {
        if ("both".equals(subscription)) {
            return "to".equals(drop) ? "from" : "to";
        }
        return drop.equals(subscription) ? "none" : subscription;
    }

    /** Sends the session's presence to the user's other available sessions, itself and each contact allowed to see it. */
    private void broadcast(XmppSession session, XmppStanza presence) {
        String user = session.bareJid();
        for (XmppSession own : sessions) {
            if (user.equals(own.bareJid()) && (own.available || own == session)) {
                own.send(copyTo(presence, own.fullJid));
            }
        }
        for (RosterItem item : rosterOf(user).values()) {
            if (("from".equals(item.subscription) || "both".equals(item.subscription)) && feederFor(item.jid) == null) {
                for (XmppSession contact : available(item.jid)) {
                    contact.send(copyTo(presence, contact.fullJid));
                }
            }
        }
    }

    /** On the initial presence: the presence of each contact the user may see. */
    private void probe(XmppSession session) {
        for (RosterItem item : rosterOf(session.bareJid()).values()) {
            if (!"to".equals(item.subscription) && !"both".equals(item.subscription)) {
                continue;
            }
            Feeder feeder = feederFor(item.jid);
            if (feeder != null) {
                if (feeder.online) {
                    session.send(feeder.presence(session.fullJid));
                }
            } else {
                for (XmppSession contact : available(item.jid)) {
                    session.send(new XmppStanza("presence").set("from", contact.fullJid).set("to", session.fullJid));
                }
            }
        }
    }

    /** A feeder came on line or went off: each user who sees it is told. */
    void feederPresence(Feeder feeder) {
        String jid = feeder.id + "@" + domain;
        for (Map.Entry<String, Map<String, RosterItem>> roster : rosters.entrySet()) {
            RosterItem item = roster.getValue().get(jid);
            if (item != null && ("to".equals(item.subscription) || "both".equals(item.subscription))) {
                for (XmppSession session : available(roster.getKey())) {
                    session.send(feeder.presence(session.fullJid));
                }
            }
        }
    }

    private static XmppStanza copyTo(XmppStanza stanza, String to) {
        XmppStanza copy = new XmppStanza(stanza.name);
        copy.attrs.putAll(stanza.attrs);
        copy.children.addAll(stanza.children);
        copy.text(stanza.text());
        return copy.set("to", to);
    }

    // ======================= roster =======================

    static final class RosterItem {
        final String jid;
        String name;
        String subscription = "none";
        String ask;
        final List<String> groups = new ArrayList<String>();

        RosterItem(String jid) {
            this.jid = jid;
        }

        XmppStanza toXml() {
            XmppStanza item = new XmppStanza("item").set("jid", jid).set("name", name)
                    .set("subscription", subscription).set("ask", ask);
            for (String group : groups) {
                item.add(new XmppStanza("group").text(group));
            }
            return item;
        }
    }

    /** The user's roster; on first use, the devices the data file gives the user (or no one), in "Friends". */
    Map<String, RosterItem> rosterOf(String user) {
        Map<String, RosterItem> roster = rosters.get(user);
        if (roster == null) {
            roster = Collections.synchronizedMap(new LinkedHashMap<String, RosterItem>());
            List<String> devices = new ArrayList<String>(unownedDevices);
            List<String> owned = ownedDevices.get(user);
            if (owned != null) {
                devices.addAll(owned);
            }
            for (String id : devices) {
                Feeder feeder = feeders.get(id);
                RosterItem item = new RosterItem(id + "@" + domain);
                item.name = feeder == null ? null : feeder.name;
                item.subscription = "both";
                item.groups.add("Friends");
                roster.put(item.jid, item);
            }
            rosters.put(user, roster);
        }
        return roster;
    }

    private RosterItem item(String user, String contact) {
        Map<String, RosterItem> roster = rosterOf(user);
        RosterItem item = roster.get(contact);
        if (item == null) {
            item = new RosterItem(contact);
            roster.put(contact, item);
        }
        return item;
    }

    /** Roster push to each of the user's bound sessions. */
    private void push(String user, RosterItem item) {
        for (XmppSession session : sessions) {
            if (user.equals(session.bareJid()) && session.fullJid != null) {
                XmppStanza iq = new XmppStanza("iq").set("type", "set").set("id", "push" + nextId()).set("to", session.fullJid)
                        .add(new XmppStanza("query").set("xmlns", NS_ROSTER).add(item.toXml()));
                session.send(iq);
            }
        }
    }

    private void roster(XmppSession session, XmppStanza iq) {
        String user = session.bareJid();
        if ("get".equals(iq.attr("type"))) {
            XmppStanza query = new XmppStanza("query").set("xmlns", NS_ROSTER);
            synchronized (rosterOf(user)) {
                for (RosterItem item : rosterOf(user).values()) {
                    query.add(item.toXml());
                }
            }
            session.send(result(iq).add(query));
            return;
        }
        XmppStanza change = iq.payload().child("item");
        if (change == null || change.attr("jid") == null) {
            session.send(error(iq, "bad-request", "modify", "400"));
            return;
        }
        String contact = bare(change.attr("jid"));
        Map<String, RosterItem> roster = rosterOf(user);
        if ("remove".equals(change.attr("subscription"))) {
            RosterItem removed = roster.remove(contact);
            if (removed == null) {
                session.send(error(iq, "item-not-found", "cancel", "404"));
                return;
            }
            removed.subscription = "remove";
            removed.ask = null;
            push(user, removed);
            Feeder feeder = feederFor(contact);
            if (feeder != null && user.equals(feeder.owner)) {
                feeder.owner = null;
            }
        } else {
            RosterItem item = item(user, contact);
            item.name = change.attr("name");
            item.groups.clear();
            for (XmppStanza group : change.children) {
                if ("group".equals(group.name)) {
                    item.groups.add(group.text());
                }
            }
            push(user, item);
        }
        session.send(result(iq));
    }

    // ======================= IQ =======================

    void handleIq(XmppSession session, XmppStanza iq) {
        String type = iq.attr("type");
        String id = iq.attr("id");
        if (session.fullJid != null) {
            iq.set("from", session.fullJid);
        }
        if ("result".equals(type) || "error".equals(type)) {
            CompletableFuture<XmppStanza> waiting = id == null ? null : pending.remove(id);
            if (waiting != null) {
                waiting.complete(iq);
            } else if (iq.attr("to") != null && feederFor(iq.attr("to")) == null) {
                deliver(iq);
            }
            return;
        }
        XmppStanza payload = iq.payload();
        String ns = payload == null ? null : payload.xmlns();
        if (session.username == null) {
            if (NS_REGISTER.equals(ns)) {
                register(session, iq);
            } else {
                session.send(error(iq, "not-authorized", "auth", "401"));
            }
            return;
        }
        if (session.fullJid == null) {
            if (XmppSession.NS_BIND.equals(ns) && "set".equals(type)) {
                session.bind(iq);
            } else {
                session.send(error(iq, "not-authorized", "auth", "401"));
            }
            return;
        }
        String to = iq.attr("to");
        if (to != null && !to.equalsIgnoreCase(domain) && !bare(to).equals(session.bareJid())) {
            Feeder feeder = feederFor(to);
            if (feeder != null) {
                if (feeder.online) {
                    feeder.onIq(iq);
                } else {
                    session.send(error(iq, "recipient-unavailable", "wait", "404"));
                }
            } else if (to.indexOf('/') > 0 && byFullJid(to) != null) {
                deliver(iq);
            } else {
                session.send(error(iq, "service-unavailable", "cancel", "503"));
            }
            return;
        }
        if (XmppSession.NS_SESSION.equals(ns)) {
            session.send(result(iq));
        } else if (NS_ROSTER.equals(ns)) {
            roster(session, iq);
        } else if (NS_SECURITY.equals(ns) && "get".equals(type)) {
            security(session, iq);
        } else if (NS_REGISTER.equals(ns)) {
            register(session, iq);
        } else if (NS_DISCO_INFO.equals(ns) && "get".equals(type)) {
            XmppStanza query = new XmppStanza("query").set("xmlns", NS_DISCO_INFO)
                    .add(new XmppStanza("identity").set("category", "server").set("type", "im").set("name", "xmpp stand-in"));
            for (String feature : new String[]{NS_DISCO_INFO, NS_DISCO_ITEMS, NS_ROSTER, NS_REGISTER, NS_SECURITY, "urn:xmpp:ping"}) {
                query.add(new XmppStanza("feature").set("var", feature));
            }
            session.send(result(iq).add(query));
        } else if (NS_DISCO_ITEMS.equals(ns) && "get".equals(type)) {
            session.send(result(iq).add(new XmppStanza("query").set("xmlns", NS_DISCO_ITEMS)));
        } else if ("urn:xmpp:ping".equals(ns)) {
            session.send(result(iq));
        } else {
            session.send(error(iq, "service-unavailable", "cancel", "503"));
        }
    }

    /** The signing key and secret of the HTTP API for this session, with the account and a token. */
    private void security(XmppSession session, XmppStanza iq) {
        String[] issued = {hex(8), hex(16), session.username, hex(12)};
        security.put(session.bareJid(), issued);
        XmppStanza query = new XmppStanza("query").set("xmlns", NS_SECURITY)
                .add(new XmppStanza("key").text(issued[0]))
                .add(new XmppStanza("secret").text(issued[1]))
                .add(new XmppStanza("masterAccount").text(issued[2]))
                .add(new XmppStanza("token").text(issued[3]));
        session.send(result(iq).add(query));
    }

    /** In-band registration: the form, a new account (conflict if it exists), or removal of the logged-in account. */
    private void register(XmppSession session, XmppStanza iq) {
        XmppStanza query = iq.payload();
        if ("get".equals(iq.attr("type"))) {
            session.send(result(iq).add(new XmppStanza("query").set("xmlns", NS_REGISTER)
                    .add(new XmppStanza("instructions").text("Choose a user name and password."))
                    .add(new XmppStanza("username")).add(new XmppStanza("password"))));
            return;
        }
        if (query.child("remove") != null) {
            if (session.username == null) {
                session.send(error(iq, "not-authorized", "auth", "401"));
                return;
            }
            accounts.remove(session.username.toLowerCase(Locale.US));
            rosters.remove(session.bareJid());
            session.send(result(iq));
            session.close("not-authorized");
            return;
        }
        String user = query.childText("username");
        String password = query.childText("password");
        if (user == null || user.trim().length() == 0 || password == null) {
            session.send(error(iq, "not-acceptable", "modify", "406"));
        } else if (accounts.containsKey(user.toLowerCase(Locale.US))) {
            session.send(error(iq, "conflict", "cancel", "409"));
        } else {
            accounts.put(user.toLowerCase(Locale.US), password);
            session.send(result(iq));
        }
    }

    // ======================= IQs the server side sends =======================

    /** Sends an IQ to a client and waits (up to 10 s) for its result or error; null on time-out. */
    XmppStanza request(XmppStanza iq) {
        String id = "srv" + nextId();
        iq.set("id", id);
        CompletableFuture<XmppStanza> answer = new CompletableFuture<XmppStanza>();
        pending.put(id, answer);
        deliver(iq);
        try {
            return answer.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            pending.remove(id);
            return null;
        }
    }

    static XmppStanza result(XmppStanza iq) {
        return new XmppStanza("iq").set("type", "result").set("id", iq.attr("id"))
                .set("from", iq.attr("to")).set("to", iq.attr("from"));
    }

    static XmppStanza error(XmppStanza iq, String condition, String type, String code) {
        XmppStanza error = new XmppStanza("iq").set("type", "error").set("id", iq.attr("id"))
                .set("from", iq.attr("to")).set("to", iq.attr("from"));
        for (XmppStanza child : iq.children) {
            error.add(child);
        }
        return error.add(new XmppStanza("error").set("code", code).set("type", type)
                .add(new XmppStanza(condition).set("xmlns", NS_STANZAS)));
    }

    private long idCounter = 0;

    synchronized long nextId() {
        return ++idCounter;
    }

    String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }
}
