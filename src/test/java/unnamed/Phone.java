package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

import com.oz.mobile.libraries.application.MobileClient;

import stubs.Peer;
import stubs.WvServer;

/**
 * Runs one MIDlet of the suite in MicroEmulator's headless phone inside the test JVM (one JVM per test class),
 * with the JAD settings of src/main/jad/im.jad pointing at a stand-in WV server started on a free port.
 */
final class Phone {
    static WvServer server;

    /** jadLines: extra JAD properties of this phone, e.g. "AutoAway: 40" (read when its RMS is created) */
    static void start(String midlet, String user, String password, String... jadLines) throws Exception {
        // One server per JVM, reused across starts. A test class may set it beforehand.
        if (server == null) {
            server = WvServer.start(0, "stubs/accounts.txt", 0);
        }
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(new File("src/main/jad/im.jad").toPath(), StandardCharsets.UTF_8)) {
            // Comment lines and lines whose @MANIFEST@ or @JAR_ placeholders this method never
            // fills are dropped.
            if (!line.startsWith("#") && !line.contains("@MANIFEST@") && !line.contains("@JAR_")) {
                jad.append(line.replace("@USER@", user).replace("@PASSWORD@", password)
                        .replace("@PORT@", String.valueOf(server.httpPort()))).append('\n');
            }
        }
        for (String line : jadLines) {
            jad.append(line).append('\n');
        }
        jad.append("MIDlet-Version: 1.0.0\n");
        // One JAD per user, rewritten on every start.
        File file = new File("target/test-" + user + ".jad");
        Files.write(file.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        // With --usesystemclassloader, the MIDlet runs on the test classes, so MainController and
        // AppConfig statics read here are the ones it uses.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(), midlet});
    }

    /** starts the client, accepts the provider screen and waits for the main window once the sign-in requests are done */
    static void signIn(String user, String password, String... jadLines) throws Exception {
        start("com.oz.mobile.libraries.application.MobileClient", user, password, jadLines);
        // Pressing needs the command set and a list on screen.
        waitFor("the provider screen", () -> MainController.instance.selectProviderCommand != null && list() != null);
        press(MainController.instance.selectProviderCommand);
        // Done means the login flow exists, its screen is shown, and no request is in flight.
        waitFor("the main window", () -> MainController.instance.loginFlow != null
                && UiWindowManager.getCurrentScreen() == MainController.instance.loginFlow.screen
                && MobileClient.sessionManager.transport.getRequestsOf(MainController.instance.session, new Vector()) == 0);
    }

    /** a test's own second user, signed in to the stand-in server */
    static Peer peer(String user, String password) throws Exception {
        return new Peer(server.httpPort()).login(user, password);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 60 s limit, checked every 100 ms. A timeout reports the screen text.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + text());
            }
            Thread.sleep(100);
        }
    }

    static ItemList list() {
        Screen screen = UiWindowManager.getCurrentScreen();
        return screen instanceof ItemList ? (ItemList) screen : null;
    }

    /** the texts of the items of the current screen, one per line */
    static String text() {
        StringBuilder all = new StringBuilder();
        ItemList list = list();
        for (Item item = list == null ? null : list.headItem; item != null; item = item.previous) {
            String text = item instanceof FormItem && ((FormItem) item).text != null ? ((FormItem) item).getText() : null;
            // The text is left out when null or equal to the label, so a line shows no doubled
            // word.
            all.append(item.label == null ? "" : item.label).append(text == null || text.equals(item.label) ? "" : " " + text)
                    .append('\n');
        }
        return all.toString();
    }

    static boolean shows(String text) {
        return text().contains(text);
    }

    /** what was printed (the stand-in server's "[wv-stub] user: request -> reply" lines, the client's log) since watchLog() */
    static final StringBuffer log = new StringBuffer();

    static void watchLog() {
        final java.io.PrintStream out = System.out;
        // Every byte goes on to the old stream and into log, cast to one char. Only ASCII texts
        // match reliably in logged().
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                log.append((char) b);
            }
        }, true));
    }

    /** how many times the text was printed since watchLog() */
    static int logged(String text) {
        // quote makes the text literal, and limit -1 keeps a trailing empty piece. Example: log
        // "aXbX", text "X" gives ["a","b",""], so 2.
        return log.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** the command with that label the current screen offers (its own, and those of its listener for the selected item) */
    static Command command(String label) throws Exception {
        ItemList list = list();
        java.lang.reflect.Field own = ItemList.class.getDeclaredField("commandList");
        own.setAccessible(true);
        // This is a copy, so adding the listener's commands leaves the screen's own list
        // unchanged.
        Vector all = new Vector((Vector) own.get(list));
        Command[] more = list.listener.getCommands(list.selectedItem, list);
        // The listener may return null.
        for (int i = 0; more != null && i < more.length; i++) {
            all.addElement(more[i]);
        }
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            // The first match wins, and the screen's own commands come first.
            if (c != null && c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label + " on the screen: " + text());
    }

    /** focuses the entry with that label (a contact or a recent chat inside its group, or a list entry), as the arrow keys would */
    static void focus(String label) {
        ItemList list = list();
        for (Item item = list.headItem; item != null; item = item.previous) {
            // Code 14 items are the groups, as in group(). A contact inside a group is tried
            // before an entry's own text.
            FormItem option = item instanceof FormItem && item.code == 14 ? ((FormItem) item).findOption(label) : null;
            if (option != null) {
                // Both the group and the option inside it must be focused.
                list.selectedItem = item;
                ((FormItem) item).setFocusedOption(option);
                return;
            }
            if (item instanceof FormItem && item.active && label.equals(((FormItem) item).getText())) {
                list.selectedItem = item;
                return;
            }
        }
        throw new AssertionError("no entry " + label + " on the screen: " + text());
    }

    /** the group of the main window that lists the contact, or null */
    static FormItem groupOf(String user) {
        for (Item it = ((ItemList) MainController.instance.loginFlow.screen).headItem; it != null; it = it.previous) {
            if (it instanceof FormItem && ((FormItem) it).findOption(user) != null) {
                return (FormItem) it;
            }
        }
        return null;
    }

    /** the group of the main window whose text starts with that ("Online", "Offline", "Blocked", "Recent chats") */
    static FormItem group(String text) {
        for (Item item = ((ItemList) MainController.instance.loginFlow.screen).headItem; item != null; item = item.previous) {
            // Group texts carry a count, e.g. "Online (1)", hence startsWith.
            if (item.code == 14 && ((FormItem) item).getText().startsWith(text)) {
                return (FormItem) item;
            }
        }
        return null;
    }

    /** moves to the choice with the arrow keys and picks it with the choice group's own command */
    static void choose(FormItem choices, int index) throws Exception {
        java.lang.reflect.Field focus = FormItem.class.getDeclaredField("focusIndex");
        focus.setAccessible(true);
        list().setSelectedItem(choices);
        // Each key press must move focusIndex one step toward index, or these loops never end. -1
        // lowers it and -2 raises it.
        while (focus.getInt(choices) > index) {
            list().onKeyPressed(-1);
        }
        while (focus.getInt(choices) < index) {
            list().onKeyPressed(-2);
        }
        // The group's first command picks the focused choice.
        press(choices.getCommands()[0]);
    }

    /** starts the MIDlet of this phone once more (a new instance, the same record stores), as its launcher would */
    static void restart() {
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** runs a command on the current screen as the phone's keys would */
    static void press(Command command) {
        // The current screen must be an ItemList; list() is null otherwise.
        list().performCommand(command);
    }
}
