package in.selleto.cruze;

import java.util.Locale;

/**
 * Mods that servers disallow, recognised by file name.
 */
public final class DisallowedModChecker {

    private DisallowedModChecker() {}

    public record DisallowedEntry(String fileName, String modName) {}

    // file-name keyword (lowercase) → display name
    private static final String[][] DISALLOWED = {
        {"freecam", "Freecam"},
        {"xray", "X-Ray"},
        {"x-ray", "X-Ray"},
        {"baritone", "Baritone"},
        {"wurst", "Wurst Client"},
        {"meteor-client", "Meteor Client"},
        {"liquidbounce", "LiquidBounce"},
        {"aristois", "Aristois"},
        {"inventorywalk", "Inventory Walk"},
        {"autoclicker", "Auto Clicker"},
    };

    /** The disallowed mod the file name names, case-insensitive; null when none. */
    public static DisallowedEntry check(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        for (String[] d : DISALLOWED)
            if (lower.contains(d[0])) return new DisallowedEntry(fileName, d[1]);
        return null;
    }
}
