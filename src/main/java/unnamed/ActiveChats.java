package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * The open and recent chats: one record of encoded lines per chat in the
 * store "ACT". Keys are the chat id (1:1 contact or group id), "?"+user for a
 * pending authorisation question and ":"+groupId for a pending invitation.
 */
public final class ActiveChats {
    public static PersistentStore chatList;

    private static Vector unread;
    private static Hashtable invites;
    private static ChatSender openChat;
    private static FormItem indicator;

    // line colours, see AppConfig.wrapText
    public static final short TYPE_INFO = 0;
    public static final short TYPE_OWN = 1;
    public static final short TYPE_IN = 2;
    public static final short TYPE_ERROR = 3;

    // frames of the "icons" strip not used by presence
    private static final int ICON_CHAT = 4352;
    private static final int ICON_CHAT_UNREAD = 4353;
    private static final int ICON_GROUP = 4354;
    private static final int ICON_GROUP_UNREAD = 4355;
    private static final int ICON_QUESTION = 4367;
    private static final int ICON_INVITE = 4368;

    public static final void init() {
        // init must run before any other method, since all of them use these static fields.
        chatList = new PersistentStore("ACT", AppConfig.getConfigInt((short) 19), AppConfig.getConfigInt((short) 20), true);
        unread = new Vector();
        invites = new Hashtable();
        // questions and invitations belong to the server session of the last run
        String[] keys = chatList.getKeys();
        for (int i = 0; i < keys.length; i++) {
            if (isQuestion(keys[i]) || isInvite(keys[i])) {
                chatList.remove(keys[i]);
            }
        }
    }

    public static final void release() {
        chatList.close();
    }

    public static final void clearUnread() {
        unread.removeAllElements();
        // With nothing unread, the indicator and the lights go off.
        updateGlobalIndication(false);
    }

    public static final void clearUnread(String chatId) {
        unread.removeElement(chatId);
        // The indicator stays on while any other chat is still unread.
        updateGlobalIndication(hasUnread(null));
    }

    public static final void updateGlobalIndication(boolean on) {
        if (indicator == null) {
            // Created once and reused, so add and remove act on the same overlay.
            indicator = FormItem.createImageAt(null, 131072, "", -2, 2);
        }
        if (on) {
            ItemList.addOverlay(indicator);
        } else {
            ItemList.removeOverlay(indicator);
        }
        MiscUtils.blinkLights(on);
    }

    public static final boolean hasUnread(String chatId) {
        if (chatId == null) {
            return !unread.isEmpty();
        }
        return unread.contains(chatId);
    }

    public static final void setOpenChat(ChatSender chat) {
        openChat = chat;
    }

    public static final void addQuestion(String user, int uiState) {
        // The question alerts only when uiState is 3, the main window state from
        // ChatRequest.getDefaultMode.
        addLine("?" + user, LocalizedStrings.getFormattedString(1036, new String[] { user }), "", TYPE_INFO, uiState == 3);
    }

    public static final void newInvite(String sender, String inviteId, String groupId, String reason) {
        // Keyed by group id without the ':' prefix. A second invitation to the same group replaces
        // the first.
        invites.put(groupId, new String[] { sender, inviteId, reason });
        addLine(":" + groupId, LocalizedStrings.getFormattedString(115, new String[] { ContactUtils.getDisplayName(groupId) }), displayName(sender), TYPE_INFO, true);
    }

    public static final String[] getInvite(String groupId) {
        return (String[]) invites.get(groupId);
    }

    public static final boolean addIncomingLine(String chatId, String text, String senderName) {
        // Empty text or a blocked chat stores nothing and returns false.
        if (MiscUtils.isEmpty(text) || MainController.instance.session.contactList.isBlocked(chatId)) {
            return false;
        }
        // a 1:1 line is from the chat's contact (the session resolves no name for it)
        if (MiscUtils.isEmpty(senderName) || !isGroupChat(chatId)) {
            // In a group chat, a given sender name is kept.
            senderName = displayName(chatId);
        }
        addLine(chatId, text, senderName, TYPE_IN, true);
        return true;
    }

    public static final boolean addLine(String chatId, String text, String sender, short type) {
        return addLine(chatId, text, sender, type, true);
    }

    public static final boolean addLine(String chatId, String text, String sender, short type, boolean alert) {
        // replaceEmoticonWords below needs the emoticon tables built.
        if (MiscUtils.emoticonNames == null) {
            MiscUtils.initEmoticons();
        }
        StringBuffer line = new StringBuffer();
        // Line layout: type code, then the sender with its marker when given, then the time marker
        // and time, then the text. ChatSender passes these lines to AppConfig.wrapText.
        MiscUtils.appendEmoticonCode(line, '\ue003', type);
        if (!MiscUtils.isEmpty(sender)) {
            line.append('\ue005').append(sender).append(':');
        }
        line.append('\ue002').append(MiscUtils.currentTime()).append(' ');
        line.append(MiscUtils.replaceEmoticonWords(text.toCharArray()));
        String encoded = line.toString();

        // The line is still shown or counted as unread when storing fails; only the return value
        // reports the failure.
        boolean stored = chatList.put(chatId, new String[] { encoded });
        ChatSender chat = openChat;
        // The open chat gets the line directly and is never marked unread.
        if (chat != null && chatId.equals(chat.chatId)) {
            chat.appendLine(encoded);
        } else {
            if (!unread.contains(chatId)) {
                unread.addElement(chatId);
            }
            updateGlobalIndication(true);
        }
        if (alert) {
            // a presence alert carries the contact as its sender
            AppConfig.alertUser(chatId.equals(sender));
        }
        // loginFlow may be null; then nothing is marked.
        if (MainController.instance.loginFlow != null) {
            MainController.instance.loginFlow.markDirty();
        }
        return stored;
    }

    /** chat keys, newest first */
    public static final String[] getChatNames() {
        // Insertion sort on timestamp, descending, swapping keys and times together. The strict
        // comparison keeps keys with equal times in store order.
        String[] keys = chatList.getKeys();
        long[] times = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            times[i] = chatList.getTimestamp(keys[i]);
            for (int j = i; j > 0 && times[j - 1] < times[j]; j--) {
                long t = times[j];
                times[j] = times[j - 1];
                times[j - 1] = t;
                String k = keys[j];
                keys[j] = keys[j - 1];
                keys[j - 1] = k;
            }
        }
        return keys;
    }

    public static final String stripPrefix(String label) {
        if (isQuestion(label) || isInvite(label)) {
            return label.substring(1);
        }
        return label;
    }

    public static final int getChatIcon(String label) {
        if (isQuestion(label)) {
            return ICON_QUESTION;
        }
        if (isInvite(label)) {
            return ICON_INVITE;
        }
        boolean isUnread = hasUnread(label);
        if (isGroupChat(label)) {
            return isUnread ? ICON_GROUP_UNREAD : ICON_GROUP;
        }
        return isUnread ? ICON_CHAT_UNREAD : ICON_CHAT;
    }

    public static final boolean isQuestion(String id) {
        return id.startsWith("?");
    }

    public static final boolean isInvite(String id) {
        return id.startsWith(":");
    }

    public static final boolean isGroupChat(String id) {
        // An invitation key ":"+groupId holds a '/' too, so prefixed keys are excluded first.
        return !isQuestion(id) && !isInvite(id) && id.indexOf('/') != -1;
    }

    /** removes the chat */
    public static final void closeChat(String id) {
        chatList.remove(id);
        unread.removeElement(id);
        if (isInvite(id)) {
            // invites is keyed without the ':' prefix.
            invites.remove(stripPrefix(id));
        }
        updateGlobalIndication(hasUnread(null));
    }

    /** what a save of the chat would hold: its lines; nothing for questions and invitations */
    public static final String[] getChatLines(String id) {
        if (isQuestion(id) || isInvite(id)) {
            return new String[0];
        }
        return chatList.load(id);
    }

    /** saves the chat under the name in the target store */
    public static final boolean saveChat(String chatId, String saveName, SessionListener listener, PersistentStore target) {
        // An existing save name is never overwritten; this shows string 1068 and returns false.
        if (target.containsKey(saveName)) {
            Prompt.showAlertTimed(null, LocalizedStrings.getString(1068), AlertType.ERROR, -2, listener);
            return false;
        }
        // A failed write shows string 1080 and returns false.
        if (!target.putAll(saveName, chatList.load(chatId))) {
            Prompt.showAlertTimed(null, LocalizedStrings.getString(1080), AlertType.ERROR, -2, listener);
            return false;
        }
        Prompt.showAlert(LocalizedStrings.getString(88), AlertType.CONFIRMATION, listener);
        return true;
    }

    private static String displayName(String user) {
        String name = MainController.instance.session.contactList.getDisplayName(user);
        if (MiscUtils.isEmpty(name)) {
            name = AppConfig.stripDomain(user);
        }
        return name;
    }
}
