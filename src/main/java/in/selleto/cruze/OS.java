/*
 * Derives platform facts from system properties and environment variables, falling back to
 * defaults where a value may be missing.
 */
package in.selleto.cruze;

import java.net.InetAddress;
import java.nio.file.Path;

/**
 * Platform facts: operating system, default mods folder, user and machine names.
 */
public final class OS {

    private OS() {}

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Windows uses APPDATA, or home\AppData\Roaming without it; macOS is recognised by "mac" in
     * os.name; every other system gets ~/.minecraft/mods.
     */
    public static String defaultModsPath() {
        String home = System.getProperty("user.home");
        if (isWindows()) {
            String appData = System.getenv("APPDATA");
            Path base = appData != null ? Path.of(appData) : Path.of(home, "AppData", "Roaming");
            return base.resolve(".minecraft").resolve("mods").toString();
        }
        if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            return Path.of(home, "Library", "Application Support", "minecraft", "mods").toString();
        }
        return Path.of(home, ".minecraft", "mods").toString();
    }

    public static String osVersion() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")";
    }

    public static String username() {
        return System.getProperty("user.name", "Unknown");
    }

    public static String computerName() {
        // The environment variable is tried first; when absent or blank the local host name is
        // looked up, and a failed lookup gives "Unknown".
        String name = System.getenv(isWindows() ? "COMPUTERNAME" : "HOSTNAME");
        if (name != null && !name.isBlank()) return name;
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "Unknown";
        }
    }
}
