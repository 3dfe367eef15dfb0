package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Peer;

/** Blocking on alice's phone: block bob (BlockEntity, block list, hidden presence), then unblock him. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlockTest {
    private static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice@example.com", "alicepass");
        bob = Phone.peer("bob@example.com", "bobpass");
    }

    @Test
    public void a_blockedUserMovesToBlockedAndCannotWrite() throws Exception {
        Phone.waitFor("bob online", () -> Phone.groupOf("bob@example.com") != null);
        // Drains what bob has received so far, so the poll after blocking sees only the presence
        // change.
        bob.poll();
        Phone.focus("bob@example.com");
        Phone.press(Phone.command("Block"));
        assertTrue(Phone.text(), says("Block Bob?"));
        Phone.press(Phone.command("OK"));
        Phone.waitFor("the confirmation", () -> says("Bob has been blocked."));
        Phone.waitFor("the main window", () -> Phone.list() == main());
        assertTrue(contacts().isBlocked("bob@example.com"));
        assertTrue(Phone.groupOf("bob@example.com").getText(), Phone.groupOf("bob@example.com").getText().startsWith("Blocked"));
        assertTrue("alice's presence hidden from bob", bob.poll().toString().contains("NOT_AVAILABLE"));
        // String concatenation turns the send result into text whatever its type. The refusal is
        // expected to carry 532.
        assertTrue("refused", ("" + bob.sendMessage("wv:alice@example.com", "hello?")).contains("532"));
        // Nothing signals that a refused message was dropped, so the test waits a fixed 1.5 s
        // before checking no chat appeared.
        Thread.sleep(1500);
        assertFalse(Arrays.asList(ActiveChats.getChatNames()).contains("bob@example.com"));
    }

    @Test
    public void b_unblockedUserIsBackAndCanWrite() throws Exception {
        // Relies on test a having blocked bob; NAME_ASCENDING keeps that order.
        Phone.focus("bob@example.com");
        Phone.press(Phone.command("Unblock"));
        Phone.press(Phone.command("OK"));
        Phone.waitFor("the confirmation", () -> says("Bob has been unblocked."));
        Phone.waitFor("the main window", () -> Phone.list() == main());
        assertFalse(contacts().isBlocked("bob@example.com"));
        assertFalse(Phone.groupOf("bob@example.com").getText().startsWith("Blocked"));
        // The poll after unblocking must show alice as available again.
        assertTrue("alice's presence shown to bob", bob.poll().toString().contains(">AVAILABLE<"));
        bob.sendMessage("wv:alice@example.com", "hello again");
        Phone.waitFor("bob's message", () -> Arrays.asList(ActiveChats.getChatNames()).contains("bob@example.com"));
    }

    /** whether the screen shows the text, however its lines are wrapped */
    private static boolean says(String text) {
        return Phone.text().trim().replaceAll("\\s+", " ").contains(text);
    }

    private static ContactList contacts() {
        return MainController.instance.session.contactList;
    }

    private static ItemList main() {
        return (ItemList) MainController.instance.loginFlow.getScreen();
    }
}
