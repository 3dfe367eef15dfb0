package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MobileClientTest {
    @Test
    public void startsOnTheProviderScreen() throws Exception {
        Phone.start("com.oz.mobile.libraries.application.MobileClient", "alice@example.com", "alicepass");
        Phone.waitFor("the provider screen", () -> Phone.shows("Welcome"));
        assertEquals(10, MainController.state);
    }
}
