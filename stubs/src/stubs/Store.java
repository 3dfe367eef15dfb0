/*
 * Stand-in for a Wireless Village (OMA IMPS) CSP 1.2 server, used to run and test the client; not a real server.
 * Store: the in-memory state (accounts, contact lists, presence, block lists, sessions, groups, invitations),
 * seeded from the accounts file, and the presence view one user has of another.
 */
package stubs;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    /** Attributes still shown while a user is signed out (the others belong to a session). */
    private static final Set<String> KEPT_OFFLINE = new HashSet<>(Arrays.asList("Alias", "ContactInfo"));

    static final class Account {
        final String id, password, mobile;
        final boolean needsAuth;                                          // watchers must be authorised (PresenceAuth)
        final Map<String, Map<String, String>> lists = new LinkedHashMap<>(); // list name -> (user id -> nickname)
        final Set<String> granted = new HashSet<>();                      // watchers this user authorised
        final Set<String> pendingAuth = new LinkedHashSet<>();            // watchers waiting for an answer
        final Set<String> blocked = new LinkedHashSet<>();
        boolean blockInUse = true;
        final Map<String, Set<String>> attrLists = new HashMap<>();        // viewer ("*" = default) -> attribute names
        final Map<String, Node> presence = new LinkedHashMap<>();         // PA attribute name -> element as last sent
        String availability = "AVAILABLE", onlineFlag = "T";
        Session session;

        Account(String id, String password, String mobile, boolean needsAuth) {
            this.id = id; this.password = password; this.mobile = mobile; this.needsAuth = needsAuth;
        }

        Map<String, String> list(String name) { return lists.computeIfAbsent(name, k -> new LinkedHashMap<>()); }
    }

    static final class Session {
        final String id; final Account acc;
        int keepAlive; long lastSeen = System.currentTimeMillis();
        boolean listed;      // GetList answered: the client can take server-originated transactions
        boolean dead;        // replaced by a newer login; only its queued Disconnect is left to deliver
        boolean cirSignalled;
        boolean stcp;        // the client offered TCP CIR
        Socket cir;
        final Deque<Node> queue = new ArrayDeque<>();   // server-originated Transaction elements
        final Set<String> unacked = new HashSet<>();    // TIDs delivered, waiting for Status/MessageDelivered
        final Set<String> subs = new HashSet<>(), unsubs = new HashSet<>();

        Session(String id, Account acc, int keepAlive) { this.id = id; this.acc = acc; this.keepAlive = keepAlive; }
    }

    static final class Group {
        final String id, owner;                                      // id as first sent by CreateGroup
        final Map<String, String> members = new LinkedHashMap<>();   // user id -> screen name
        final Set<String> autoJoin = new HashSet<>(), rejected = new HashSet<>();

        Group(String id, String owner) { this.id = id; this.owner = owner; }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, String[]> invites = new HashMap<>();   // inviteId + " " + invitee -> {inviter, group key}

    /** Reads the accounts file; its format is described in the header of stubs/accounts.txt. */
    static Store load(String file) throws IOException {
        Store st = new Store();
        int n = 0;
        for (String raw : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 5);
            Account a = w.length > 1 ? st.accounts.get(norm(w[1])) : null;
            if (w[0].equals("user") && w.length >= 3) {
                String mobile = w.length > 3 && !w[3].equals("-") ? w[3] : "";
                st.accounts.put(norm(w[1]), new Account(norm(w[1]), w[2], mobile, w.length > 4 && w[4].equals("auth")));
            } else if (w[0].equals("list") && a != null && w.length >= 3) {
                a.list(w[2]);
            } else if (w[0].equals("contact") && a != null && w.length >= 4) {
                a.list(w[2]).put(norm(w[3]), w.length > 4 ? w[4] : "");
            } else if (w[0].equals("grant") && a != null && w.length >= 3) {
                a.granted.add(norm(w[2]));
            } else {
                throw new IOException(file + ":" + n + ": cannot read \"" + line + "\"");
            }
        }
        return st;
    }

    /** User and group ids are compared without "wv:" and in lower case. */
    static String norm(String id) {
        String s = id == null ? "" : id.trim();
        if (s.regionMatches(true, 0, "wv:", 0, 3)) s = s.substring(3);
        return s.toLowerCase();
    }

    static String wv(String id) { return "wv:" + id; }

    /** An account by id, or by the part before '@' when that names exactly one account. */
    Account find(String id) {
        String k = norm(id);
        Account a = accounts.get(k);
        if (a != null || k.isEmpty() || k.indexOf('@') >= 0) return a;
        for (Account b : accounts.values()) {
            if (b.id.startsWith(k + "@")) { if (a != null) return null; a = b; }
        }
        return a;
    }

    /** wv:alice/friends@example.com */
    static String listId(Account owner, String list) {
        int at = owner.id.indexOf('@');
        return at < 0 ? wv(owner.id + "/" + list) : wv(owner.id.substring(0, at) + "/" + list + owner.id.substring(at));
    }

    /** "friends" out of wv:alice/friends@example.com */
    static String listName(String contactListId) {
        String s = norm(contactListId);
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        int at = s.indexOf('@');
        return at >= 0 ? s.substring(0, at) : s;
    }

    static boolean inLists(Account a, String userId) {
        for (Map<String, String> l : a.lists.values()) if (l.containsKey(userId)) return true;
        return false;
    }

    static boolean online(Account a) { return a.session != null && !a.session.dead; }

    static boolean canSee(Account viewer, Account u) {
        if (viewer == u) return true;
        if (u.blockInUse && u.blocked.contains(viewer.id)) return false;
        return !u.needsAuth || u.granted.contains(viewer.id);
    }

    /** Whether the session gets PresenceNotifications about u: explicit subscription or u on one of its lists. */
    static boolean watches(Session s, Account u) {
        return s.acc != u && !s.dead && !s.unsubs.contains(u.id) && (s.subs.contains(u.id) || inLists(s.acc, u.id));
    }

    /** Presence{UserID, PresenceSubList} of u as viewer may see it; wanted = requested attribute names or null. */
    static Node presence(Account u, Account viewer, Set<String> wanted) {
        Node p = new Node("Presence").put("UserID", wv(u.id));
        Node sub = p.el("PresenceSubList").ns("PA");
        boolean visible = canSee(viewer, u);
        Set<String> allowed = viewer == u || !visible ? null : u.attrLists.getOrDefault(viewer.id, u.attrLists.get("*"));
        boolean on = visible && online(u) && !"F".equals(u.onlineFlag) && (allowed == null || allowed.contains("OnlineStatus"));
        sub.el("OnlineStatus").put("Qualifier", "T").put("PresenceValue", on ? "T" : "F");
        sub.el("UserAvailability").put("Qualifier", "T").put("PresenceValue", on ? u.availability : "NOT_AVAILABLE");
        if (!visible) return p;
        for (Node a : u.presence.values()) {
            if ((wanted == null || wanted.isEmpty() || wanted.contains(a.name)) && (allowed == null || allowed.contains(a.name))
                    && (on || KEPT_OFFLINE.contains(a.name))) sub.add(a.copy());
        }
        return p;
    }

    static Set<String> names(List<Node> nodes) {
        Set<String> s = new LinkedHashSet<>();
        for (Node n : nodes) s.add(n.name);
        return s;
    }
}
