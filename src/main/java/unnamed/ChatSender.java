package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * The conversation screen: the lines of one chat, live from ActiveChats, or
 * read-only from a saved conversation. Activity:
 * {Short(3), chatId, title, Boolean saved, Integer mode | callback}.
 */
public final class ChatSender extends Controller {
    private static final int REQ_SEND = 700;

    public String chatId;
    private String title;
    private boolean saved;
    private ItemList list;
    private Command writeCommand;

    public ChatSender(Object[] args) {
        // args[4] decides where the back command returns; see parentOf.
        super(MainController.instance, parentOf(args[4]));
        chatId = (String) args[1];
        title = (String) args[2];
        saved = ((Boolean) args[3]).booleanValue();
        if (MiscUtils.isEmpty(title)) {
            title = ActiveChats.isGroupChat(chatId) ? ContactUtils.getDisplayName(chatId) : AppConfig.stripDomain(chatId);
        }
    }

    // saved chats return to the callback activity {Short(0), listener}, live ones to the main window
    private static SessionListener parentOf(Object back) {
        if (back instanceof Object[]) {
            return (SessionListener) ((Object[]) back)[1];
        }
        if (back instanceof SessionListener) {
            return (SessionListener) back;
        }
        // An Integer mode returns to the login flow.
        return MainController.instance.loginFlow;
    }

    public final void send() {
        onSessionEnd();
        // A saved chat is never made the open chat, so new lines with the same id still count as
        // unread.
        if (!saved) {
            ActiveChats.setOpenChat(this);
            ActiveChats.clearUnread(chatId);
        }
    }

    public final void prepareScreen() {
        if (list == null) {
            list = new ItemList(this, 0x2040000);
            list.centerItems = false;
            // The title becomes a header, except for a live 1:1 chat with a known contact, which
            // shows the raw chat id.
            boolean header = saved || ActiveChats.isGroupChat(chatId) || !game.session.contactList.hasContact(chatId);
            list.append(LabelItem.createTextItem(list, header ? title : chatId, header));

            String[] lines = saved ? SavedItemsScreen.store.load(chatId) : ActiveChats.chatList.load(chatId);
            // the newest lines, up to MaxChatDisplaySize characters
            int first = lines.length;
            int size = 0;
            int maxSize = AppConfig.getConfigInt((short) 21);
            // Walks back from the newest line and stops at the first one that would pass the
            // limit. Example: limit 100 and lines of 30, 50, 40 characters, oldest first. 40 and
            // 50 fit (90), but 30 would make 120, so two lines show. A newest line over the limit
            // on its own shows nothing.
            while (first > 0 && size + lines[first - 1].length() <= maxSize) {
                size += lines[--first].length();
            }
            Item last = null;
            for (int i = first; i < lines.length; i++) {
                last = addLine(lines[i]);
            }
            if (!saved) {
                writeCommand = list.addCommand(list.newCommand(LocalizedStrings.getString(20)));
            }
            list.setDefaultCommand(ItemList.backCommand);
            // last is null when no line was shown.
            list.ensureItemVisible(last);
            screen = list;
        }
    }

    private Item addLine(String line) {
        FormItem[] items = AppConfig.wrapText(list, line.toCharArray(), true, true, ItemList.defaultFont);
        // Makes room for all wrapped items of the line before appending them.
        if (!list.canFit(items.length)) {
            list.evictItems(items.length);
        }
        list.appendAll(items);
        return items.length > 0 ? items[items.length - 1] : null;
    }

    /** a new line of this chat (ActiveChats.sendMessage) */
    public final void appendLine(String encodedLine) {
        list.ensureItemVisible(addLine(encodedLine));
        list.repaint();
    }

    public final void onCommand(Command command, Item item, ItemList form) {
        game.onUserActivity();
        if (command == writeCommand) {
            // Writing to a group that is not joined shows string 78 and opens no editor.
            if (ActiveChats.isGroupChat(chatId) && !ContactUtils.isJoined(chatId)) {
                Prompt.showAlert(LocalizedStrings.getString(78), AlertType.ERROR, this);
                return;
            }
            Prompt prompt = new Prompt(game, this);
            prompt.initCompose(title, LocalizedStrings.getString(24), 310, REQ_SEND);
            prompt.onSessionEnd();
            return;
        }
        // Leaving clears the open chat, so later lines of this chat count as unread.
        ActiveChats.setOpenChat(null);
        parent.onSessionEnd();
    }

    public final void onStatus(String text, int style, int requestCode, boolean ok) {
        if (ok && requestCode == REQ_SEND) {
            if (style == 1) {
                // "save as quick text"
                if (!AppConfig.addQuickText(text)) {
                    Prompt.showAlertTimed(null, LocalizedStrings.getString(1080), AlertType.ERROR, -2, this);
                    return;
                }
            } else if (!game.session.isLoggedIn()) {
                Prompt.showAlertTimed(null, LocalizedStrings.getString(9), AlertType.ERROR, -2, this);
                return;
            } else {
                game.session.sendChatMessage(AppConfig.getConfigString((short) 101), chatId, text, "text/plain", null, game.session, 3, false);
                // The own line is added without an alert, whatever the send result.
                ActiveChats.addLine(chatId, text, MiscUtils.getOwnDisplayName(), ActiveChats.TYPE_OWN, false);
            }
        }
        // Reached after a send, a saved quick text or a cancel; the two error alerts return
        // earlier.
        onSessionEnd();
    }
}
