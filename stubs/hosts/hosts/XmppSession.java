// Stand-in for the app's XMPP server (Openfire): one client connection, from the stream header through SASL PLAIN, resource binding and the session to the stanzas it routes.
package hosts;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The client's stream is read with one pull parser from start to end: the stream header opened
 * again after SASL success nests inside the first, so stanzas are the elements one level below the
 * newest header.
 */
public final class XmppSession implements Runnable {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";

    private final XmppServer server;
    private final Socket socket;
    private Writer writer;
    private volatile boolean closed = false;

    /** the authenticated user's local part as the client gave it; null before SASL success */
    volatile String username;
    /** user@domain/resource once bound */
    volatile String fullJid;
    /** the client has sent its initial available presence and has not gone unavailable */
    volatile boolean available = false;

    XmppSession(XmppServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public String fullJid() {
        return fullJid;
    }

    String bareJid() {
        return username == null ? null : XmppServer.bare(username + "@" + server.domain());
    }

    @Override
    public void run() {
        try {
            writer = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
            XmlPullParser parser = new MXParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new InputStreamReader(socket.getInputStream(), UTF_8));
            int stanzaDepth = -1;
            while (!closed) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    if ("stream:stream".equals(parser.getName())) {
                        stanzaDepth = parser.getDepth() + 1;
                        openStream();
                    } else if (parser.getDepth() == stanzaDepth) {
                        XmppStanza stanza = XmppStanza.read(parser);
                        server.log(this, stanza);
                        handle(stanza);
                    }
                } else if (event == XmlPullParser.END_TAG && "stream:stream".equals(parser.getName())) {
                    break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            if (!closed) {
                System.out.println("[xmpp stand-in] connection ended: " + e);
            }
        }
        close(null);
    }

    private void openStream() {
        send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns:stream=\"http://etherx.jabber.org/streams\""
                + " xmlns=\"jabber:client\" from=\"" + server.domain() + "\" id=\"" + UUID.randomUUID().toString().substring(0, 8)
                + "\" xml:lang=\"en\" version=\"1.0\">");
        if (username == null) {
            send("<stream:features><mechanisms xmlns=\"" + NS_SASL + "\"><mechanism>PLAIN</mechanism></mechanisms>"
                    + "<register xmlns=\"http://jabber.org/features/iq-register\"/></stream:features>");
        } else {
            send("<stream:features><bind xmlns=\"" + NS_BIND + "\"/><session xmlns=\"" + NS_SESSION + "\"/></stream:features>");
        }
    }

    private void handle(XmppStanza stanza) {
        if ("auth".equals(stanza.name) && NS_SASL.equals(stanza.xmlns())) {
            authenticate(stanza);
        } else if ("iq".equals(stanza.name)) {
            server.handleIq(this, stanza);
        } else if ("presence".equals(stanza.name)) {
            if (fullJid != null) {
                server.handlePresence(this, stanza);
            }
        } else if ("message".equals(stanza.name)) {
            if (fullJid != null) {
                server.handleMessage(this, stanza);
            }
        }
    }

    /**
     * SASL PLAIN: "authzid NUL authcid NUL password", base64. Any password is accepted (the app
     * RSA-encrypts it with a key whose private half nothing here holds); the user name must not be
     * empty.
     */
    private void authenticate(XmppStanza auth) {
        if (!"PLAIN".equals(auth.attr("mechanism"))) {
            send("<failure xmlns=\"" + NS_SASL + "\"><invalid-mechanism/></failure>");
            return;
        }
        String user = null;
        try {
            String decoded = new String(java.util.Base64.getDecoder().decode(auth.text().trim()), UTF_8);
            String[] parts = decoded.split("\u0000", -1);
            if (parts.length == 3) {
                user = parts[1].length() > 0 ? parts[1] : parts[0];
            }
        } catch (IllegalArgumentException e) {
            user = null;
        }
        if (user == null || user.length() == 0 || server.isRefused(user)) {
            send("<failure xmlns=\"" + NS_SASL + "\"><not-authorized/></failure>");
            return;
        }
        username = user;
        send("<success xmlns=\"" + NS_SASL + "\"/>");
    }

    /** Binds the resource; an older session of the same full JID is closed with a conflict. */
    void bind(XmppStanza iq) {
        String resource = iq.payload().childText("resource");
        if (resource == null || resource.trim().length() == 0) {
            resource = "res" + UUID.randomUUID().toString().substring(0, 6);
        }
        fullJid = username + "@" + server.domain() + "/" + resource;
        server.bound(this);
        XmppStanza reply = XmppServer.result(iq)
                .add(new XmppStanza("bind").set("xmlns", NS_BIND).add(new XmppStanza("jid").text(fullJid)));
        send(reply);
    }

    void send(XmppStanza stanza) {
        send(stanza.toXml());
    }

    synchronized void send(String xml) {
        if (closed) {
            return;
        }
        try {
            writer.write(xml);
            writer.flush();
        } catch (Exception e) {
            closed = true;
        }
    }

    /** Ends the stream (with a stream error when one is given) and drops the session. */
    void close(String streamError) {
        if (streamError != null) {
            send("<stream:error><" + streamError + " xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>");
        }
        send("</stream:stream>");
        abort();
    }

    /** Drops the connection without ending the stream, as a network failure would. */
    void abort() {
        synchronized (this) {
            if (closed && socket.isClosed()) {
                return;
            }
            closed = true;
        }
        try {
            socket.close();
        } catch (Exception e) {
            // already closed
        }
        server.ended(this);
    }

    boolean isClosed() {
        return closed;
    }
}
