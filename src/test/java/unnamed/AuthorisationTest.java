package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Peer;

/** Presence authorisation on carol's phone (carol's presence needs authorisation): bob asks to see it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AuthorisationTest {
    private static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("carol@example.com", "carolpass");
        bob = Phone.peer("bob@example.com", "bobpass");
    }

    @Test
    public void a_policyMyContactsDeniesOthersWithoutAsking() throws Exception {
        // Config 11 is 0 for this test only. The finally puts back 2, the value test b runs under
        // when carol is asked.
        AppConfig.setConfigInt((short) 11, 0);
        try {
            bob.call("SubscribePresence-Request", "User/UserID", "wv:carol@example.com");
            assertTrue(presenceSeenByBob().contains("NOT_AVAILABLE"));
            assertFalse(questionShown());
        } finally {
            AppConfig.setConfigInt((short) 11, 2);
        }
    }

    @Test
    public void b_askedUserDeniesThenAccepts() throws Exception {
        // The question must come back for the second request, since the first answer removed it.
        assertTrue(answer(false).contains("NOT_AVAILABLE"));
        assertTrue(answer(true).contains(">AVAILABLE<"));
    }

    /** bob asks, carol answers the question entry of her recent chats; what bob then sees of carol */
    private static String answer(boolean allow) throws Exception {
        bob.call("SubscribePresence-Request", "User/UserID", "wv:carol@example.com");
        Phone.waitFor("the question", AuthorisationTest::questionShown);
        ItemList main = (ItemList) MainController.instance.loginFlow.getScreen();
        // The entry is looked for only once the main window is shown again.
        Phone.waitFor("the main window", () -> Phone.list() == main);
        FormItem recent = null;
        // Walks back from the head item with no null check. It relies on the wait above, which
        // ensured bob's question entry exists.
        for (Item it = main.headItem; recent == null; it = it.previous) {
            if (it instanceof FormItem && ((FormItem) it).findOption("?bob@example.com") != null) {
                recent = (FormItem) it;
            }
        }
        recent.setFocusedOption(recent.findOption("?bob@example.com"));
        main.setSelectedItem(recent);
        Phone.press(Phone.command("Open"));
        assertTrue(Phone.text(), Phone.text().trim().replaceAll("\\s+", " ")
                .contains("Authorization request bob@example.com wants to see your status. Allow?"));
        if (allow) {
            Phone.press(Phone.command("Yes"));
        } else {
            // Denying goes through the key, not a command.
            Phone.list().onKeyPressed(-7);   // the right soft key: No
        }
        assertFalse(questionShown());
        return presenceSeenByBob();
    }

    private static boolean questionShown() {
        return Arrays.asList(ActiveChats.getChatNames()).contains("?bob@example.com");
    }

    /** the presence notifications bob gets next */
    private static String presenceSeenByBob() throws Exception {
        String got = "";
        // Polls every 200 ms until a PresenceNotification arrives and fails after 60 s. Anything
        // polled before it stays in the returned text.
        for (long end = System.currentTimeMillis() + 60000; !got.contains("PresenceNotification"); Thread.sleep(200)) {
            got += bob.poll();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("bob got no presence of carol");
            }
        }
        return got;
    }
}
