package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The strings the client reads from the built /im.lng, through LocalizedStrings as the phone does. */
public class ResourcesTest {
    @Test
    public void readsStaticBrandAndFormattedStrings() {
        LocalizedStrings.setBrand("telefonica", "im", 1);
        assertEquals("Alert for this contact cancelled.", LocalizedStrings.getString(0));
        assertEquals("Edit nickname", LocalizedStrings.getString(120));
        assertEquals("Add contact", LocalizedStrings.getString(1000));
        assertEquals("Signing in as alice@example.com...",
                LocalizedStrings.getFormattedString(1024, new String[] {"alice@example.com"}));
    }
}
