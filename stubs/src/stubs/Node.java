/*
 * Stand-in for a Wireless Village (OMA IMPS) CSP 1.2 server, used to run and test the client; not a real server.
 * Node: a small element tree, read from and written to WBXML with kXML2's WbxmlParser/WbxmlSerializer and the
 * WV tag tables (org.kxml2.wap.wv.WV).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wv.WV;
import org.xmlpull.v1.XmlPullParser;

final class Node {
    private static final String[][] PAGES = {WV.tagTablePage0, WV.tagTablePage1, WV.tagTablePage2, WV.tagTablePage3,
        WV.tagTablePage4, WV.tagTablePage5, WV.tagTablePage6, WV.tagTablePage7, WV.tagTablePage8, WV.tagTablePage9,
        WV.tagTablePageA};

    final String name;
    final List<Node> kids = new ArrayList<>();
    String text = "";
    boolean number;   // written as an OPAQUE big-endian integer
    String ns;        // "CSP", "TRC" or "PA": xmlns="http://www.openmobilealliance.org/DTD/WV-<ns>1.2"

    Node(String name) { this.name = name; }

    Node(String name, String text) { this.name = name; this.text = text == null ? "" : text; }

    /** Adds a child element and returns it. */
    Node el(String name) { Node n = new Node(name); kids.add(n); return n; }

    /** Adds a child and returns this. */
    Node add(Node n) { if (n != null) kids.add(n); return this; }

    /** Adds a text child element and returns this. */
    Node put(String name, String text) { kids.add(new Node(name, text)); return this; }

    /** Adds an integer child element (OPAQUE) and returns this. */
    Node num(String name, long value) { Node n = new Node(name, String.valueOf(value)); n.number = true; kids.add(n); return this; }

    Node ns(String ns) { this.ns = ns; return this; }

    /** First direct child with that name, or null. */
    Node child(String name) {
        for (Node k : kids) if (k.name.equals(name)) return k;
        return null;
    }

    /** First element with that name in document order, this one included, or null. */
    Node find(String name) {
        if (this.name.equals(name)) return this;
        for (Node k : kids) { Node f = k.find(name); if (f != null) return f; }
        return null;
    }

    /** Every element with that name below this one, in document order. */
    List<Node> all(String name) { List<Node> out = new ArrayList<>(); collect(name, out); return out; }

    private void collect(String name, List<Node> out) {
        for (Node k : kids) { if (k.name.equals(name)) out.add(k); k.collect(name, out); }
    }

    /** Text of the first element with that name (see find), or null. */
    String get(String name) { Node n = find(name); return n == null ? null : n.text; }

    Node copy() {
        Node c = new Node(name, text); c.number = number; c.ns = ns;
        for (Node k : kids) c.kids.add(k.copy());
        return c;
    }

    static Node decode(byte[] wbxml) throws Exception {
        WbxmlParser p = WV.createParser();
        p.setInput(new ByteArrayInputStream(wbxml), null);
        List<Node> stack = new ArrayList<>();
        Node root = null;
        for (int t = p.nextToken(); t != XmlPullParser.END_DOCUMENT; t = p.nextToken()) {
            Node top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (t == XmlPullParser.START_TAG) {
                Node n = new Node(p.getName());
                if (top == null) root = n; else top.kids.add(n);
                stack.add(n);
            } else if (t == XmlPullParser.END_TAG) {
                stack.remove(stack.size() - 1);
            } else if (top != null && (t == XmlPullParser.TEXT || t == XmlPullParser.ENTITY_REF)) {
                top.text += p.getText();
            } else if (top != null && t == WbxmlParser.WAP_EXTENSION) {
                top.text += extension(p.getWapExtensionData());
            }
        }
        if (root == null) throw new IOException("no WBXML element");
        return root;
    }

    /** EXT_T_0 value-table index (kXML2 has 0x34/0x37 out of CSP 1.2 order), OPAQUE integer or inline string. */
    private static String extension(Object data) {
        if (data instanceof Integer) {
            int i = (Integer) data;
            if (i == 0x34) return "DENIED";
            if (i == 0x37) return "ShowID";
            return i < WV.attrValueTable.length && WV.attrValueTable[i] != null ? WV.attrValueTable[i] : "";
        }
        if (data instanceof byte[]) return new BigInteger(1, (byte[]) data).toString();
        return data == null ? "" : data.toString();
    }

    /** WBXML 1.3, public id 0x01, UTF-8; text as string-table references, integers as OPAQUE. */
    byte[] encode() throws IOException {
        WbxmlSerializer s = new WbxmlSerializer();
        for (int i = 0; i < PAGES.length; i++) s.setTagTable(i, PAGES[i]);
        s.setAttrStartTable(0, WV.attrStartTable);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.setOutput(out, "UTF-8");
        s.startDocument("UTF-8", null);
        write(s);
        s.endDocument();
        return out.toByteArray();
    }

    private void write(WbxmlSerializer s) throws IOException {
        s.startTag(null, name);
        if (ns != null) s.attribute(null, "xmlns=http://www.openmobilealliance.org/DTD/WV-" + ns, "1.2");
        if (number) {
            byte[] b = BigInteger.valueOf(Long.parseLong(text)).toByteArray();
            int skip = b.length > 1 && b[0] == 0 ? 1 : 0;   // unsigned, shortest form
            byte[] v = new byte[b.length - skip];
            System.arraycopy(b, skip, v, 0, v.length);
            s.writeWapExtension(0xC3, v);
        } else if (text.length() > 0) {
            s.text(text);
        }
        for (Node k : kids) k.write(s);
        s.endTag(null, name);
    }

    /** Indented XML, for the log. */
    public String toString() { StringBuilder b = new StringBuilder(); xml(b, ""); return b.toString(); }

    private void xml(StringBuilder b, String indent) {
        b.append(indent).append('<').append(name).append('>').append(text);
        if (kids.isEmpty()) { b.append("</").append(name).append(">\n"); return; }
        b.append('\n');
        for (Node k : kids) k.xml(b, indent + "  ");
        b.append(indent).append("</").append(name).append(">\n");
    }
}
