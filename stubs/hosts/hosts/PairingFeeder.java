// Stands in for the feeder's pairing socket: the MINA server the feeder runs on its own access point.
package hosts;

import com.belberex.hp.util.O2obCommonValues;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.prefixedstring.PrefixedStringCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on 127.0.0.1 at O2obCommonValues.TCP_PORT, the port the app opens on the gateway of the
 * feeder's access point; each message is a length-prefixed UTF-8 string, as the app's client frames
 * them. The dialogue, as PairingConnectProductFragment and NetworkConnectFragment hold it:
 * <ul>
 * <li>"SOCKET_CLIENT_READY,&lt;page&gt;" is answered with one page of the Wi-Fi list a run hands
 * over: {"reply":SOCKET_SERVER_READY, "page", "isEnd" (1 on the last page), "data"}; the pages are
 * consecutive pieces of the list's JSON text, so the app's joined "data" is the list;</li>
 * <li>the AccessPointInfo JSON (the home network the feeder is to join) is kept and answered with
 * START_WIFI_SETTING;</li>
 * <li>a bare SOCKET_CLIENT_READY is answered with SOCKET_SERVER_READY;</li>
 * <li>TEST_INTERNET_START is answered with CONNECT_NETWORK_SUCCESS when network settings were received
 * (the feeder has a home network to be on), then CONNECT_NETWORK_END.</li>
 * </ul>
 * A feeder made with {@link #silent()} takes every message and answers none. Tests read what it got.
 * <p>
 * Joined to an {@link XmppServer} ({@link #joinsHomeNetworkAt}), the feeder does what it does once it
 * has the settings: it goes on the home network and on line at the XMPP server, and when the user the
 * settings name (mDeviceId) has added it as a friend, it reports to that user whether it is on the
 * network: the add-device answer 66 with STATUS 0, or 1 when the network is not one it can see.
 */
public class PairingFeeder {

    private final String wifiList;
    private final int pageSize;
    private final boolean answers;
    private final List<String> received = new ArrayList<String>();
    private volatile String accessPointInfo;
    private NioSocketAcceptor acceptor;
    private XmppServer xmpp;
    private String deviceId;
    private volatile boolean running;

    /** A feeder that serves wifiList (the JSON array text) in pages of pageSize characters. */
    public PairingFeeder(String wifiList, int pageSize) {
        this(wifiList, pageSize, true);
    }

    private PairingFeeder(String wifiList, int pageSize, boolean answers) {
        this.wifiList = wifiList;
        this.pageSize = pageSize;
        this.answers = answers;
    }

    /** A feeder that accepts the connection and never answers. */
    public static PairingFeeder silent() {
        return new PairingFeeder("[]", 1, false);
    }

    /** Once given network settings, the feeder goes on line at the XMPP server as deviceId. */
    public PairingFeeder joinsHomeNetworkAt(XmppServer xmpp, String deviceId) {
        this.xmpp = xmpp;
        this.deviceId = deviceId;
        return this;
    }

    /**
     * Binds the fixed port; while another run on this machine holds it, waits for it (up to 60 s).
     */
    public PairingFeeder start() throws IOException {
        running = true;
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            acceptor = new NioSocketAcceptor();
            acceptor.setReuseAddress(true);
            acceptor.getFilterChain().addLast("codec",
                    new ProtocolCodecFilter(new PrefixedStringCodecFactory(Charset.forName("UTF-8"))));
            acceptor.setHandler(new IoHandlerAdapter() {
                @Override
                public void messageReceived(IoSession session, Object message) {
                    answer(session, message.toString());
                }
            });
            try {
                acceptor.bind(new InetSocketAddress("127.0.0.1", O2obCommonValues.TCP_PORT));
                return this;
            } catch (IOException e) {
                acceptor.dispose(true);
                acceptor = null;
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    public void stop() {
        running = false;
        if (acceptor != null) {
            acceptor.unbind();
            acceptor.dispose(true);
            acceptor = null;
        }
    }

    /** Every message the app sent, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    /** The last AccessPointInfo JSON the app sent, or null. */
    public String accessPointInfo() {
        return accessPointInfo;
    }

    private void answer(IoSession session, String message) {
        synchronized (received) {
            received.add(message);
        }
        String ready = O2obCommonValues.SOCKET_CLIENT_READY;
        boolean settings = message.startsWith("{");
        if (settings) {
            accessPointInfo = message;
        }
        if (!answers) {
            return;
        }
        if (settings && xmpp != null) {
            joinHomeNetwork(message);
        }
        if (message.startsWith(ready + ",")) {
            session.write(page(Integer.parseInt(message.substring(ready.length() + 1).trim())));
        } else if (settings) {
            session.write(O2obCommonValues.START_WIFI_SETTING);
        } else if (message.equals(ready)) {
            session.write(O2obCommonValues.SOCKET_SERVER_READY);
        } else if (message.equals(O2obCommonValues.TEST_INTERNET_START)) {
            if (accessPointInfo != null) {
                session.write(O2obCommonValues.CONNECT_NETWORK_SUCCESS);
            }
            session.write(O2obCommonValues.CONNECT_NETWORK_END);
        }
    }

    private void joinHomeNetwork(String settings) {
        final String user;
        final int status;
        try {
            JSONObject info = new JSONObject(settings);
            user = info.getString("mDeviceId");
            status = sees(info.optString("mSSID")) ? 0 : 1;
        } catch (JSONException e) {
            return;
        }
        Thread feeder = new Thread(new Runnable() {
            @Override
            public void run() {
                xmpp.addFeeder(deviceId);
                String friend = (deviceId + "@" + xmpp.domain()).toLowerCase();
                long end = System.currentTimeMillis() + 120000;
                while (running && System.currentTimeMillis() < end) {
                    if (xmpp.roster(user).containsKey(friend)) {
                        XmppStanza message = new XmppStanza("message").set("type", "chat")
                                .set("from", deviceId + "@" + xmpp.domain() + "/feeder").set("to", user + "@" + xmpp.domain());
                        message.add(new XmppStanza("body").text(addDeviceAnswer(status)));
                        xmpp.deliver(message);
                        return;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "pairing-feeder-home-network");
        feeder.setDaemon(true);
        feeder.start();
    }

    /** Whether the network is one of the feeder's Wi-Fi list. */
    private boolean sees(String ssid) {
        try {
            JSONArray list = new JSONArray(wifiList);
            for (int i = 0; i < list.length(); i++) {
                JSONObject network = list.optJSONObject(i);
                if (network != null && ssid.equals(network.optString("SSID"))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // no list
        }
        return false;
    }

    private String addDeviceAnswer(int status) {
        try {
            return new JSONObject().put("COMMAND_TYPE", 66).put("PUID", deviceId)
                    .put("CONTENT", new JSONObject().put("STATUS", status).toString()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String page(int index) {
        int from = Math.min(index * pageSize, wifiList.length());
        int to = Math.min(from + pageSize, wifiList.length());
        try {
            return new JSONObject()
                    .put("reply", O2obCommonValues.SOCKET_SERVER_READY)
                    .put("page", index)
                    .put("isEnd", to >= wifiList.length() ? 1 : 0)
                    .put("data", wifiList.substring(from, to))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
