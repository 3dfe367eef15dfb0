package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.oz.mobile.libraries.application.MobileClient;

/**
 * Sign-in's error paths (the JAD's password is wrong): the error prompt, Retry against a server that cannot be reached,
 * Stop while signing in, a server that answers with an authentication challenge, and Exit from the prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInErrorsTest {
    /**
     * One latch for every stalled port. Once counted down, held connections go through, and later
     * ones are never held again, because a CountDownLatch cannot be reset.
     */
    static final CountDownLatch released = new CountDownLatch(1);

    /** a port that takes connections and passes them on to the stand-in server only once released: a stalled network */
    static int stalledPort() throws IOException {
        // Port 0 lets the system pick a free port.
        ServerSocket stalled = new ServerSocket(0);
        daemon(() -> {
            while (true) {
                Socket phone = stalled.accept();
                // Each connection waits on its own thread, so the accept loop keeps taking new
                // ones.
                daemon(() -> {
                    released.await();
                    Socket server = new Socket("127.0.0.1", Phone.server.httpPort());
                    // This thread copies server to phone while the enclosing one copies phone to
                    // server.
                    daemon(() -> copy(server.getInputStream(), phone.getOutputStream()));
                    copy(phone.getInputStream(), server.getOutputStream());
                });
            }
        });
        return stalled.getLocalPort();
    }

    interface Body { void run() throws Exception; }

    /**
     * Any exception ends the thread without a trace. Daemon threads do not keep the JVM running
     * after the tests.
     */
    static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // the connection ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        // read gives -1 at the end of the stream, which ends the copy.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            // Each chunk is flushed so the other side gets it without waiting for more bytes.
            out.flush();
        }
    }

    /** the text of the screen with its wrapped lines joined */
    static boolean says(String text) {
        // Every run of whitespace becomes one space, so a message wrapped over lines still
        // matches.
        return Phone.text().replaceAll("\\s+", " ").contains(text);
    }

    static void retryWithServer(String url) {
        AppConfig.setConfigString((short) 103, url);
        Phone.press(MainController.infoCommand);
    }

    @Test
    public void a_aWrongPasswordShowsTheErrorPrompt() throws Exception {
        Phone.start("com.oz.mobile.libraries.application.MobileClient", "alice@example.com", "wrongpass");
        Phone.waitFor("the provider screen", () -> Phone.shows(LocalizedStrings.getString(72)));
        Phone.press(MainController.instance.selectProviderCommand);
        Phone.waitFor("the error prompt", () -> says(LocalizedStrings.getString(1010)));
        Phone.command(LocalizedStrings.getString(112));
        assertFalse(MainController.instance.session.isLoggedIn());
    }

    @Test
    public void b_retryWithAServerThatCannotBeReachedShowsTheErrorPrompt() throws Exception {
        // Binding and then closing gives a port with nothing listening, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        retryWithServer("http://127.0.0.1:" + closed.getLocalPort() + "/wv");
        Phone.waitFor("the error prompt", () -> says(LocalizedStrings.getString(8)));
    }

    @Test
    public void c_stopWhileSigningInSignsOutOnceTheServerAnswers() throws Exception {
        AppConfig.setConfigString((short) 102, "alicepass");
        retryWithServer("http://127.0.0.1:" + stalledPort() + "/wv");
        // Waits until the request is held at the stalled port.
        Phone.waitFor("the progress screen", () -> MainController.state == 2 && says(
                LocalizedStrings.getFormattedString(1024, new String[] {"alice@example.com"})));
        Phone.press(ItemList.stopCommand);
        // Stop is pressed before the server is reached, so the server's answer arrives after Stop.
        released.countDown();
        Phone.waitFor("the logged-out prompt", () -> says(LocalizedStrings.getString(1005)));
        // The late answer must not move the client to state 3.
        assertNotEquals(3, MainController.state);
        assertFalse(MainController.instance.session.isLoggedIn());
    }

    @Test
    public void c_thenAnAuthenticationChallengeEndsTheSignInWithTheErrorPrompt() throws Exception {
        AppConfig.setConfigString((short) 101, "dave@example.com");
        retryWithServer("http://127.0.0.1:" + Phone.server.httpPort() + "/wv");
        Phone.waitFor("the error prompt", () -> says(LocalizedStrings.getString(8)));
        assertFalse(MainController.instance.session.isSessionActive());
    }

    @Test
    public void d_exitOnThePromptEndsTheMidlet() throws Exception {
        Phone.press(ItemList.exitCommand);
        Phone.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MobileClient));
    }
}
