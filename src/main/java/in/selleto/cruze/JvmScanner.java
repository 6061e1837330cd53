/*
 * Lists every other process, keeps those whose executable is java or javaw, and runs each
 * command-line argument through rulesMatched to collect rule ids for that process. scan builds one
 * ProcessResult per Java process plus the union of ids in first-seen order, and keeps the
 * lowest-PID process whose arguments look like a Minecraft client launch.
 * detectMcVersionFromProcess later reads that handle's arguments again to pull a game version.
 * Both rely on ProcessHandle.Info, so a process whose arguments the system does not report yields
 * no matches.
 */
package in.selleto.cruze;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans the running Java processes for injected JVM arguments and finds the Minecraft client.
 */
public final class JvmScanner {

    private JvmScanner() {}

    public record ProcessResult(long pid, String processName, boolean injectionFound,
                                List<String> suspiciousArgs, List<String> detectedPatterns) {}

    public record ScanResult(List<ProcessResult> processResults, ProcessHandle minecraftProcess,
                             boolean foundInjection, List<String> allDetectedPatterns) {}

    // ════════════════════════════════════════════════════════════════════════
    //  rules: argument prefix → rule id (the id's prefix is its category in Main)
    // ════════════════════════════════════════════════════════════════════════

    private static final String[][] PREFIX_RULES = {
        {"-Dfabric.addMods=",          "fabric.addMods"},
        {"-Dfabric.loadMods=",         "fabric.loadMods"},
        {"-Dfabric.classPathGroups=",  "fabric.classPathGroups"},
        {"-Dfabric.gameJarPath=",      "fabric.gameJarPath"},
        {"-Dfabric.customModList=",    "fabric.customModList"},
        {"-Dfabric.remapClasspathFile=", "fabric.remapClasspathFile"},
        {"-Dforge.addMods=",           "forge.addMods"},
        {"-Dforge.mods=",              "forge.mods"},
        {"-Dfml.coreMods.load=",       "fml.coreMods.load"},
        {"-Dfml.customModList=",       "fml.customModList"},
        {"-Djava.security.manager=",   "javaSecurityManager"},
        {"-Djava.security.policy=",    "javaSecurityPolicy"},
        {"-Xbootclasspath",            "bootClasspath"},
        {"-Djava.system.class.loader=", "systemClassLoader"},
        {"-Djava.class.path=",         "javaClassPath"},
        {"-Doptifine.",                "optifine"},
        {"-Dshaders.",                 "shadersmod"},
        {"-DshaderPack=",              "shaderPack"},
        {"-Dxray.",                    "cheatPattern.xray"},
        {"-Dkillaura.",                "cheatPattern.killaura"},
        {"-Dreach.",                   "cheatPattern.reach"},
        {"-Daimbot.",                  "cheatPattern.aimbot"},
        {"-Dautoclicker.",             "cheatPattern.autoclicker"},
        {"-Dtriggerbot.",              "cheatPattern.triggerbot"},
    };

    private static final List<String> CHEAT_CLIENTS = List.of(
        "Wurst", "Meteor", "LiquidBounce", "Aristois", "RusherHack", "Vape", "Inertia",
        "Konas", "Phobos", "SalHack", "Novoline", "Tenacity", "ThunderHack", "Doomsday", "Prestige"
    );
    /**
     * Case-insensitive alternation of CHEAT_CLIENTS with word boundaries, so "meteor" matches but
     * "Meteorite" does not.
     */
    private static final Pattern CHEAT_CLIENT_WORD =
        Pattern.compile("(?i)\\b(" + String.join("|", CHEAT_CLIENTS) + ")\\b");
    /**
     * Looks for any of five percent-escape sequences anywhere in an argument, in either letter
     * case.
     */
    private static final Pattern ENCODED = Pattern.compile("(?i)%(3B|7C|60|24|26)");

    /**
     * An argument must equal one of these names exactly; isMinecraftClient also accepts --gameDir.
     */
    private static final List<String> MINECRAFT_MAIN_CLASSES = List.of(
        "net.minecraft.client.main.Main",
        "net.fabricmc.loader.impl.launch.knot.KnotClient",
        "net.fabricmc.loader.launch.knot.KnotClient",
        "org.quiltmc.loader.impl.launch.knot.KnotClient",
        "cpw.mods.bootstraplauncher.BootstrapLauncher",
        "cpw.mods.modlauncher.Launcher",
        "net.minecraftforge.bootstrap.ForgeBootstrap",
        "net.minecraft.launchwrapper.Launch"
    );

    // A Minecraft version, not a loader's ("fabric-loader-0.15.0-1.20.1", "1.20.1-forge-47.2.0")
    private static final Pattern MC_VERSION =
        Pattern.compile("(?<![\\d.]|loader-|forge-)\\d+\\.\\d+(?:\\.\\d+)?(?![\\d.])");
    /**
     * Captures the folder after versions/ or versions\ in a path, e.g.
     * versions/1.20.1-forge-47.2.0/ gives 1.20.1-forge-47.2.0, from which MC_VERSION takes 1.20.1.
     */
    private static final Pattern VERSIONS_DIR = Pattern.compile("versions[/\\\\]([^/\\\\]+)[/\\\\]");

    // ════════════════════════════════════════════════════════════════════════
    //  scan
    // ════════════════════════════════════════════════════════════════════════

    public static ScanResult scan() {
        long self = ProcessHandle.current().pid();
        List<ProcessResult> results = new ArrayList<>();
        Set<String> allPatterns = new LinkedHashSet<>();
        ProcessHandle minecraft = null;

        // Dropping this process keeps the scanner's own JVM out of the results, and sorting by PID
        // makes the order stable and decides which client is found first.
        List<ProcessHandle> processes = ProcessHandle.allProcesses()
            .filter(p -> p.pid() != self)
            .sorted(Comparator.comparingLong(ProcessHandle::pid))
            .toList();
        for (ProcessHandle ph : processes) {
            ProcessHandle.Info info = ph.info();
            String name = info.command().map(c -> new File(c).getName()).orElse("");
            // The lowercased file name loses a trailing .exe, so JAVAW.EXE compares as javaw.
            String base = name.toLowerCase(Locale.ROOT).replaceAll("\\.exe$", "");
            if (!base.equals("java") && !base.equals("javaw")) continue;

            String[] args = info.arguments().orElse(new String[0]);
            List<String> suspicious = new ArrayList<>();
            Set<String> patterns = new LinkedHashSet<>();
            for (int i = 0; i < args.length; i++) {
                // The following argument, or "" for the last one, so a trailing -cp never matches
                // the cp rule.
                String next = i + 1 < args.length ? args[i + 1] : "";
                List<String> ids = rulesMatched(args[i], next);
                if (ids.isEmpty()) continue;
                // An argument with several ids is listed once; for the cp rule the jar after it is
                // shown too.
                suspicious.add(ids.contains("cp") ? args[i] + " " + next : args[i]);
                patterns.addAll(ids);
            }
            // Kept independently of rule hits, and only the first client found is remembered.
            if (minecraft == null && isMinecraftClient(args)) minecraft = ph;

            allPatterns.addAll(patterns);
            results.add(new ProcessResult(ph.pid(), name, !patterns.isEmpty(),
                    suspicious, new ArrayList<>(patterns)));
        }
        return new ScanResult(results, minecraft, !allPatterns.isEmpty(), new ArrayList<>(allPatterns));
    }

    /** The x.y[.z] Minecraft version in the process's arguments; "" when none. */
    public static String detectMcVersionFromProcess(ProcessHandle process) {
        String[] args = process.info().arguments().orElse(new String[0]);
        for (int i = 0; i < args.length; i++) {
            String source = "";
            Matcher dir = VERSIONS_DIR.matcher(args[i]);
            // Arguments are read left to right and the first one yielding a version wins, e.g.
            // --version fabric-loader-0.15.0-1.20.1 gives 1.20.1.
            if (args[i].equals("--version") && i + 1 < args.length) source = args[i + 1];
            else if (args[i].startsWith("-Dfabric.gameVersion=")) source = args[i];
            else if (dir.find()) source = dir.group(1);
            Matcher m = MC_VERSION.matcher(source);
            if (m.find()) return m.group();
        }
        return "";
    }

    // ════════════════════════════════════════════════════════════════════════
    //  helpers
    // ════════════════════════════════════════════════════════════════════════

    private static List<String> rulesMatched(String arg, String next) {
        List<String> ids = new ArrayList<>();
        for (String[] rule : PREFIX_RULES)
            if (arg.startsWith(rule[0])) ids.add(rule[1]);

        // Counts only a classpath that is a single jar, ending in .jar with no path separator; an
        // ordinary multi-entry classpath does not match.
        if ((arg.equals("-cp") || arg.equals("-classpath"))
                && next.endsWith(".jar") && !next.contains(File.pathSeparator))
            ids.add("cp");

        // For a brand argument, cheatClientBrand is added once before the first client id; each
        // match adds CheatClient- plus the list's spelling, e.g. -Dclient.brand=wurst gives
        // cheatClientBrand and CheatClient-Wurst.
        boolean brand = arg.startsWith("-Dclient.brand=") || arg.contains("launcher.brand=");
        Matcher m = CHEAT_CLIENT_WORD.matcher(arg);
        while (m.find()) {
            if (brand && !ids.contains("cheatClientBrand")) ids.add("cheatClientBrand");
            String found = m.group(1);
            String client = CHEAT_CLIENTS.stream().filter(found::equalsIgnoreCase).findFirst().orElse(found);
            ids.add("CheatClient-" + client);
        }

        if (ENCODED.matcher(arg).find()) ids.add("EncodedInjection");
        return ids;
    }

    private static boolean isMinecraftClient(String[] args) {
        for (String a : args)
            if (MINECRAFT_MAIN_CLASSES.contains(a) || a.equals("--gameDir")) return true;
        return false;
    }
}
