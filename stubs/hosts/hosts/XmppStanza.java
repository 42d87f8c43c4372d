// Stand-in for the app's XMPP server (Openfire): one XML element of a client stream, as the stand-in reads, routes and writes it.
package hosts;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element read without namespace processing: "xmlns" stays an ordinary attribute, so a stanza
 * routed to another client is written back exactly as it came (only "from"/"to" are stamped).
 */
public final class XmppStanza {

    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<String, String>();
    public final List<XmppStanza> children = new ArrayList<XmppStanza>();
    private final StringBuilder text = new StringBuilder();

    public XmppStanza(String name) {
        this.name = name;
    }

    /** Reads the element whose start tag the parser is on, up to and including its end tag. */
    static XmppStanza read(XmlPullParser parser) throws Exception {
        XmppStanza element = new XmppStanza(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.children.add(read(parser));
            } else if (event == XmlPullParser.TEXT) {
                element.text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                return element;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IllegalStateException("stream ended inside <" + element.name + ">");
            }
        }
    }

    public String attr(String key) {
        return attrs.get(key);
    }

    public XmppStanza set(String key, String value) {
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
        return this;
    }

    public XmppStanza add(XmppStanza child) {
        children.add(child);
        return this;
    }

    public XmppStanza text(String value) {
        text.setLength(0);
        text.append(value);
        return this;
    }

    public String text() {
        return text.toString();
    }

    /** The first child with this name (and, if given, this xmlns), or null. */
    public XmppStanza child(String childName, String xmlns) {
        for (XmppStanza child : children) {
            if (child.name.equals(childName) && (xmlns == null || xmlns.equals(child.attr("xmlns")))) {
                return child;
            }
        }
        return null;
    }

    public XmppStanza child(String childName) {
        return child(childName, null);
    }

    /** The text of the first child with this name, or null. */
    public String childText(String childName) {
        XmppStanza child = child(childName);
        return child == null ? null : child.text();
    }

    /** The first child element, whatever its name (an IQ's payload), or null. */
    public XmppStanza payload() {
        return children.isEmpty() ? null : children.get(0);
    }

    public String xmlns() {
        return attr("xmlns");
    }

    public String toXml() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    private void write(StringBuilder out) {
        out.append('<').append(name);
        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            out.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
        }
        if (children.isEmpty() && text.length() == 0) {
            out.append("/>");
            return;
        }
        out.append('>').append(escape(text.toString()));
        for (XmppStanza child : children) {
            child.write(out);
        }
        out.append("</").append(name).append('>');
    }

    @Override
    public String toString() {
        return toXml();
    }

    static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
