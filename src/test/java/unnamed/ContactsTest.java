package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wv.WV;

import stubs.Peer;

/** Contacts on bob's phone: add a contact (search, ListManage), contact info, nickname, remove. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    private static Peer carol;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("bob@example.com", "bobpass");
        carol = Phone.peer("carol@example.com", "carolpass");
    }

    @Test
    public void a_addsTheUserTheSearchFindsToTheList() throws Exception {
        // The address goes into the add form's field; OK starts the search.
        openAddForm().setTextAndCaret("carol@example.com");
        Phone.press(ItemList.okCommand);
        Phone.waitFor("the confirmation", () -> says("carol added to your contacts."));
        assertTrue(contacts().isInGroup("carol@example.com", "friends"));
        Phone.waitFor("the main window", () -> Phone.list() == main());
        assertNotNull(Phone.groupOf("carol@example.com"));
        // Adding carol sends her a request naming bob.
        assertTrue("carol is asked to authorise bob", carol.poll().toString().contains("wv:bob@example.com"));
    }

    @Test
    public void b_addFormChecksTheAddressBeforeSearching() throws Exception {
        FormItem address = openAddForm();
        Phone.press(ItemList.okCommand);
        // An empty address is not searched: the focus stays on the field.
        assertSame("an empty address keeps the focus", address, Phone.list().selectedItem);

        address.setTextAndCaret("alice@example.com");
        Phone.press(ItemList.okCommand);
        Phone.waitFor("the duplicate alert", () -> says("This contact is already in your list."));

        Phone.waitFor("the main window", () -> Phone.list() == main());
        openAddForm().setTextAndCaret("nobody@example.com");
        Phone.press(ItemList.okCommand);
        Phone.waitFor("the no-match alert", () -> says("Invalid or unknown user ID."));
        // An unknown user is not added, so indexOf gives -1.
        assertEquals(-1, contacts().indexOf("nobody@example.com"));
    }

    @Test
    public void c_addRefusedByTheServerShowsTheReason() throws Exception {
        Phone.waitFor("the main window", () -> Phone.list() == main());
        openAddForm();
        // The server never answers with 403 or 531, so these answers are fed to the add page's
        // handler directly.
        BlockPage page = (BlockPage) Phone.list().listener;
        // the page's answer handler, as the transport calls it
        page.handle(0, "", answer("ListManage-Response", 403), new Integer(0));
        Phone.waitFor("the list-full alert", () -> says("Your contact list is full."));
        // The same page handles a second answer after the first alert.
        page.handle(0, "", answer("ListManage-Response", 531), new Integer(0));
        Phone.waitFor("the unknown-user alert", () -> says("Invalid or unknown user ID."));
    }

    @Test
    public void d_contactInfoAndNickname() throws Exception {
        Phone.waitFor("the main window", () -> Phone.list() == main());
        Phone.focus("alice@example.com");
        Phone.press(Phone.command("Contact info"));
        assertTrue(Phone.text(), says("Status Offline") && says("User ID alice@example.com"));
        Phone.press(Phone.command("Edit nickname"));
        ((FormItem) Phone.list().selectedItem).setTextAndCaret("Ally");
        Phone.press(Phone.command("OK"));
        Phone.waitFor("the confirmation", () -> says("Contact updated."));
        Phone.waitFor("the contact info again", () -> says("Contact info Nickname Ally"));
        assertEquals("Ally", contacts().getNicknameByName("alice@example.com"));
        Phone.press(ItemList.okCommand);
        // Back in the main window the contact's entry shows the nickname instead of the address.
        assertEquals("Ally", Phone.groupOf("alice@example.com").findOption("alice@example.com").getText());
    }

    @Test
    public void e_removedContactLeavesListsAndMainWindow() throws Exception {
        Phone.waitFor("the main window", () -> Phone.list() == main());
        Phone.focus("carol@example.com");
        Phone.press(Phone.command("Delete contact"));
        assertTrue(Phone.text(), says("Delete carol from your contacts?"));
        Phone.press(Phone.command("OK"));
        Phone.waitFor("the confirmation", () -> says("carol removed from your contacts."));
        assertEquals(-1, contacts().indexOf("carol@example.com"));
        Phone.waitFor("the main window", () -> Phone.list() == main());
        assertNull(Phone.groupOf("carol@example.com"));
        // Removal is checked in the stored CNT record as well as in the list.
        assertFalse(contacts().store.load("CNT")[0].contains("carol"));
    }

    @Test
    public void f_contactInfoOfAChatWithSomeoneNotInTheList() throws Exception {
        carol.sendMessage("wv:bob@example.com", "Hi");
        Phone.waitFor("carol's chat", () -> Phone.groupOf("carol@example.com") != null);
        // A chat from someone outside the list gives a main-window entry but no groups.
        assertEquals(0, contacts().getGroupsOf("carol@example.com").length);
        assertFalse(contacts().isInGroup("alice@example.com", "work"));
        Phone.focus("carol@example.com");
        Phone.press(Phone.command("Contact info"));
        assertTrue(Phone.text(), says("Mood No mood") && says("User ID carol@example.com"));
    }

    @Test
    public void g_aContactRemovedByNameLeavesItsLists() throws Exception {
        // The next contact added must start in no group, whatever index addContact gives it.
        contacts().addToGroup("dave@example.com", "friends");
        contacts().removeContact("dave@example.com");
        assertEquals(0, contacts().getGroupsOfIndex(contacts().addContact("erin@example.com")).length);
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

    private static FormItem openAddForm() throws Exception {
        Phone.press(Phone.command("Add contact"));
        return (FormItem) Phone.list().selectedItem;
    }


    /** a server answer the stand-in never gives: that primitive with that result code, in WBXML */
    private static Response answer(String primitive, int code) throws Exception {
        // All eleven WV tag pages are registered, 0 to A, so every tag in the path can be encoded.
        WbxmlSerializer s = new WbxmlSerializer();
        String[][] pages = {WV.tagTablePage0, WV.tagTablePage1, WV.tagTablePage2, WV.tagTablePage3, WV.tagTablePage4,
            WV.tagTablePage5, WV.tagTablePage6, WV.tagTablePage7, WV.tagTablePage8, WV.tagTablePage9, WV.tagTablePageA};
        for (int i = 0; i < pages.length; i++) {
            s.setTagTable(i, pages[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.setOutput(out, "UTF-8");
        s.startDocument("UTF-8", null);
        // Opened from the message root down to Code, then closed in reverse so the nesting
        // matches.
        String[] path = {"WV-CSP-Message", "Session", "Transaction", "TransactionContent", primitive, "Result", "Code"};
        for (String tag : path) {
            s.startTag(null, tag);
        }
        s.text(String.valueOf(code));
        for (int i = path.length - 1; i >= 0; i--) {
            s.endTag(null, path[i]);
        }
        s.endDocument();
        return BinaryResponse.fromBytes(out.toByteArray());
    }
}
