package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sign-in with no account in the JAD: buildAuthArgs' sign-in screen takes user and password and signs in. */
public class SignInScreenTest {

    @Test
    public void theSignInScreenSignsInWithWhatWasTyped() throws Exception {
        Phone.start("com.oz.mobile.libraries.application.MobileClient", "", "");
        Phone.waitFor("the provider screen", () -> Phone.shows(LocalizedStrings.getString(72)));
        Phone.press(MainController.instance.selectProviderCommand);
        Phone.waitFor("the sign-in screen", () -> Phone.shows(LocalizedStrings.getString(1028)));
        String[] typed = {"bob@example.com", "bobpass"};
        int field = 0;
        // Walks from headItem along previous. The code 2 items are filled in the order met: user
        // first, then password.
        for (Item item = Phone.list().headItem; item != null; item = item.previous) {
            if (item.code == 2) {
                ((FormItem) item).setTextAndCaret(typed[field++]);   // as the field's text editor does on OK
            }
        }
        // Exactly two such fields must exist, or the typed values went to the wrong places.
        assertEquals(2, field);
        Phone.press(MainController.loginCommand);
        Phone.waitFor("the main window", () -> MainController.state == 3 && MainController.instance.loginFlow != null
                && UiWindowManager.getCurrentScreen() == MainController.instance.loginFlow.screen
                && Phone.group("Offline") != null && Phone.group("Offline").findOption("alice@example.com") != null);
        // The typed user, not the JAD's empty one, is what gets stored.
        assertEquals("bob@example.com", AppConfig.getConfigString((short) 101));
    }
}
