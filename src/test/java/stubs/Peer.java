package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A test's own second WV user: signs in to the stand-in server and speaks WBXML to it, as a phone would. */
public final class Peer {
    private final int port;
    private String sid;
    private int tid;

    public Peer(int port) { this.port = port; }

    public Peer login(String user, String password) throws Exception {
        Node r = call(new Node("Login-Request").put("UserID", "wv:" + user).add(new Node("ClientID").put("URL", "peer"))
                .put("Password", password).put("SessionCookie", "1"));
        // Anything but code 200 stops the test here, with the code in the message.
        if (!"200".equals(r.get("Code"))) throw new IllegalStateException("login " + r.get("Code"));
        // Once sid is set, later envelopes are sent as Inband and carry this SessionID.
        sid = r.get("SessionID");
        return this;
    }

    /** sends one primitive as a request; returns the primitive of the reply (an empty Status for an empty body) */
    public Node call(Node primitive) throws Exception {
        // Every call takes a fresh transaction id: p1, p2, and so on per peer.
        return content(post(envelope("Request", "p" + (++tid), primitive)));
    }

    /** sends a primitive of text elements given as path, text pairs: "A/B" puts B into the A added last (or a new A) */
    public Node call(String primitive, String... pairs) throws Exception {
        Node p = new Node(primitive);
        // Pairs must come in an even count; an odd one throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            Node at = p;
            String[] path = pairs[i].split("/");
            for (int j = 0; j < path.length - 1; j++) {
                // Only the last child is reused, and only if its name matches. So
                // "A/B","x","A/C","y" fills one A, but an element added between them makes a
                // second A.
                Node last = at.kids.isEmpty() ? null : at.kids.get(at.kids.size() - 1);
                at = last != null && last.name.equals(path[j]) ? last : at.el(path[j]);
            }
            // The last path part is the text element; a pair without "/" goes straight into the
            // primitive.
            at.put(path[path.length - 1], pairs[i + 1]);
        }
        return call(p);
    }

    /** the text of the first element of that name in a primitive this peer got, or null */
    public static String text(Object primitive, String name) { return ((Node) primitive).get(name); }

    public Node sendMessage(String to, String text) throws Exception {
        Node info = new Node("MessageInfo").put("ContentType", "text/plain").num("ContentSize", text.length());
        Node recipient = info.el("Recipient");
        // A target containing '/' is sent as a group, anything else as a user.
        if (to.indexOf('/') >= 0) recipient.el("Group").put("GroupID", to);
        else recipient.el("User").put("UserID", to);
        return call(new Node("SendMessage-Request").put("DeliveryReport", "F").add(info).put("ContentData", text));
    }

    public Node setPresence(boolean online, String availability) throws Exception {
        Node list = new Node("PresenceSubList").ns("PA");
        list.el("OnlineStatus").put("Qualifier", "T").put("PresenceValue", online ? "T" : "F");
        list.el("UserAvailability").put("Qualifier", "T").put("PresenceValue", availability);
        return call(new Node("UpdatePresence-Request").add(list));
    }

    /** publishes presence attributes given as name, value pairs, e.g. "StatusMood", "HAPPY" */
    public Node setPresence(String... attributes) throws Exception {
        Node list = new Node("PresenceSubList").ns("PA");
        for (int i = 0; i < attributes.length; i += 2) {
            list.el(attributes[i]).put("Qualifier", "T").put("PresenceValue", attributes[i + 1]);
        }
        return call(new Node("UpdatePresence-Request").add(list));
    }

    /** adds the user to this user's block list */
    public Node block(String user) throws Exception {
        Node list = new Node("BlockList").put("InUse", "T");
        list.el("AddList").put("UserID", "wv:" + user);
        return call(new Node("BlockEntity-Request").add(list));
    }

    /** the server-originated primitives waiting for this user, each acknowledged */
    public List<Node> poll() throws Exception {
        List<Node> got = new ArrayList<>();
        // Polling uses an empty transaction id.
        Node msg = post(envelope("Request", "", new Node("Polling-Request")));
        // Each reply in Request mode is a server-originated primitive. Answering it with Status
        // 200 under its id acknowledges it and fetches the next one. The loop ends on an empty or
        // non-request reply.
        while (msg != null && msg.find("TransactionMode") != null && "Request".equals(msg.get("TransactionMode"))) {
            Node primitive = msg.find("TransactionContent").kids.get(0);
            got.add(primitive);
            msg = post(envelope("Response", msg.get("TransactionID"), new Node("Status").add(new Node("Result").num("Code", 200))));
        }
        return got;
    }

    public void logout() throws Exception { call(new Node("Logout-Request")); }

    private static Node content(Node msg) {
        // An empty body becomes a bare Status, so callers can still ask it for Code and get null.
        return msg == null ? new Node("Status") : msg.find("TransactionContent").kids.get(0);
    }

    private byte[] envelope(String mode, String id, Node primitive) throws Exception {
        Node m = new Node("WV-CSP-Message").ns("CSP");
        Node session = m.el("Session");
        // Before login, sid is null and the envelope is Outband without a SessionID.
        Node sd = session.el("SessionDescriptor").put("SessionType", sid == null ? "Outband" : "Inband");
        if (sid != null) sd.put("SessionID", sid);
        Node t = session.el("Transaction");
        t.el("TransactionDescriptor").put("TransactionMode", mode).put("TransactionID", id);
        t.el("TransactionContent").ns("TRC").add(primitive);
        return m.encode();
    }

    private Node post(byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/wv").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/vnd.wv.csp.wbxml");
        try (OutputStream out = c.getOutputStream()) { out.write(body); }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) reply.write(b, 0, n);
        }
        // An empty reply body yields null rather than a decode attempt.
        return reply.size() == 0 ? null : Node.decode(reply.toByteArray());
    }
}
