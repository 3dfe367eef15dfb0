package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * What the client reads from its JAR: the strings of the built /im.lng, through LocalizedStrings as the phone does,
 * and the alert sounds.
 */
public class ResourcesTest {
    @Test
    public void readsStaticBrandAndFormattedStrings() {
        // The brand is set before any string is read, since the strings are looked up under it.
        LocalizedStrings.setBrand("telefonica", "im", 1);
        assertEquals("Alert for this contact cancelled.", LocalizedStrings.getString(0));
        assertEquals("Edit nickname", LocalizedStrings.getString(120));
        assertEquals("Add contact", LocalizedStrings.getString(1000));
        assertEquals("Signing in as alice@example.com...",
                LocalizedStrings.getFormattedString(1024, new String[] {"alice@example.com"}));
    }

    @Test
    public void holdsTheAlertSoundsAsMidiFiles() throws Exception {
        for (String name : new String[] {"IMAlert", "ContactAlert"}) {
            byte[] header = new byte[4];
            String path = "/im/icons/telefonica/" + name + ".mid";
            // A missing resource makes this throw, and a file shorter than four bytes makes
            // readFully throw EOFException, so either fails the test.
            new DataInputStream(ResourcesTest.class.getResourceAsStream(path)).readFully(header);
            // Every Standard MIDI File starts with "MThd". The sound's name is the failure
            // message.
            assertEquals(name, "MThd", new String(header, "US-ASCII"));
        }
    }
}
