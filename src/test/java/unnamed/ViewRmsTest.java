package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.oz.mobile.imtest.util.ViewRms;

/** The ViewRms MIDlet lists the suite's record stores, shows one as text and hex, and deletes it. */
public class ViewRmsTest {
    static ViewRms viewer;

    static Displayable current() {
        return Display.getDisplay(viewer).getCurrent();
    }

    /** presses the soft-key command with that label on the current screen */
    static void press(String label) throws Exception {
        // Displayable has no public way to list its commands, so its declared getCommands is
        // called through reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(current())) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) viewer).commandAction((Command) c, current());
                return;
            }
        }
        // A label not on the screen fails the test.
        throw new AssertionError("no command " + label);
    }

    static String shown() {
        StringBuilder all = new StringBuilder();
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            all.append(((StringItem) form.get(i)).getLabel()).append(((StringItem) form.get(i)).getText()).append('\n');
        }
        return all.toString();
    }

    @Test
    public void listsAStoreShowsItsRecordsAndDeletesIt() throws Exception {
        Phone.start("com.oz.mobile.imtest.util.ViewRms", "alice@example.com", "alicepass");
        // The store is made first and the viewer restarted, so the list it builds at start
        // includes this store.
        RecordStore store = RecordStore.openRecordStore("CNT_test", true);
        store.addRecord("hello".getBytes(), 0, 5);
        store.closeRecordStore();
        Phone.restart();
        viewer = (ViewRms) MIDletBridge.getCurrentMIDlet();
        Phone.waitFor("the list of stores", () -> current() instanceof List);
        List list = (List) current();
        // The title must be "U:" with a count of at least 1 and no leading zero, then "A:" with a
        // count.
        assertTrue(list.getTitle(), list.getTitle().matches("U:[1-9][0-9]* A:[0-9]+"));
        int index = 0;
        // If the store is not listed, getString runs past the end and throws.
        while (!list.getString(index).equals("CNT_test")) {
            index++;
        }
        list.setSelectedIndex(index, true);
        viewer.commandAction(List.SELECT_COMMAND, list);
        Phone.waitFor("the records", () -> current() instanceof Form);
        assertEquals("CNT_test", current().getTitle());
        // Each record shows as id, text and byte count. "hello" is 5 bytes and the only record, so
        // the total is also 5b.
        assertTrue(shown(), shown().contains("1: hello (5b)\n") && shown().contains("Records: 1 (5b)\n"));
        press("Bin/Txt");
        // Bin/Txt switches to the same 5 bytes in hex.
        Phone.waitFor("the records in hex", () -> shown().contains("1: 68656c6c6f (5b)\n"));
        press("Back");
        Phone.waitFor("the list again", () -> current() == list);

        // The title is kept so it can be shown to change once the store is gone.
        String before = list.getTitle();
        press("Delete");
        String[] left = RecordStore.listRecordStores();
        // listRecordStores gives null when no store is left at all.
        assertTrue(left == null || !Arrays.asList(left).contains("CNT_test"));
        for (int i = 0; i < list.size(); i++) {
            assertFalse(list.getString(i).equals("CNT_test"));
        }
        assertFalse(before.equals(list.getTitle()));
    }
}
