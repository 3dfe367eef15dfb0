package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Peer;

/** Saved conversations, from a chat alice had with bob. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedChatsTest {
    private static final String BOB = "bob@example.com";

    /**
     * The tests share the record stores and screens and rely on running in name order. a_ leaves
     * the saved list empty for b_.
     */
    @BeforeClass
    public static void chatWithBob() throws Exception {
        Phone.signIn("alice@example.com", "alicepass");
        Peer bob = Phone.peer(BOB, "bobpass");
        bob.sendMessage("alice@example.com", "first line");
        bob.sendMessage("alice@example.com", "second line");
        // Both lines must be in the recent chat first, so every save in these tests holds two
        // lines.
        Phone.waitFor("bob's lines", () -> ActiveChats.chatList.load(BOB).length == 2);
        MainController.instance.loginFlow.onSessionEnd();
    }

    @Test
    public void a_aChatIsSavedListedOpenedRenamedAndDeleted() throws Exception {
        // The name is taken before saving because save() accepts the offered name unchanged. The
        // store is then read under this name.
        String name = AppConfig.buildUniqueName(BOB);
        save();
        // The saved copy holds the same lines as the recent chat.
        assertArrayEquals(ActiveChats.chatList.load(BOB), SavedItemsScreen.store.load(name));

        Phone.press(Phone.command("Saved chats"));
        Phone.focus(name);
        Phone.press(Phone.command("Open"));
        Phone.waitFor("the saved chat", () -> Phone.shows("second"));
        // A saved chat opens without a Write command.
        assertFalse(Phone.text(), offers("Write"));
        Phone.press(ItemList.backCommand);

        Phone.focus(name);
        Phone.press(Phone.command("Rename"));
        ((FormItem) Phone.list().selectedItem).setTextAndCaret("talk with bob");
        Phone.press(Phone.command("OK"));
        Phone.waitFor("the renamed entry", () -> Phone.list().listener instanceof SavedItemsScreen && Phone.shows("talk with bob"));
        // A rename moves the record: the old key is gone and the new key holds both lines.
        assertFalse(SavedItemsScreen.store.containsKey(name));
        assertEquals(2, SavedItemsScreen.store.load("talk with bob").length);

        Phone.press(ItemList.backCommand);
        Phone.press(Phone.command("Saved chats"));
        // Only one chat is saved at this point, so no entry is focused before Delete.
        Phone.press(Phone.command("Delete"));
        Phone.press(Phone.command("OK"));
        Phone.waitFor("the empty list", () -> Phone.list().listener instanceof SavedItemsScreen && Phone.shows("(empty)"));
        assertEquals(0, SavedItemsScreen.store.getKeys().length);
    }

    /**
     * This runs after a_ has deleted every saved chat, so the list is empty here.
     */
    @Test
    public void b_theEmptyListOffersNothingAndReturnsToTheMainWindow() throws Exception {
        assertFalse(offers("Open"));
        Phone.press(ItemList.selectCommand);
        assertTrue(Phone.list() == MainController.instance.loginFlow.getScreen());
    }

    @Test
    public void c_aNameInUseIsRefusedWhenSavingAndWhenRenaming() throws Exception {
        String first = AppConfig.buildUniqueName(BOB);
        save();
        // Saving again under the first name must be refused, and the store must keep a single
        // entry.
        Phone.press(Phone.command("Save chat"));
        ((FormItem) Phone.list().selectedItem).setTextAndCaret(first);
        Phone.press(Phone.command("OK"));
        assertTrue(Phone.shows("Name already in use."));
        Phone.press(Phone.command("OK"));
        assertEquals(1, SavedItemsScreen.store.getKeys().length);

        String second = AppConfig.buildUniqueName(BOB);
        save();
        Phone.press(Phone.command("Saved chats"));
        Phone.focus(second);
        Phone.press(Phone.command("Rename"));
        ((FormItem) Phone.list().selectedItem).setTextAndCaret(first);
        Phone.press(Phone.command("OK"));
        assertTrue(Phone.shows("Name already in use."));
        // A refused rename keeps both entries under their own names.
        assertTrue(SavedItemsScreen.store.containsKey(first) && SavedItemsScreen.store.containsKey(second));
        Phone.press(Phone.command("OK"));
        Phone.press(ItemList.backCommand);
    }

    @Test
    public void d_aFullStoreRefusesTheSave() throws Exception {
        // Fills the store with one-line entries until the free space is no more than the size of
        // bob's recent-chat record, so the save below cannot fit.
        for (int i = 0; SavedItemsScreen.store.getFreeSpace() > ActiveChats.chatList.getRecordSize(BOB); i++) {
            SavedItemsScreen.store.putAll("filler " + i, new String[] {"x"});
        }
        int saved = SavedItemsScreen.store.getKeys().length;
        Phone.focus(BOB);
        Phone.press(Phone.command("Save chat"));
        assertTrue(Phone.shows("Not enough memory."));
        // The refused save adds no key.
        assertEquals(saved, SavedItemsScreen.store.getKeys().length);
    }

    /** saves bob's chat from the recent chats under the name offered */
    private static void save() throws Exception {
        // Save chat is looked up on the current screen, so the previous prompt must have closed
        // first.
        Phone.waitFor("the main window", () -> Phone.list() == MainController.instance.loginFlow.getScreen());
        Phone.focus(BOB);
        Phone.press(Phone.command("Save chat"));
        Phone.press(Phone.command("OK"));
        assertTrue(Phone.shows("Chat saved."));
        // Returns only once the main window is back, so the caller's next step starts from it.
        Phone.waitFor("the main window", () -> Phone.list() == MainController.instance.loginFlow.getScreen());
    }

    private static boolean offers(String label) throws Exception {
        try {
            Phone.command(label);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
