package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import stubs.Peer;

/** The alert settings checklist (configs 140 sound, 141 vibration) and their use on an incoming message. */
public class AlertSettingsTest {
    /**
     * Every vibrate call during the class, in order. It is never cleared, so the test compares
     * running totals.
     */
    static final Vector vibrations = new Vector();

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice@example.com", "alicepass");
        final Device device = DeviceFactory.getDevice();
        // Wraps the emulator's device in a proxy that records each vibrate argument and then
        // forwards every call, vibrate included, to the original device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.addElement(args[0]);
                    }
                    // Forwarding keeps the emulator's own behaviour for every method, not only
                    // vibrate.
                    return method.invoke(device, args);
                }));
    }

    /** sets the two choices of the checklist as the user would and confirms it */
    static void alertSettings(boolean sound, boolean vibrate) throws Exception {
        Phone.press(Phone.command("Alert settings"));
        Phone.waitFor("the checklist", () -> Phone.shows("Alert settings"));
        FormItem choices = (FormItem) Phone.list().selectedItem;
        boolean[] now = new boolean[2];
        choices.countSelected(now);
        assertEquals("premarked from config 140", AppConfig.isConfigEnabled((short) 140), now[0]);
        assertEquals("premarked from config 141", AppConfig.isConfigEnabled((short) 141), now[1]);
        // A choice is pressed only where its current mark differs from the wanted one, since
        // pressing it changes the mark.
        if (now[0] != sound) {
            Phone.choose(choices, 0);
        }
        if (now[1] != vibrate) {
            Phone.choose(choices, 1);
        }
        Phone.press(ItemList.okCommand);
        Phone.waitFor("the main window", () -> UiWindowManager.getCurrentScreen() == MainController.instance.loginFlow.screen);
    }

    static void messageFromBob(String text) throws Exception {
        Peer bob = Phone.peer("bob@example.com", "bobpass");
        bob.sendMessage("wv:alice@example.com", text);
        Phone.waitFor("the message", () -> ActiveChats.chatList.getRecordSize("bob@example.com") > 0
                && ActiveChats.chatList.load("bob@example.com")[ActiveChats.chatList.load("bob@example.com").length - 1].endsWith(text));
    }

    @Test
    public void theChecklistStoresTheSettingsThatAlertTheUser() throws Exception {
        alertSettings(false, true);
        assertFalse(AppConfig.isConfigEnabled((short) 140));
        assertTrue(AppConfig.isConfigEnabled((short) 141));
        messageFromBob("first");
        assertEquals("vibrates on a message", 1, vibrations.size());
        alertSettings(true, false);
        assertTrue(AppConfig.isConfigEnabled((short) 140));
        assertFalse(AppConfig.isConfigEnabled((short) 141));
        messageFromBob("second");
        // After the second confirm only sound is on, so the count stays at the one vibration from
        // the first message.
        assertEquals("no more vibration", 1, vibrations.size());
    }
}
