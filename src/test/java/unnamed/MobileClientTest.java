package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.oz.mobile.libraries.application.MobileClient;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobileClientTest {
    @Test
    public void startsOnTheProviderScreen() throws Exception {
        Phone.start("com.oz.mobile.libraries.application.MobileClient", "alice@example.com", "alicepass");
        Phone.waitFor("the provider screen", () -> Phone.shows("Welcome"));
        // 10 is the state the provider screen leaves in MainController.state.
        assertEquals(10, MainController.state);
    }

    @Test
    public void thenBackOnItEndsTheMidlet() throws Exception {
        // This runs after startsOnTheProviderScreen (name order) on the same phone.
        Phone.press(MainController.instance.backCommand);
        Phone.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MobileClient));
        assertEquals(1, AppConfig.getConfigInt((short) 127));
    }
}
