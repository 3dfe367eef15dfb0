package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.oz.mobile.libraries.application.MobileClient;


/**
 * The session's timer (SessionManager.startPollingTimer → WvSession.checkAutoAway, every EngineSleep ms)
 * sends keep-alives (config 29) or polls (config 137); the TCP CIR socket from the ClientCapability answer
 * makes the client poll as soon as the stand-in has something for it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeepAliveTest {
    @BeforeClass
    public static void signIn() throws Exception {
        // This comes before sign-in, so the sign-in's log lines are counted too.
        Phone.watchLog();
        Phone.signIn("alice@example.com", "alicepass", "EngineSleep: 100");
    }

    /** how many of those requests the stand-in server received from alice */
    static int received(String primitive) {
        // This counts only lines printed since watchLog().
        return Phone.logged("[wv-stub] alice@example.com: " + primitive);
    }

    static Field sessionField(String name) throws Exception {
        Field field = WvSession.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void a_theCirSocketMakesTheClientPollAtOnce() throws Exception {
        assertEquals("TCP CIR agreed", 1, AppConfig.getConfigInt((short) 34));
        assertEquals(String.valueOf(Phone.server.cirPort()), AppConfig.getConfigString((short) 6));
        // With polling off, bob's message can only arrive through the CIR socket.
        AppConfig.setConfigBoolean((short) 137, false);
        // Bob sends only once the socket is up, so the delivery shows the CIR path.
        Phone.waitFor("the CIR handshake", () -> Phone.logged("TCP CIR - connected") == 1);
        Phone.peer("bob@example.com", "bobpass").sendMessage("wv:alice@example.com", "ping");
        Phone.waitFor("bob's message, with no polling", () -> ActiveChats.chatList.getRecordSize("bob@example.com") > 0);
    }

    @Test
    public void b_withoutPollingAKeepAliveGoesWhenItsTimeIsOver() throws Exception {
        AppConfig.setConfigBoolean((short) 137, false);
        AppConfig.setConfigInt((short) 29, 1);
        Phone.waitFor("a keep-alive", () -> received("KeepAlive-Request") > 0);
    }

    @Test
    public void c_whilePollingAPollGoesEveryTwentySecondsAndNoKeepAlive() throws Exception {
        AppConfig.setConfigBoolean((short) 137, true);
        // Counts are taken with nothing in flight, so a late reply cannot move them.
        Phone.waitFor("no request under way", () -> MobileClient.sessionManager.transport.getRequestsOf(MainController.instance.session, new Vector()) == 0);
        int keepAlives = received("KeepAlive-Request");
        int polls = received("Polling-Request");
        // The fields are static (set on null). 15 s is under the 20 s poll interval, so no poll
        // may go within 500 ms.
        sessionField("lastPollTime").setLong(null, System.currentTimeMillis() - 15000);
        Thread.sleep(500);
        assertEquals("not yet due", polls, received("Polling-Request"));
        // 21 s is past the 20 s interval.
        sessionField("lastPollTime").setLong(null, System.currentTimeMillis() - 21000);
        Phone.waitFor("a poll", () -> received("Polling-Request") > polls);
        assertEquals(keepAlives, received("KeepAlive-Request"));
    }

    @Test
    public void d_afterTenMinutesIdleThePollWaitsTenMinutes() throws Exception {
        int polls = received("Polling-Request");
        // 601000 ms is 10 min 1 s without activity. From then on a 21 s old poll is not due.
        sessionField("lastActivityTime").setLong(null, System.currentTimeMillis() - 601000);
        sessionField("lastPollTime").setLong(null, System.currentTimeMillis() - 21000);
        Thread.sleep(500);
        assertEquals("idle: not yet due", polls, received("Polling-Request"));
        // 601 s passes the ten-minute interval.
        sessionField("lastPollTime").setLong(null, System.currentTimeMillis() - 601000);
        Phone.waitFor("a poll", () -> received("Polling-Request") > polls);
    }

    @Test
    public void e_aSecondStartForTheSameSessionOpensNoSecondCirSocket() throws Exception {
        // A new String means the same-session check must compare with equals, not identity.
        String sid = new String(MainController.instance.session.getSessionId());   // equal, not the same object
        MainController.instance.statusMonitor.startCirListeners(1, sid, AppConfig.getConfigString((short) 5), Phone.server.cirPort());
        // This gives a second socket time to connect before counting.
        Thread.sleep(2000);
        assertEquals(1, Phone.logged("alice@example.com: CIR connected"));
    }

    @Test
    public void f_aBuilderUsedTwiceWritesTheSameRequestTwice() throws Exception {
        WbxmlMessageBuilder builder = new WbxmlMessageBuilder("t1");
        // The builder must keep no state between builds.
        assertArrayEquals(builder.buildKeepAliveRequest("60"), builder.buildKeepAliveRequest("60"));
        assertArrayEquals(builder.buildLoginRequest("u", "pw", null, "", 600), builder.buildLoginRequest("u", "pw", null, "", 600));
    }
}
