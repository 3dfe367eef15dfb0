package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.oz.mobile.libraries.application.MobileClient;

/**
 * Sign-in with the account of the JAD: provider screen, sign in to the main window, sign out, sign in again,
 * and a new start of the MIDlet on the same record stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    static void waitForTheMainWindow() throws InterruptedException {
        Phone.waitFor("the main window", () -> MainController.instance.loginFlow != null
                && UiWindowManager.getCurrentScreen() == MainController.instance.loginFlow.screen
                && MobileClient.sessionManager.transport.getRequestsOf(MainController.instance.session, new Vector()) == 0);
        assertEquals(3, MainController.state);
        assertNotNull(Phone.group("Offline").findOption("carol@example.com"));
    }

    @Test
    public void a_acceptOnTheProviderScreenSignsInToTheMainWindow() throws Exception {
        // Watching starts before sign-in, so the whole exchange is in the log that Phone.logged
        // searches.
        Phone.watchLog();
        Phone.signIn("alice@example.com", "alicepass");
        assertEquals(2, AppConfig.getConfigInt((short) 127));
        waitForTheMainWindow();
        assertTrue(MainController.instance.session.isLoggedIn());
        assertEquals("the password in the log, as text or in a dump", 0, Phone.logged("alicepass") + Phone.logged("616c69636570617373"));
    }

    /**
     * Runs after a_, on the session it signed in. The tests run in name order.
     */
    @Test
    public void b_signOutAfterTheConfirmationShowsTheLoggedOutPrompt() throws Exception {
        Phone.press(Phone.command(LocalizedStrings.getString(1029)));
        Phone.waitFor("the confirmation", () -> Phone.shows(LocalizedStrings.getString(1018)));
        Phone.press(Phone.command(LocalizedStrings.getString(40)));
        Phone.waitFor("the logged-out prompt", () -> Phone.shows(LocalizedStrings.getString(1005)));
        assertFalse(MainController.instance.session.isLoggedIn());
        // Sign-out clears loginFlow. waitForTheMainWindow waits for it to be set again.
        assertNull(MainController.instance.loginFlow);
    }

    @Test
    public void c_okOnTheLoggedOutPromptSignsInAgain() throws Exception {
        Phone.press(MainController.okCommand);
        waitForTheMainWindow();
    }

    @Test
    public void d_aNewStartKeepsTheSettingsAndSignsInWithoutTheProviderScreen() throws Exception {
        MobileClient first = (MobileClient) MobileClient.midlet;
        // destroyApp ends the MIDlet, but the record stores remain for the next start.
        first.destroyApp(true);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MobileClient);
        // Reads alice's contact store directly, to show carol was saved before the restart.
        String[] contacts = new PersistentStore("CNT_alice@example.com", -1, -1, false).load("CNT");
        assertTrue(contacts.length == 1 && contacts[0].indexOf("carol@example.com") >= 0);

        Phone.restart();
        assertNotNull(MobileClient.midlet);
        assertTrue(MobileClient.midlet != first);
        waitForTheMainWindow();
        // With the settings kept, the restart skips the provider screen, so its command is never
        // made.
        assertNull(MainController.instance.selectProviderCommand);
        assertEquals("alice@example.com", AppConfig.getConfigString((short) 101));
    }

    @Test
    public void e_aShortAnswerThatIsNotWbxmlIsNoResponse() {
        // Two bytes that are not WBXML give null rather than an exception.
        assertNull(BinaryResponse.fromBytes(new byte[] {'O', 'K'}));
    }
}
