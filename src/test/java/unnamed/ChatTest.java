package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Peer;

/** One-to-one chat, alice's phone against bob and carol speaking to the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    private static final String BOB = "bob@example.com";
    private static final String CAROL = "carol@example.com";
    private static Peer bob;
    private static Peer carol;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice@example.com", "alicepass");
        bob = Phone.peer(BOB, "bobpass");
        carol = Phone.peer(CAROL, "carolpass");
    }

    @Test
    public void a_messagesGoBothWaysInTheConversation() throws Exception {
        open(BOB);
        Phone.press(Phone.command("Write"));
        ItemList compose = Phone.list();
        // Lays the compose screen out so the selected item has a position before it is checked.
        compose.layout(compose.getWidth(), compose.getHeight());
        assertTrue(compose.selectedItem.posX >= 0);
        // Multi-tap: repeated presses of one key step through its letters, so 4,4 gives h, 3,3
        // gives e and 9,9,9 gives y.
        type('4', '4', '3', '3', '9', '9', '9');    // "hey"
        Phone.press(Phone.command("Smiley"));
        Phone.press(ItemList.selectCommand);        // the first one, :)
        Phone.press(Phone.command("Quick text"));
        Phone.press(ItemList.selectCommand);        // the first one, Hi!
        Phone.press(Phone.command("Send"));
        // The smiley and the quick text are appended straight after the typed text, with no
        // spaces.
        assertTrue(received(bob).contains("<ContentData>hey :)Hi!</ContentData>"));
        assertTrue(Phone.shows("Hi!"));

        bob.sendMessage("alice@example.com", "fine thanks");
        Phone.waitFor("bob's answer in the conversation", () -> Phone.shows("thanks"));
        String[] lines = ActiveChats.chatList.load(BOB);
        assertTrue(lines[lines.length - 1].endsWith("fine thanks"));
        // An incoming line in the open conversation is not counted as unread.
        assertFalse(ActiveChats.hasUnread(BOB));
    }

    @Test
    public void b_aLineIsEncodedWithColourSenderTimeAndSmileysAndWrappedToTheScreen() throws Exception {
        String url = "http://example.com/a/long/address/that/is/wider/than/the/screen";
        bob.sendMessage("alice@example.com", "see :) " + url);
        Phone.waitFor("the line", () -> Phone.shows("http"));
        String[] lines = ActiveChats.chatList.load(BOB);
        String line = lines[lines.length - 1];
        // The stored line keeps its control characters before the sender and in place of the
        // smiley, and they are compared literally.
        assertTrue(line, line.startsWith("\ue103\ue102\ue005Bob:\ue002"));
        assertTrue(line, line.endsWith("see \ue104\ue100 " + url));

        int width = UiWindowManager.getCanvasWidth();
        boolean smiley = false;
        StringBuilder pieces = new StringBuilder();
        // Walks the painted items back from the head. Plain text items (code 0) are collected from
        // the one starting with "http" onwards, so the wrapped pieces must join to exactly the
        // URL.
        for (Item item = Phone.list().headItem; item != null; item = item.previous) {
            FormItem f = item instanceof FormItem ? (FormItem) item : null;
            // A smiley item is recognised by these code and image index values as they stand.
            smiley |= f != null && f.code == 6 && f.imageIndex == 393216;
            if (f != null && f.code == 0 && (pieces.length() > 0 || f.getText().trim().startsWith("http"))) {
                pieces.append(f.getText().trim());
                assertTrue(f.getText(), f.getWidth() <= width);
                assertEquals(0, f.textColor);
            }
        }
        assertTrue(smiley);
        assertEquals(url, pieces.toString());
    }

    @Test
    public void c_aMessageForAnotherChatIsUnreadUntilThatChatIsOpened() throws Exception {
        carol.sendMessage("alice@example.com", "are you there");
        Phone.waitFor("carol's message", () -> ActiveChats.hasUnread(CAROL));
        assertTrue(ItemList.hasOverlay());
        assertFalse(Phone.shows("there"));

        Phone.press(ItemList.backCommand);
        // The list is rebuilt directly so the chat icon reflects carol's unread message.
        MainController.instance.loginFlow.rebuildList();
        // The icon value expected while carol's message is still unread.
        assertEquals(4353, ActiveChats.getChatIcon(CAROL));
        open(CAROL);
        assertTrue(Phone.shows("there"));
        assertEquals("carol", header());    // her name in the list is her address
        // null asks about every chat: none is left unread once carol's is opened.
        assertFalse(ActiveChats.hasUnread(null));
        assertFalse(ItemList.hasOverlay());
        Phone.press(ItemList.backCommand);
    }

    @Test
    public void d_aSendTheServerRefusesShowsARedLine() throws Exception {
        Phone.press(Phone.command("Chat with user ID"));
        ((FormItem) Phone.list().selectedItem).setTextAndCaret("nobody@example.com");
        Phone.press(Phone.command("OK"));
        // chat() is null until a ChatSender screen is shown.
        Phone.waitFor("the conversation", () -> chat() != null);
        Phone.press(Phone.command("Write"));
        type('4', '4');
        Phone.press(Phone.command("Send"));
        Phone.waitFor("the error line", () -> Phone.shows("recipient"));
        for (Item item = Phone.list().headItem; item != null; item = item.previous) {
            if (item instanceof FormItem && ((FormItem) item).getText().contains("recipient")) {
                assertEquals(0x990000, ((FormItem) item).textColor);
            }
        }
    }

    /**
     * Sorts after d_aSend and before e_, so it writes in the conversation with nobody that the
     * previous test opened.
     */
    @Test
    public void d_thenASendThatGetsNoAnswerShowsARedLine() throws Exception {
        String url = AppConfig.getConfigString((short) 103);
        // Binding port 0 and closing it gives a local port with nothing listening, so the send
        // cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppConfig.setConfigString((short) 103, "http://127.0.0.1:" + closed.getLocalPort() + "/wv");
        Phone.press(Phone.command("Write"));
        type('4', '4');
        Phone.press(Phone.command("Send"));
        // Restored right after Send so later tests reach the server again.
        AppConfig.setConfigString((short) 103, url);
        Phone.waitFor("the error line", () -> Phone.shows("Connection"));
    }

    @Test
    public void e_closingAChatRemovesItFromTheRecentChats() throws Exception {
        // Leaves the conversation with nobody opened by the d tests.
        Phone.press(ItemList.backCommand);
        Phone.focus("nobody@example.com");
        Phone.press(Phone.command("Close chat"));
        Phone.press(Phone.command("Yes"));
        assertFalse(ActiveChats.chatList.containsKey("nobody@example.com"));
        MainController.instance.loginFlow.rebuildList();
        for (Item item = Phone.list().headItem; item != null; item = item.previous) {
            assertFalse(item instanceof FormItem && ((FormItem) item).findOption("nobody@example.com") != null);
        }
    }

    @Test
    public void f_aSendWhoseFirstTryFailsIsSentAgain() throws Exception {
        // A local port that drops the first two connections, then relays each later one to the
        // server's HTTP port in both directions.
        ServerSocket flaky = new ServerSocket(0);
        SignInErrorsTest.daemon(() -> {
            flaky.accept().close();   // the first try is dropped, twice: the emulator's HTTP tries a POST again once
            flaky.accept().close();
            while (true) {
                Socket phone = flaky.accept();
                Socket server = new Socket("127.0.0.1", Phone.server.httpPort());
                SignInErrorsTest.daemon(() -> SignInErrorsTest.copy(server.getInputStream(), phone.getOutputStream()));
                SignInErrorsTest.daemon(() -> SignInErrorsTest.copy(phone.getInputStream(), server.getOutputStream()));
            }
        });
        String url = AppConfig.getConfigString((short) 103);
        open(BOB);
        Phone.press(Phone.command("Write"));
        type('4', '4');
        AppConfig.setConfigString((short) 103, "http://127.0.0.1:" + flaky.getLocalPort() + "/wv");
        Phone.press(Phone.command("Send"));
        AppConfig.setConfigString((short) 103, url);
        // Two presses of 4 give the single letter h; it must reach bob despite the dropped
        // connections.
        assertTrue(received(bob).contains("<ContentData>h</ContentData>"));
    }

    private static ChatSender chat() {
        ItemList list = Phone.list();
        return list != null && list.listener instanceof ChatSender ? (ChatSender) list.listener : null;
    }

    private static void open(String contact) throws Exception {
        Phone.focus(contact);
        Phone.press(ItemList.selectCommand);
        // Waits for that contact's conversation, not just any conversation.
        Phone.waitFor("the conversation", () -> chat() != null && chat().chatId.equals(contact));
    }

    /** the name the conversation's header shows, once painted */
    private static String header() throws Exception {
        // renderedText is private, so it is read by reflection. It is polled for up to 60 s and
        // may still be null when returned.
        java.lang.reflect.Field shown = LabelItem.class.getDeclaredField("renderedText");
        shown.setAccessible(true);
        Item item = Phone.list().headItem;
        // No null check: the conversation screen is expected to hold a LabelItem.
        while (!(item instanceof LabelItem)) {
            item = item.previous;
        }
        for (long end = System.currentTimeMillis() + 60000; shown.get(item) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        return (String) shown.get(item);
    }

    /** presses the keys of the phone's keypad on the focused field */
    private static void type(char... keys) {
        for (char key : keys) {
            Phone.list().onKeyPressed(key);
        }
    }

    /** what the stand-in delivered to that user, waiting for a NewMessage */
    private static String received(Peer user) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        String all = "";
        // Returns whatever arrived even if no NewMessage came within 60 s; the caller's contains
        // check then fails.
        while (!all.contains("NewMessage") && System.currentTimeMillis() < end) {
            all += user.poll();
            Thread.sleep(100);
        }
        return all;
    }
}
