package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.oz.mobile.libraries.application.MobileClient;

import stubs.Peer;

/** Alice's own status and profile (BlockPage 9), as bob, who has her in his list, sees it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OwnStatusTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice@example.com", "alicepass");
        bob = Phone.peer("bob@example.com", "bobpass");
        bob.poll();
    }

    /** the profile form: its items from the top (title, display name, availability, mood) */
    static Item[] form() {
        Vector items = new Vector();
        // Items run from headItem down through previous. Only codes 2 and 5 are kept, so form[0],
        // form[1] and form[2] are display name, availability and mood as the tests use them.
        for (Item item = Phone.list().headItem; item != null; item = item.previous) {
            if (item.code == 2 || item.code == 5) {
                items.addElement(item);
            }
        }
        Item[] all = new Item[items.size()];
        items.copyInto(all);
        return all;
    }

    static String sentToBob() throws Exception {
        // The main window is back and nothing is in flight, so bob's next poll holds all that was
        // sent.
        Phone.waitFor("the update sent", () -> UiWindowManager.getCurrentScreen() == MainController.instance.loginFlow.screen
                && MobileClient.sessionManager.transport.getRequestsOf(MainController.instance.session, new Vector()) == 0);
        return bob.poll().toString();
    }

    @Test
    public void a_myStatusSendsAvailabilityMoodAndDisplayName() throws Exception {
        Phone.press(Phone.command("My status"));
        Item[] form = form();
        assertSame("the display name is focused", form[0], Phone.list().selectedItem);
        ((FormItem) form[0]).setText("Ally");
        // Choice 1 of availability is sent as DISCREET and stored as 1 in config 7.
        Phone.choose((FormItem) form[1], 1);
        // Choice 1 of mood is sent as HAPPY and stored as 1 in config 129.
        Phone.choose((FormItem) form[2], 1);
        Phone.press(ItemList.okCommand);
        Phone.waitFor("the confirmation", () -> Phone.shows("Status updated."));
        String seen = sentToBob();
        assertTrue(seen, seen.contains("<PresenceValue>DISCREET</PresenceValue>"));
        assertTrue(seen, seen.contains("<PresenceValue>HAPPY</PresenceValue>"));
        assertTrue(seen, seen.contains("<PresenceValue>Ally</PresenceValue>"));
        assertEquals("busy", 1, AppConfig.getConfigInt((short) 7));
        assertEquals("happy", 1, AppConfig.getConfigInt((short) 129));
        assertEquals("Ally", AppConfig.getConfigString((short) 138));
        Item header = ((ItemList) MainController.instance.loginFlow.screen).headItem.previous;
        assertEquals("the header shows busy", 4361, ((LabelItem) header).iconId);
    }

    @Test
    public void b_theHeaderOpensTheProfileAndAnUnchangedOneSendsNothing() throws Exception {
        ItemList main = (ItemList) MainController.instance.loginFlow.screen;
        // The header is the item after headItem.
        main.setSelectedItem(main.headItem.previous);
        Phone.press(ItemList.selectCommand);
        Phone.waitFor("the profile", () -> Phone.shows("My profile"));
        Phone.press(ItemList.okCommand);
        // "[]" is an empty poll: an unchanged profile must send no update.
        assertEquals("[]", sentToBob());
    }
}
