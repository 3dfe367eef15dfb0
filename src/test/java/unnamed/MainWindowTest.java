package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.oz.mobile.libraries.application.MobileClient;

import stubs.Peer;
import stubs.WvServer;

/** The main window after sign-in (alice, who has blocked carol beforehand). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.watchLog();
        // The server is started here, so alice's block is on it before the client's sign-in.
        // Phone.start then reuses this server.
        Phone.server = WvServer.start(0, "stubs/accounts.txt", 0);
        Peer alice = Phone.peer("alice@example.com", "alicepass");
        alice.block("carol@example.com");
        alice.logout();
        Phone.signIn("alice@example.com", "alicepass");
    }

    @Test
    public void a_showsOwnStatusTheContactListsAndTheBlocked() throws Exception {
        // The header is the item right after headItem. 4357 is the icon the message calls
        // available.
        Item header = ((ItemList) MainController.instance.loginFlow.screen).headItem.previous;
        assertEquals("the header shows own status: available", 4357, ((LabelItem) header).iconId);
        assertEquals("Recent chats (0)", Phone.group("Recent chats").getText());
        assertEquals("one group per contact list", "friends", Phone.group("Online").label);
        assertEquals("Offline (1)", Phone.group("Offline").getText());
        assertEquals("Bob", Phone.group("Offline").findOption("bob@example.com").getText());
        assertEquals("Blocked (1)", Phone.group("Blocked").getText());
        assertEquals(4366, Phone.group("Blocked").findOption("carol@example.com").imageIndex);
    }

    /** the Options soft key on a contact, then Select on one of its options */
    static void option(String contact, String label) throws Exception {
        Phone.focus(contact);
        Phone.list().onKeyPressed(-6);
        Phone.waitFor("the options", () -> Phone.shows("Options"));
        // With no label, the first option stays focused, and Select runs it: the chat.
        if (label != null) {
            Phone.focus(label);
        }
        Phone.list().onKeyPressed(-5);
    }

    @Test
    public void b_aContactsOptionsOpenTheirScreens() throws Exception {
        String[][] screens = {{"Contact info", "Contact info"}, {"Block", "Block Bob?"},
            {"Delete contact", "Delete Bob from"}, {"Edit nickname", "Edit nickname"}};
        for (String[] option : screens) {
            option("bob@example.com", option[0]);
            Phone.waitFor(option[0], () -> Phone.shows(option[1]));
            // This returns to the main window, so each option starts from the same screen.
            MainController.instance.loginFlow.onSessionEnd();
        }
        option("bob@example.com", null);
        Phone.waitFor("the chat with bob, the first option", () -> Phone.list() != null && Phone.list().listener instanceof ChatSender);
    }

    @Test
    public void c_listingTheContactsAgainDoesNotDuplicateThem() throws Exception {
        // This leaves the chat opened by the previous test.
        MainController.instance.loginFlow.onSessionEnd();
        // The count is taken before the refresh, so the wait below sees a new search.
        int searches = Phone.logged("alice@example.com: Search-Request");
        // what MainController's refreshCommand runs: service, capabilities, lists, ListManage ... while the window is up
        MainController.instance.session.startServiceNegotiation();
        // Both a new search and no request in flight, so the lists are fully processed.
        Phone.waitFor("the lists again", () -> Phone.logged("alice@example.com: Search-Request") > searches
                && MobileClient.sessionManager.transport.getRequestsOf(MainController.instance.session, new Vector()) == 0);
        FormItem offline = Phone.group("Offline");
        assertEquals("Offline (1)", offline.getText());
        assertNotNull(offline.findOption("bob@example.com"));
        // One entry means firstOption has no next one.
        assertTrue("bob is listed once", offline.firstOption.nextOption == null);
        assertEquals("Blocked (1)", Phone.group("Blocked").getText());
    }
}
