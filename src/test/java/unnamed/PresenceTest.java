package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Peer;

/** Contacts' presence in alice's main window, as bob and carol (the test's peers) change theirs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresenceTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice@example.com", "alicepass");
        bob = Phone.peer("bob@example.com", "bobpass");
    }

    static int icon(String group, String contact) {
        FormItem g = Phone.group(group);
        // -1 when the group or contact is missing, so waitFor keeps polling instead of throwing.
        return g == null || g.findOption(contact) == null ? -1 : g.findOption(contact).imageIndex;
    }

    @Test
    public void a_aContactsStatusChangesItsRow() throws Exception {
        // Bob signed in during signIn. 4357 and 4361 are the icons the other tests call available
        // and busy.
        Phone.waitFor("bob online", () -> icon("Online", "bob@example.com") == 4357);
        bob.setPresence(true, "DISCREET");
        Phone.waitFor("bob busy", () -> icon("Online", "bob@example.com") == 4361);
        // A status change within Online moves no one out of it.
        assertEquals("Online (1)", Phone.group("Online").getText());
    }

    @Test
    public void b_anAlertContactGivesAnInfoLineInItsChat() throws Exception {
        Phone.focus("bob@example.com");
        Phone.press(Phone.command("Alert me"));
        // The alert flag is set on the focused contact.
        assertTrue(MainController.instance.session.contactList.isAlert("bob@example.com"));
        bob.setPresence(true, "AVAILABLE");
        Phone.waitFor("the info line", () -> ActiveChats.chatList.getRecordSize("bob@example.com") > 0);
        String line = ActiveChats.chatList.load("bob@example.com")[0];
        assertTrue(line, line.endsWith("Bob Online"));
        // The flag is cleared after one alert.
        assertFalse("the alert is given once", MainController.instance.session.contactList.isAlert("bob@example.com"));
    }

    @Test
    public void c_moodAliasAndAvailabilityAreReadIntoTheContactList() throws Exception {
        Peer carol = Phone.peer("carol@example.com", "carolpass");
        // Arguments are name and value pairs.
        carol.setPresence("UserAvailability", "NOT_AVAILABLE", "StatusMood", "SAD", "Alias", "Caz");
        Phone.waitFor("carol's row", () -> icon("Online", "carol@example.com") == 4361);
        ContactList contacts = MainController.instance.session.contactList;
        assertEquals("NOT_AVAILABLE", contacts.getStatusByName("carol@example.com"));
        // Index 2 of moodIconIds is the icon expected for SAD.
        assertEquals(ContactList.moodIconIds[2], contacts.getMoodIconId("carol@example.com"));
        // The alias replaces the shown name.
        assertEquals("Caz", Phone.group("Online").findOption("carol@example.com").getText());
        carol.logout();
        Phone.waitFor("carol offline", () -> icon("Offline", "carol@example.com") == 4365);
        // Once carol is offline, bob is the only one left online.
        assertEquals("Online (1)", Phone.group("Online").getText());
    }

    @Test
    public void d_aContactsMoodShowsInItsInfoWhateverElseItPublishes() throws Exception {
        // An empty ContactInfo is published beside the mood, and the mood must still be read.
        Phone.peer("carol@example.com", "carolpass").setPresence("StatusMood", "ANXIOUS", "ContactInfo", "");
        Phone.waitFor("carol's mood", () -> MainController.instance.session.contactList
                .getMoodIconId("carol@example.com") == ContactList.moodIconIds[11]);
        // focus() searches the current screen, so the main window must be up first.
        Phone.waitFor("the main window", () -> Phone.list() == MainController.instance.loginFlow.getScreen());
        Phone.focus("carol@example.com");
        Phone.press(Phone.command("Contact info"));
        // Whitespace is collapsed, since text() joins label and text with a space or a line break.
        assertTrue(Phone.text(), Phone.text().replaceAll("\\s+", " ").contains("Mood Anxious"));
    }
}
