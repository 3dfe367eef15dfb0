import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build tool: writes a JAD for the MIDlet JAR from the template src/main/jad/im.jad.
 *
 * Usage: java src/build/MakeJad.java <template> <jar> <out.jad> [NAME=value ...]
 *
 * Drops the template's '#' lines and blank lines, replaces the line @MANIFEST@ with the
 * MIDlet-* and MicroEdition-* attributes of the JAR's manifest (so the JAD and the manifest
 * agree), @JAR_URL@ with the JAR's file name, @JAR_SIZE@ with its size in bytes, and each
 * other @NAME@ with the value given as NAME=value.
 */
public class MakeJad {

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java MakeJad.java <template> <jar> <out.jad> [NAME=value ...]");
            System.exit(2);
        }
        Path jar = Paths.get(args[1]);
        List<String> values = new ArrayList<>();
        // JAR_URL and JAR_SIZE go first, and substitution runs in list order, so a NAME=value for
        // either finds its placeholder already gone and cannot override it.
        values.add("JAR_URL=" + jar.getFileName());
        values.add("JAR_SIZE=" + Files.size(jar));
        for (int i = 3; i < args.length; i++) {
            // Guarantees the '=' that the substitution loop splits on. The value may be empty or
            // hold more '=' signs.
            if (args[i].indexOf('=') < 0) {
                fail("argument " + args[i] + " is not NAME=value");
            }
            values.add(args[i]);
        }

        List<String> manifest = new ArrayList<>();
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            // Checked before the loop below dereferences the manifest. A manifest with no MIDlet-*
            // or MicroEdition-* key fails further down with the same message.
            if (jarFile.getManifest() == null) {
                fail("the manifest of " + jar + " has no MIDlet attributes");
            }
            for (Map.Entry<Object, Object> e : jarFile.getManifest().getMainAttributes().entrySet()) {
                String key = ((Attributes.Name) e.getKey()).toString();
                if (key.startsWith("MIDlet-") || key.startsWith("MicroEdition-")) {
                    manifest.add(key + ": " + e.getValue());
                }
            }
        }
        if (manifest.isEmpty()) {
            fail("the manifest of " + jar + " has no MIDlet attributes");
        }

        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            // Only a '#' in the first column marks a comment; an indented '#' line is kept.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The placeholder must be the whole line. Manifest lines are written unchanged, with
            // no substitution.
            if (line.equals("@MANIFEST@")) {
                for (String m : manifest) {
                    out.append(m).append('\n');
                }
                continue;
            }
            for (String v : values) {
                int eq = v.indexOf('=');
                line = line.replace("@" + v.substring(0, eq) + "@", v.substring(eq + 1));
            }
            // Catches any @NAME@ of capitals and underscores left unreplaced, such as a misspelt
            // or missing argument.
            Matcher left = Pattern.compile("@[A-Z_]+@").matcher(line);
            if (left.find()) {
                fail("no value given for " + left.group());
            }
            out.append(line).append('\n');
        }

        Path target = Paths.get(args[2]);
        Files.write(target, out.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("MakeJad: wrote " + target + " for " + jar.getFileName() + " (" + Files.size(jar) + " bytes)");
    }

    static void fail(String message) {
        System.err.println("MakeJad: " + message);
        System.exit(1);
    }
}
