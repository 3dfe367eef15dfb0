package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

import stubs.WvServer;

/**
 * Runs one MIDlet of the suite in MicroEmulator's headless phone inside the test JVM (one JVM per test class),
 * with the JAD settings of src/main/jad/im.jad pointing at a stand-in WV server started on a free port.
 */
final class Phone {
    static WvServer server;

    static void start(String midlet, String user, String password) throws Exception {
        if (server == null) {
            server = WvServer.start(0, "stubs/accounts.txt", 0);
        }
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(new File("src/main/jad/im.jad").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.contains("@MANIFEST@") && !line.contains("@JAR_")) {
                jad.append(line.replace("@USER@", user).replace("@PASSWORD@", password)
                        .replace("@PORT@", String.valueOf(server.httpPort()))).append('\n');
            }
        }
        jad.append("MIDlet-Version: 1.0.0\n");
        File file = new File("target/test-" + user + ".jad");
        Files.write(file.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(), midlet});
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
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
            String text = item instanceof FormItem ? ((FormItem) item).getText() : null;
            all.append(item.label == null ? "" : item.label).append(text == null || text.equals(item.label) ? "" : " " + text)
                    .append('\n');
        }
        return all.toString();
    }

    static boolean shows(String text) {
        return text().contains(text);
    }

    /** runs a command on the current screen as the phone's keys would */
    static void press(Command command) {
        list().performCommand(command);
    }
}
