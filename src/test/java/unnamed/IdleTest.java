package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Peer;

/**
 * Idle time as MainController's background thread counts it (config 16 from IdleTimeBeforeBackground = 1
 * minute, AutoAway = 30 s). The test sets the idle seconds the thread would have counted and wakes the thread
 * instead of waiting its 20 s turns.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IdleTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice@example.com", "alicepass", "AutoAway: 30", "IdleTimeBeforeBackground: 1", "EngineSleep: 100");
        bob = Phone.peer("bob@example.com", "bobpass");
        bob.poll();
    }

    /** wakes the idle check from its wait and waits until it has waited again */
    static void idleCheck() throws Exception {
        Field field = MainController.class.getDeclaredField("backgroundThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(MainController.instance);
        // A notify sent while the thread is not waiting is lost, so the check would not run and
        // the later wait would time out.
        Phone.waitFor("the idle check waiting", () -> thread.getState() == Thread.State.TIMED_WAITING);
        // notify needs MainController.instance's monitor held, or it throws
        // IllegalMonitorStateException.
        synchronized (MainController.instance) {
            MainController.instance.notify();
        }
        // A check that ends the session may never wait again, so a terminated thread or a null
        // loginFlow also counts as done.
        Phone.waitFor("the idle check done", () -> thread.getState() == Thread.State.TIMED_WAITING
                || thread.getState() == Thread.State.TERMINATED || MainController.instance.loginFlow == null);
    }

    static String bobSees() throws Exception {
        StringBuilder seen = new StringBuilder();
        Phone.waitFor("alice's presence", () -> {
            try {
                // Each poll's answer is appended, so a notification from an earlier poll stays in
                // the result.
                seen.append(bob.poll());
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
            return seen.indexOf("PresenceNotification") >= 0;
        });
        return seen.toString();
    }

    @Test
    public void a_autoAwayAfterTheIdleTimeAndBackOnActivity() throws Exception {
        // 40 s is past AutoAway (30 s) but under the one-minute limit, so only auto-away follows
        // and no prompt.
        MainController.instance.idleTime = 40;
        Phone.waitFor("away", () -> AppConfig.getConfigInt((short) 7) == 2);
        String seen = bobSees();
        assertTrue(seen, seen.contains("<PresenceValue>NOT_AVAILABLE</PresenceValue>"));
        // Any command counts as activity and must end the auto-away.
        Phone.press(Phone.command("Alert settings"));
        assertEquals("back", 0, AppConfig.getConfigInt((short) 7));
        seen = bobSees();
        assertTrue(seen, seen.contains("<PresenceValue>AVAILABLE</PresenceValue>"));
        Phone.press(ItemList.okCommand);
    }

    @Test
    public void b_theIdlePromptThenExit() throws Exception {
        // 60 s reaches the one-minute limit.
        MainController.instance.idleTime = 60;
        idleCheck();
        assertTrue(Phone.text(), Phone.shows("You have been inactive."));
        Phone.press(MainController.idleCommand);
        idleCheck();
        assertNotNull("cancelled: still running", MainController.instance.loginFlow);
        // 20 is a single 20 s turn counted since the cancel.
        assertEquals(20, MainController.instance.idleTime);
        MainController.instance.idleTime = 60;
        idleCheck();
        assertTrue(Phone.shows("You have been inactive."));
        // A prompt left unanswered through the next check ends the session.
        idleCheck();
        Phone.waitFor("the exit", () -> MainController.instance.loginFlow == null);
        assertTrue(!MainController.instance.session.isLoggedIn());
    }
}
