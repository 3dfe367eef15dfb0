import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Build tool: turns the readable string source (src/main/lng/im.txt) into the
 * binary /im.lng that unnamed.LocalizedStrings.readStrings reads.
 *
 * Usage: java src/build/MakeLng.java <im.txt> <im.lng>
 *
 * Layout written (all ints big-endian, all offsets absolute from byte 0):
 *   0  byte  signature (1)
 *   1  byte  component count (1)
 *   2  byte  language count (1)
 *   3  int   start of language 0       = 7
 *   7  int   start of component 0      = 11
 *   11 byte  brand count (1)
 *   12 int   start of static strings   = 20
 *   16 int   start of the brand block
 *   20 short n, then n writeUTF strings (indexes 0..120)
 *   brand: byte name length, name bytes (ASCII), short m, then m writeUTF strings (1000..1103)
 */
public class MakeLng {

    /**
     * These counts must match the tables LocalizedStrings reads. Static indexes are 0..120 and
     * brand indexes 1000..1103.
     */
    static final int STATIC_COUNT = 121;   // LocalizedStrings.staticStrings
    static final int BRAND_BASE = 1000;
    static final int BRAND_COUNT = 104;    // LocalizedStrings.brandStrings

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java MakeLng.java <im.txt> <im.lng>");
            System.exit(2);
        }
        String[] statics = new String[STATIC_COUNT];
        String[] brands = new String[BRAND_COUNT];
        String brand = null;

        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            // Rejects a line with no '=' or one starting with '='. Only the first '=' splits, so
            // the text may hold more.
            if (eq < 1) {
                fail(args[0], n, "expected index=text or brand=name");
            }
            String key = line.substring(0, eq);
            String text = line.substring(eq + 1);
            if (key.equals("brand")) {
                // A later brand= line replaces an earlier one.
                brand = text;
                continue;
            }
            int index;
            try {
                index = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                fail(args[0], n, "unknown key " + key);
                // fail exits the VM, but the compiler cannot see that; this return keeps index
                // definitely assigned.
                return;
            }
            String[] table;
            int slot;
            if (index >= 0 && index < STATIC_COUNT) {
                table = statics;
                slot = index;
            } else if (index >= BRAND_BASE && index < BRAND_BASE + BRAND_COUNT) {
                table = brands;
                slot = index - BRAND_BASE;
            } else {
                fail(args[0], n, "index " + index + " is outside 0..120 and 1000..1103");
                // Same reason: without it table and slot would not be definitely assigned.
                return;
            }
            // Duplicate indexes are rejected, so one value cannot silently replace another.
            if (table[slot] != null) {
                fail(args[0], n, "index " + index + " given twice");
            }
            if (text.isEmpty()) {
                fail(args[0], n, "index " + index + " is empty");
            }
            table[slot] = text;
        }

        for (int i = 0; i < STATIC_COUNT; i++) {
            require(statics[i] != null, "string " + i + " is missing");
        }
        for (int i = 0; i < BRAND_COUNT; i++) {
            require(brands[i] != null, "string " + (BRAND_BASE + i) + " is missing");
        }
        // The name length is written as one byte, so it is at most 127. Codes 33..126 take one
        // byte each in US-ASCII, so the byte length equals length().
        require(brand != null && !brand.isEmpty() && brand.length() <= 127
                && brand.chars().allMatch(c -> c > 32 && c < 127), "brand=name missing or not ASCII");
        checkSplits(brands);

        byte[] name = brand.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream staticBlock = new ByteArrayOutputStream();
        writeStrings(new DataOutputStream(staticBlock), statics);
        // Header size: three bytes, two ints, one byte, two ints = 3 + 8 + 1 + 8 = 20.
        int staticStart = 20;
        // The static block is rendered first because its size fixes where the brand block starts:
        // 20 + a 2-byte count + each writeUTF's 2-byte length and modified UTF-8 bytes.
        int brandStart = staticStart + staticBlock.size();

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeByte(1);           // signature
        out.writeByte(1);           // components
        out.writeByte(1);           // languages
        // Language 0 starts right after this int (3 + 4 = 7), and component 0 after the next one
        // (7 + 4 = 11).
        out.writeInt(7);            // language 0
        out.writeInt(11);           // component 0
        out.writeByte(1);           // brands in component 0
        out.writeInt(staticStart);
        out.writeInt(brandStart);
        out.write(staticBlock.toByteArray());
        out.writeByte(name.length);
        out.write(name);
        writeStrings(out, brands);
        out.flush();

        Path target = Paths.get(args[1]);
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.write(target, file.toByteArray());
        System.out.println("MakeLng: wrote " + target + " (" + file.size() + " bytes, "
                + STATIC_COUNT + " static strings, brand " + brand + " with " + BRAND_COUNT + ")");
    }

    static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
    }

    /** The strings MiscUtils.initEmoticons and the mood list split. */
    static void checkSplits(String[] brands) {
        // The limit -1 keeps empty pieces, so a doubled, leading or trailing space gives an empty
        // code and fails. The split(";") calls drop trailing empty names.
        String[] codes = brands[1039 - BRAND_BASE].split(" ", -1);
        String[] starts = brands[1040 - BRAND_BASE].split(" ", -1);
        String[] names = brands[1041 - BRAND_BASE].split(";");
        for (String c : codes) {
            require(!c.isEmpty(), "1039: codes must be separated by single spaces");
        }
        require(starts.length == names.length, "1040 needs one start index for each name in 1041");
        // Starting at 0 makes each index at least 1 and strictly above the one before. Example:
        // with five codes, 1040 "2 5" and 1041 "a;b" pass; "2 4" fails the last check.
        int previous = 0;
        for (String s : starts) {
            // A non-numeric entry throws NumberFormatException here instead of giving a require
            // message.
            int v = Integer.parseInt(s);
            require(v > previous, "1040: start indexes must increase");
            previous = v;
        }
        require(previous == codes.length, "1040: the last entry must be the number of codes in 1039");
        require(brands[1087 - BRAND_BASE].split(";").length == 12, "1087 needs exactly 12 moods");
    }

    static void require(boolean ok, String message) {
        if (!ok) {
            System.err.println("MakeLng: " + message);
            System.exit(1);
        }
    }

    static void fail(String file, int line, String message) {
        // n counts from 0, but editors count lines from 1.
        System.err.println(file + ":" + (line + 1) + ": " + message);
        System.exit(1);
    }
}
