package in.selleto.cruze;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Looks for cheat-module names inside a jar: every entry, and the jars nested under META-INF/jars/.
 */
public final class CheatStringScanner {

    private CheatStringScanner() {}

    // Names distinctive enough not to occur in ordinary mods
    private static final List<String> CHEAT_STRINGS = List.of(
        "AutoCrystal", "AimAssist", "TriggerBot", "AutoTotem", "SelfDestruct",
        "KillAura", "CrystalAura", "AnchorAura", "AutoAnchor", "AutoDoubleHand",
        "AutoHitCrystal", "AutoClicker"
    );

    /** The cheat strings found, sorted; empty when none or the jar can't be read. */
    public static Set<String> scan(Path jar) {
        Set<String> found = new TreeSet<>();
        try (InputStream in = Files.newInputStream(jar)) {
            scanZip(in, found);
        } catch (Exception ignored) {}
        return found;
    }

    private static void scanZip(InputStream in, Set<String> found) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.isDirectory()) continue;
            byte[] data = zip.readAllBytes();
            if (entry.getName().startsWith("META-INF/jars/") && entry.getName().endsWith(".jar")) {
                scanZip(new ByteArrayInputStream(data), found);
                continue;
            }
            // Class-file constants are plain ASCII for these names
            String text = new String(data, StandardCharsets.ISO_8859_1);
            for (String s : CHEAT_STRINGS)
                if (text.contains(s)) found.add(s);
        }
    }
}
