package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * Group chats: the registry of known chat rooms (name, joined, members) and
 * the dialogs and requests to create, join, invite to and leave a room.
 */
public final class ContactUtils extends Controller {
    // request contexts
    private static final int CTX_MEMBERS = 11;
    /**
     * The context travels as the Integer data of each request and comes back in handle.
     */
    private static final int CTX_CREATE = 21;
    private static final int CTX_JOIN = 22;
    private static final int CTX_INVITE = 23;
    private static final int CTX_ACCEPT = 24;
    // prompt request codes
    private static final int REQ_NAME = 1;
    private static final int REQ_INVITE = 2;

    // groupId -> {String name, Boolean joined, StringBuffer members}
    private static Hashtable groups;

    private String groupId;
    private String name;
    private String nick;
    private String invitee;
    private String[] contacts;
    private boolean accepting;
    private Command acceptCommand;
    private Command declineCommand;

    public ContactUtils(MainController game, SessionListener parent, String groupId, String name) {
        super(game, parent);
        this.groupId = groupId;
        this.name = name;
        // The own display name is read once, here, and used as the nickname for create, join and
        // accept.
        this.nick = MiscUtils.getOwnDisplayName();
    }

    public static final void init() {
        groups = new Hashtable();
    }

    public static final void cleanup() {
        groups.clear();
    }

    /** joins belong to a session */
    public static final void reset() {
        // Names are kept; only the joined flag and the member list are cleared.
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            Object[] group = (Object[]) e.nextElement();
            group[1] = new Boolean(false);
            ((StringBuffer) group[2]).setLength(0);
        }
    }

    /** the server closed the room */
    public static final void closeGroup(String groupId) {
        // entry creates a record for an unknown group, so closing one leaves a record behind.
        Object[] group = entry(groupId);
        group[1] = new Boolean(false);
        ((StringBuffer) group[2]).setLength(0);
        // The 4-argument addLine alerts the user.
        ActiveChats.addLine(groupId, LocalizedStrings.getString(78), "", ActiveChats.TYPE_INFO);
    }

    /** user joined the room; isSelf marks the room as joined by the local user */
    public static final void addGroupMember(String groupId, String user, boolean isSelf) {
        Object[] group = entry(groupId);
        // The local user only sets the joined flag and is never added to the member list.
        if (isSelf) {
            group[1] = new Boolean(true);
        } else if (MiscUtils.indexOfField((StringBuffer) group[2], user) == -1) {
            MiscUtils.appendField((StringBuffer) group[2], user, false);
        }
    }

    /** user left the room */
    public static final void removeGroupMember(String groupId, String user) {
        MiscUtils.removeField((StringBuffer) entry(groupId)[2], user);
    }

    public static final boolean isJoined(String groupId) {
        Object[] group = (Object[]) groups.get(groupId);
        return group != null && ((Boolean) group[1]).booleanValue();
    }

    public static final String[] getMembers(String groupId) {
        Object[] group = (Object[]) groups.get(groupId);
        String[] members = null;
        if (group != null) {
            members = MiscUtils.splitSemicolons(group[2].toString());
        }
        // Never returns null.
        return members != null ? members : new String[0];
    }

    public static final String getDisplayName(String groupId) {
        Object[] group = (Object[]) groups.get(groupId);
        // An empty stored name falls back to the name derived from the id.
        if (group != null && !MiscUtils.isEmpty((String) group[0])) {
            return (String) group[0];
        }
        return formatName(groupId);
    }

    /** wv:bob/party@example.com -> party */
    public static final String formatName(String id) {
        id = ActiveChats.stripPrefix(id);
        if (id.startsWith("wv:")) {
            id = id.substring(3);
        }
        int slash = id.lastIndexOf('/');
        if (slash == -1) {
            return AppConfig.stripDomain(id);
        }
        return AppConfig.stripDomain(id.substring(slash + 1));
    }

    /** true for the own id and for ids that can never be contacts */
    public static final boolean isSelfAddress(String id) {
        // Any id with '/' counts, so group ids are never treated as contacts.
        return AppConfig.sameAddress(id, AppConfig.getConfigString((short) 101)) || id.equals(MiscUtils.getOwnId()) || id.indexOf('/') != -1 || ActiveChats.isQuestion(id) || ActiveChats.isInvite(id);
    }

    /** declines an invitation or leaves a room, and drops the chat */
    public static final void removeChat(String chatKey) {
        WvSession session = MainController.instance.session;
        String groupId = ActiveChats.stripPrefix(chatKey);
        // The decline is sent only while the invitation is still recorded; the chat is closed
        // either way.
        if (ActiveChats.isInvite(chatKey)) {
            String[] invite = ActiveChats.getInvite(groupId);
            if (invite != null) {
                session.sendInviteResponse(groupId, invite[1], MiscUtils.getOwnDisplayName(), invite[0], false, null, 0, false);
            }
        } else {
            // Leaving forgets the group record; a declined invitation leaves it in place.
            session.leaveGroup(groupId, null, 0, false);
            groups.remove(groupId);
        }
        ActiveChats.closeChat(chatKey);
    }

    private static Object[] entry(String groupId) {
        Object[] group = (Object[]) groups.get(groupId);
        if (group == null) {
            // A new record takes the name derived from the id, is not joined and has no members.
            group = new Object[] { formatName(groupId), new Boolean(false), new StringBuffer() };
            groups.put(groupId, group);
        }
        return group;
    }

    /** the invitation dialog */
    public final void show() {
        onSessionEnd();
    }

    /** starts the new-room flow (groupId null) or invites to the room */
    public final void sendTo(String firstInvitee) {
        invitee = firstInvitee;
        // With no group yet, the room name is asked first. The room is created and joined, and
        // then the invite list shows.
        if (groupId == null) {
            Prompt prompt = new Prompt(game, this);
            prompt.initLabeledInput(LocalizedStrings.getString(14), LocalizedStrings.getString(57), "", LocalizedStrings.getString(33), 0, 50, false, null, REQ_NAME, false, true);
            prompt.onSessionEnd();
        } else {
            showInviteList();
        }
    }

    private void showInviteList() {
        String[] names = game.session.contactList.getContactNames();
        // With no contacts there is nobody to invite, so the room opens directly.
        if (names.length == 0) {
            openRoom();
            return;
        }
        // Kept so positions in the checklist answer map back to contact ids.
        contacts = names;
        String[] labels = new String[names.length];
        boolean[] marked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            labels[i] = game.session.contactList.getDisplayName(names[i]);
            if (MiscUtils.isEmpty(labels[i])) {
                labels[i] = AppConfig.stripDomain(names[i]);
            }
            // The contact the flow started from is pre-ticked.
            marked[i] = names[i].equals(invitee);
        }
        Prompt prompt = new Prompt(game, this);
        prompt.initChecklist(LocalizedStrings.getString(60), null, false, null, REQ_INVITE, false, labels, marked, -1);
        prompt.onSessionEnd();
    }

    private void showWait() {
        screen = Prompt.createPromptWithCommand(null, LocalizedStrings.getString(1035), null, this);
        UiWindowManager.show(screen);
    }

    private void openRoom() {
        MobileClient.app.send(ChatRequest.create(groupId, getDisplayName(groupId), false, ChatRequest.getDefaultMode()));
    }

    public final void onStatus(String value, int index, int requestCode, boolean ok) {
        if (requestCode == REQ_NAME) {
            if (!ok || MiscUtils.isEmpty(value)) {
                parent.onSessionEnd();
                return;
            }
            name = value;
            groupId = AppConfig.buildLoginName(name, true);
            // Bit 0 of config 38 adds the "wv:" prefix to the new group id.
            if ((AppConfig.getConfigInt((short) 38) & 1) > 0) {
                groupId = "wv:" + groupId;
            }
            // Stored before the request, so the room shows this name rather than one derived from
            // the id.
            entry(groupId)[0] = name;
            showWait();
            game.session.createGroup(groupId, nick, name, name, this, CTX_CREATE, true);
        } else if (requestCode == REQ_INVITE) {
            Vector members = new Vector();
            // value holds one '0' or '1' per contact, in list order. A cancelled checklist (ok
            // false) reads nothing and just opens the room.
            for (int i = 0; ok && i < value.length(); i++) {
                if (value.charAt(i) == '1') {
                    // Invitees are sent with the "wv:" prefix.
                    members.addElement("wv:" + contacts[i]);
                }
            }
            if (members.size() == 0) {
                openRoom();
                return;
            }
            String[] recipients = new String[members.size()];
            members.copyInto(recipients);
            showWait();
            game.session.inviteToGroup("GR", groupId, getDisplayName(groupId), recipients, null, this, CTX_INVITE, true);
        } else {
            parent.onSessionEnd();
        }
    }

    public final void onCommand(Command command, Item item, ItemList list) {
        game.onUserActivity();
        if (command == acceptCommand) {
            // Needs the invitation still recorded: [0] is the sender and [1] the invitation id.
            String[] invite = ActiveChats.getInvite(groupId);
            // Marks the following join as an acceptance, which handleResponse finishes
            // differently.
            accepting = true;
            showWait();
            game.session.sendInviteResponse(groupId, invite[1], nick, invite[0], true, this, CTX_ACCEPT, true);
        } else if (command == declineCommand) {
            // removeChat sends the decline and drops the ':' chat.
            removeChat(":" + groupId);
            game.loginFlow.markDirty();
            parent.onSessionEnd();
        } else {
            parent.onSessionEnd();
        }
    }

    public final void prepareScreen() {
        if (screen == null) {
            // Needs an invitation recorded for groupId.
            String[] invite = ActiveChats.getInvite(groupId);
            String sender = game.session.contactList.getDisplayName(invite[0]);
            if (MiscUtils.isEmpty(sender)) {
                sender = AppConfig.stripDomain(invite[0]);
            }
            StringBuffer text = new StringBuffer(LocalizedStrings.getFormattedString(115, new String[] { getDisplayName(groupId) }));
            text.append('\n').append(sender);
            if (!MiscUtils.isEmpty(invite[2])) {
                text.append(": ").append(invite[2]);
            }
            acceptCommand = new Command(LocalizedStrings.getString(70), Command.OK, 1);
            declineCommand = new Command(LocalizedStrings.getString(71), Command.CANCEL, 1);
            screen = Prompt.createDualPrompt(LocalizedStrings.getString(61), text.toString(), acceptCommand, declineCommand, this);
        }
    }

    public final void handle(int status, String key, Response resp, Object data) throws Exception {
        // data must be the Integer context; the session then handles the same response too.
        handleResponse(status, (BinaryResponse) resp, ((Integer) data).intValue());
        game.session.handle(status, key, resp, data);
    }

    private void handleResponse(int status, BinaryResponse message, int context) {
        // Success needs status 0, a response and a success code.
        boolean ok = status == 0 && message != null && AppConfig.isSuccessCode(message.getCode());
        // A failed member list is ignored silently. On success the local user is marked joined and
        // the members are added.
        if (context == CTX_MEMBERS) {
            if (ok) {
                addGroupMember(groupId, nick, true);
                addMembers(message.getAttribute("JU"));
                if (game.loginFlow != null) {
                    game.loginFlow.markDirty();
                }
            }
            return;
        }
        if (!ok) {
            String error = null;
            if (message != null) {
                error = game.session.getErrorMessage(message.getCode(), (short) 0);
            }
            if (MiscUtils.isEmpty(error)) {
                error = LocalizedStrings.getString(9);
            }
            Prompt.showAlertTimed(null, error, AlertType.ERROR, -2, parent);
            return;
        }
        // Creating and accepting both continue by joining the room; the join answer then requests
        // the member list.
        if (context == CTX_CREATE || context == CTX_ACCEPT) {
            game.session.joinGroup(groupId, nick, this, CTX_JOIN, true);
        } else if (context == CTX_JOIN) {
            addGroupMember(groupId, nick, true);
            game.session.requestJoinedUsers(groupId, this, CTX_MEMBERS);
            // After accepting, the invitation chat is replaced by the room; after creating, the
            // invite list follows.
            if (accepting) {
                ActiveChats.closeChat(":" + groupId);
                ActiveChats.addLine(groupId, LocalizedStrings.getFormattedString(25, new String[] { nick }), "", ActiveChats.TYPE_INFO, false);
                openRoom();
            } else {
                ActiveChats.addLine(groupId, LocalizedStrings.getString(85), "", ActiveChats.TYPE_INFO, false);
                showInviteList();
            }
        } else if (context == CTX_INVITE) {
            ActiveChats.addLine(groupId, LocalizedStrings.getString(86), "", ActiveChats.TYPE_INFO, false);
            openRoom();
        }
    }

    /** users of a joined-users list: any nesting of Vectors; names without '/' */
    private void addMembers(Object value) {
        if (value instanceof Vector) {
            Vector v = (Vector) value;
            for (int i = 0; i < v.size(); i++) {
                addMembers(v.elementAt(i));
            }
        } else if (value instanceof String) {
            String user = (String) value;
            // Nested group ids, the own id and the own nickname are skipped.
            if (user.indexOf('/') == -1 && !isSelfAddress(user) && !user.equals(nick)) {
                addGroupMember(groupId, user, false);
            }
        }
    }
}
