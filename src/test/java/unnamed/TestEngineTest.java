package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.oz.mobile.imtest.TestEngine;

/** The on-device tests run by the TestEngine MIDlet's commands. */
public class TestEngineTest {

    static String log(Form form) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            StringItem item = (StringItem) form.get(i); // null while the engine's thread is still appending it
            all.append(item == null ? "" : item.getText());
        }
        return all.toString();
    }

    @Test
    public void testShowsAMarkPerTestAndTheFailuresThenClearLogAndExit() throws Exception {
        Phone.start("com.oz.mobile.imtest.TestEngine", "alice@example.com", "alicepass");
        TestEngine engine = (TestEngine) MIDletBridge.getCurrentMIDlet();
        engine.commandAction(engine.testCommand, engine.form);
        // The second press comes while the first run is still going, and the in-progress notice is
        // shown.
        engine.commandAction(engine.testCommand, engine.form);
        assertTrue(log(engine.form).contains("Test in progress - please wait"));
        Phone.waitFor("the run", () -> log(engine.form).contains("Done."));

        int marks = 0, fails = 0;
        for (int i = 0; i < engine.form.size(); i++) {
            String text = ((StringItem) engine.form.get(i)).getText();
            marks += text.equals(".") || text.equals("F") ? 1 : 0;
            fails += text.equals("F") ? 1 : 0;
        }
        // One "." or "F" per test, and there are five tests.
        assertEquals(5, marks);
        // Each failure logs one "Assertion test_equalId". split gives one piece more than there
        // are matches, unless the log ends with one.
        assertEquals(fails, log(engine.form).split("Assertion test_equalId").length - 1);

        engine.commandAction(engine.clearLogCommand, engine.form);
        // Clear log empties the form.
        assertEquals(0, engine.form.size());
        engine.commandAction(engine.exitCommand, engine.form);
        Phone.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof TestEngine));
    }
}
