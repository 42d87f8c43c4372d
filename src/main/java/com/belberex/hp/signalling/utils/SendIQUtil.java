/*
 * Fetches signing credentials with an XMPP IQ query in the jabber:iq:security namespace. get
 * stores the caller's IqRequest, registers SecurityQueryProvider for that element and namespace,
 * sends a SecurityQuery of type GET on a new thread, and waits on a collector for the reply. The
 * reply's fields reach the caller only through the provider: parseIQ reads them and calls the
 * stored request while the packet is parsed. The collector only waits for the packet and then
 * prints it.
 */
package com.belberex.hp.signalling.utils;

import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.xmlpull.v1.XmlPullParser;

public class SendIQUtil {
    /**
     * Set by get before the thread starts and read by the provider, so the provider reports to the
     * request stored by its own outer instance.
     */
    private OpenFireManager.IqRequest request;

    public void get(OpenFireManager.IqRequest request) {
        this.request = request;
        new Thread() {

            @Override
            public void run() {
                try {

                    // Registration repeats on every call, so the provider of the latest get, and
                    // therefore its request, handles replies for this element and namespace.
                    ProviderManager.getInstance().addIQProvider("query", "jabber:iq:security", new SecurityQueryProvider());
                    Connection con = XmppConnecManager.getConnection();
                    Log.e(SendIQUtil.class.getSimpleName(), con.toString());

                    // This filter accepts the reply the provider parsed. The reply fields reach the
                    // request only through the provider.
                    final PacketCollector collector = con.createPacketCollector(
                            new PacketFilter() {

                                @Override
                                public boolean accept(Packet packet) {
                                    return packet instanceof SecurityQuery;
                                }
                            }
                    );

                    SecurityQuery query = new SecurityQuery();
                    query.setType(IQ.Type.GET);

                    // A null node leaves out the node attribute, so the child element sent is
                    // <query xmlns="jabber:iq:security"></query>.
                    query.setNode(null);

                    con.sendPacket(query);

                    // nextResult returns with the reply, or after 500 * 1000 ms = 500 s without one.
                    Packet packet = collector.nextResult(500 * 1000);
                    // Cancelling removes the collector from the connection whether or not a packet
                    // arrived.
                    collector.cancel();
                    // A timeout yields null; in that case nothing is reported to the request.
                    if (packet == null) {
                        System.out.println("final packet xml = null");
                    } else {
                        System.out.println("final packet xml = " + packet.toXML());
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }.start();
    }


    class SecurityQueryProvider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {

            SecurityQuery result = new SecurityQuery();
            String key = null;
            String secret = null;
            String masterAccount = null;
            String token = null;
            // Reads until the closing query tag; child tags other than the four names are passed
            // over, and any of the four that is absent stays null.
            for (; ; ) {
                int n = parser.next();
                if (n == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("secret".equals(parser.getName())) {
                        secret = parser.nextText();
                    } else if ("masterAccount".equals(parser.getName())) {
                        masterAccount = parser.nextText();
                    } else if ("token".equals(parser.getName())) {
                        token = parser.nextText();
                    }
                } else if (n == XmlPullParser.END_TAG) {
                    if ("query".equals(parser.getName())) {
                        break;
                    }
                }
            }
            // request is called once per parsed reply, on the thread that parses it.
            request.getReturn(key, secret, masterAccount, token);
            // The returned packet carries none of the parsed values; they went only to request.
            return result;
        }
    }

    class SecurityQuery extends IQ {

        public static final String NAMESPACE = "jabber:iq:security";
        public static final String ELEMENT = "query";
        /**
         * items stays empty unless addItem is called; getChildElementXML writes each item inside
         * the query element.
         */
        private final List<DiscoverItems.Item> items = new CopyOnWriteArrayList<DiscoverItems.Item>();
        private String node;

        public SecurityQuery() {
        }

        public void addItem(DiscoverItems.Item item) {

            synchronized (items) {
                items.add(item);
            }
        }

        public Iterator<DiscoverItems.Item> getItems() {
            synchronized (items) {
                return Collections.unmodifiableList(items).iterator();
            }
        }

        public String getNode() {
            return node;
        }

        public void setNode(String node) {

            this.node = node;
        }

        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // With node null and no items, the result is <query
            // xmlns="jabber:iq:security"></query>; with node "n" the opening tag becomes <query
            // xmlns="jabber:iq:security" node="n">.
            buf.append("<").append(ELEMENT).append(" xmlns=\"").append(
                    NAMESPACE).append("\"");
            if (getNode() != null) {
                buf.append(" node=\"").append(getNode()).append("\"");
            }
            // Close the begind tag
            buf.append(">");
            // Add the items
            synchronized (items) {
                for (DiscoverItems.Item item : items) {
                    buf.append(item.toXML());
                }
            }
            buf.append("</").append(ELEMENT).append(">");
            return buf.toString();
        }
    }


}
