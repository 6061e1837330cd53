/*
 * Runs the command-line audit when the exact argument --headless is present; otherwise it opens
 * the Swing window and returns. In headless mode main follows a fixed order: read --pin and
 * --mods, asking on stdin for whichever is missing, and check that the mods directory exists. It
 * then scans running Java processes for injected JVM arguments, runs the system checks, scans the
 * mod jars, settles the Minecraft version, prints a summary and, when a PIN is set, builds a
 * report string and sends it. The process handle from the JVM scan feeds the system checks, the
 * uptime line and the version fallback.
 */
package in.selleto.cruze;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Entry point: launches the GUI, or runs the headless scan.
 *
 * Prints results and syncs to dashboard.
 */
public final class Main {

    /**
     * One reader over stdin shared by every prompt; separate Scanners on System.in could each
     * buffer input meant for the other.
     */
    private static final Scanner IN  = new Scanner(System.in, "UTF-8");

    @SuppressWarnings("java:S3776") // orchestrates all steps — complexity is inherent
    public static void main(String[] args) throws Exception {
        // Matched exactly and case-sensitively anywhere in args, unlike the option keys read
        // through argValue, which ignore case.
        boolean headless = Arrays.asList(args).contains("--headless");

        if (!headless) {
            // Launch the Swing GUI
            MainGui.launch();
            // Returning here skips Clr.install and the stdout replacement below, so those apply
            // only to headless runs.
            return; // GUI manages its own lifecycle
        }

        // --- Headless / CLI mode ---
        Clr.install();
        // Wraps the old stdout in an autoflushing UTF-8 stream so non-ASCII text is written as
        // UTF-8; prompts without a newline still get explicit flush calls further down.
        System.setOut(new PrintStream(System.out, true, "UTF-8")); // logic to fix unicode characters printed

        // Either value is null when its flag is absent or is the last argument, because argValue
        // needs a following element.
        String sessionPin = argValue(args, "--pin");
        String modsPath   = argValue(args, "--mods");

        Clr.clearScreen();

        // Always print the header
        Clr.println("Made by devuser", Clr.Color.CYAN);
        Clr.println("Dm devuser for Questions or Bugs\n", Clr.Color.CYAN);

        // PIN: use provided, or prompt for new one
        if (sessionPin == null || sessionPin.isBlank()) {
            // An empty answer here is allowed and later skips the dashboard sync.
            Clr.print("[!] Enter 6-Digit Session PIN (from Dashboard): ", Clr.Color.YELLOW);
            sessionPin = IN.nextLine().trim();
        }

        String subtitle = "Audit AC v6.0";
        Clr.println("\nAUDIT AC", Clr.Color.BLUE);
        // Right-aligns the subtitle so it sits centred over the 100 dashes: its 13 characters give
        // a width of (100 + 13) / 2 = 56, so the text starts at column 44.
        Clr.println(String.format("%" + ((100 + subtitle.length()) / 2) + "s", subtitle), Clr.Color.CYAN);
        Clr.println("-".repeat(100), Clr.Color.CYAN);
        Clr.println("", Clr.Color.NONE);

        // Ask for the mods path interactively if not provided
        if (modsPath == null) {
            Clr.print("Enter path to the mods folder: ", Clr.Color.NONE);
            Clr.println("(press Enter to use default)", Clr.Color.DARK_GRAY);
            System.out.print("PATH> ");
            System.out.flush();
            modsPath = IN.nextLine().trim();
        }
        System.out.println();

        // Blank typed input and a blank --mods value both fall back to OS.defaultModsPath().
        if (modsPath.isBlank()) {
            modsPath = OS.defaultModsPath();
            Clr.println("Using default path: " + modsPath + "\n", Clr.Color.WHITE);
        }

        // System.exit skips the rest of main, so Clr.uninstall is called first, as on the normal
        // path at the end.
        if (!new File(modsPath).isDirectory()) {
            Clr.println("Invalid Path!", Clr.Color.RED);
            Clr.uninstall();
            System.exit(1);
        }

        // --- JVM Injection Scan ---
        JvmScanner.ScanResult jvmScan = runJvmScanner();

        // Run security system checks
        SystemChecks.AllResults sysChecks = SystemChecks.runAll(modsPath, jvmScan.minecraftProcess());

        // Always print the blank line before uptime
        Clr.println("", Clr.Color.NONE);

        // Minecraft process uptime at scan time — captured NOW so dashboard shows correct value
        String javaUptime = "Unknown";
        String javaPid    = "Unknown";
        // Null when the JVM scan picked no process, in which case the PID and uptime stay
        // "Unknown" in the report.
        ProcessHandle mcProc = jvmScan.minecraftProcess();
        if (mcProc != null) {
            javaPid = String.valueOf(mcProc.pid());
            try {
                // The start time is optional on some platforms; any failure in this block is
                // discarded so the scan continues with "Unknown".
                Instant start = mcProc.info().startInstant().orElse(null);
                if (start != null) {
                    Duration elapsed = Duration.between(start, Instant.now());
                    // toHours is the total and the other two are the parts left over, so 26 hours
                    // 5 minutes 3 seconds prints as "26h 5m 3s" with no days field.
                    long h = elapsed.toHours(), m = elapsed.toMinutesPart(), s = elapsed.toSecondsPart();
                    javaUptime = h + "h " + m + "m " + s + "s";
                    // Show uptime on screen
                    String procName = mcProc.info().command()
                            .map(c -> new File(c).getName())
                            .orElse("java");
                    Clr.println("Minecraft Uptime: " + procName + " PID " + javaPid
                            + " running for " + javaUptime + "\n", Clr.Color.CYAN);
                }
            } catch (Exception ignored) {}
        }

        // --- Mod Scan ---
        ModScanner.ScanResult modScan = ModScanner.scan(modsPath, "");

        // If version not detected from mods, try scanning running Java process args
        if ((modScan.mcVersion == null || modScan.mcVersion.isBlank()) && mcProc != null) {
            // Reached only when the mod metadata gave no version and a process exists. The mod
            // lookups inside scan have already run by now, so this value changes only the summary
            // and the report.
            String detected = JvmScanner.detectMcVersionFromProcess(mcProc);
            if (!detected.isBlank()) {
                modScan.mcVersion = detected;
            }
        }

        // Last resort: ask the user
        if (modScan.mcVersion == null || modScan.mcVersion.isBlank()) {
            System.out.print("MC Version (or press Enter to skip): ");
            System.out.flush();
            String input = IN.nextLine().trim();
            // A skipped answer is stored as "Unknown", so the report never carries a blank
            // version.
            modScan.mcVersion = input.isBlank() ? "Unknown" : input;
        }

        // --- Show results summary ---
        printResultsSummary(modScan);

        // --- Send to Dashboard ---
        if (!sessionPin.isBlank()) {
            Clr.println("\n[*] Syncing forensic telemetry with Audit AC Dashboard...", Clr.Color.CYAN);
            // Built only after the version fallbacks above, so the report sees the final
            // mcVersion.
            String json = ReportBuilder.build(sessionPin, modScan, jvmScan, sysChecks, javaUptime, javaPid);
            boolean ok = DashboardSync.send(json);
            Clr.println(ok ? "[V] Dashboard Sync Successful!" : "[X] Dashboard Sync Failed", ok ? Clr.Color.GREEN : Clr.Color.RED);
        }

        Clr.println("\nCredits to Ferno Mod Analyzer", Clr.Color.CYAN);
        Clr.print("Press Enter to exit...", Clr.Color.DARK_GRAY);
        System.out.flush();
        // Blocks on one more line of input before the closing Clr.uninstall.
        IN.nextLine();

        Clr.uninstall();
    }

    // -------------------------------------------------------------------------
    // JVM scan display
    // -------------------------------------------------------------------------
    private static JvmScanner.ScanResult runJvmScanner() {
        // Prints a framed report of JvmScanner.scan() and returns its result unchanged so main can
        // reuse the Minecraft process handle it found.
        String sep = "-".repeat(113);
        Clr.println(sep, Clr.Color.YELLOW);
        Clr.println("JVM ARGUMENTS INJECTION SCANNER", Clr.Color.YELLOW);
        Clr.println(sep, Clr.Color.YELLOW);
        Clr.println("", Clr.Color.NONE);

        JvmScanner.ScanResult result = JvmScanner.scan();

        // With no processes the hints are printed and the final CLEAN line is skipped, because
        // that check sits in the else branch.
        if (result.processResults().isEmpty()) {
            Clr.println("  [!] No Java processes found", Clr.Color.YELLOW);
            Clr.println("  [i] Make sure Minecraft is running", Clr.Color.YELLOW);
        } else {
            Clr.println("  [i] Scanning " + result.processResults().size() + " Java process(es)...", Clr.Color.WHITE);
            Clr.println("", Clr.Color.NONE);

            for (JvmScanner.ProcessResult pr : result.processResults()) {
                Clr.println("  |-- Process: PID " + pr.pid() + " - " + pr.processName(), Clr.Color.GREEN);
                if (pr.injectionFound()) {
                    Clr.println("  |-- [X] JVM INJECTION DETECTED", Clr.Color.RED);
                    Clr.println("", Clr.Color.NONE);
                    Clr.println("  |  Detected JVM Arguments:", Clr.Color.YELLOW);
                    for (String arg : pr.suspiciousArgs()) {
                        Clr.println("  |    * " + arg, Clr.Color.MAGENTA);
                    }
                    Clr.println("", Clr.Color.NONE);
                    Clr.println("  |  Detected Pattern Categories:", Clr.Color.YELLOW);
                    for (String pattern : pr.detectedPatterns()) {
                        Clr.println("  |    +-- " + categoryName(pattern), Clr.Color.WHITE);
                        // Only strips the "CheatClient-" prefix, so "CheatClient-Foo" shows as
                        // "Foo" and other patterns print as they are.
                        String display = pattern.replace("CheatClient-", "");
                        Clr.println("  |        * " + display, Clr.Color.RED);
                    }
                    Clr.println("", Clr.Color.NONE);
                    Clr.println("  +-- [!] WARNING: Potential cheat client or mod injection detected!", Clr.Color.RED);
                } else {
                    Clr.println("  +-- [V] No JVM injection patterns detected", Clr.Color.GREEN);
                }
                Clr.println("", Clr.Color.NONE);
            }

            // Shown only when no process at all was flagged, after every per-process block has
            // printed.
            if (!result.foundInjection()) {
                Clr.println("  [V] CLEAN: No JVM argument injections detected in any Java process", Clr.Color.GREEN);
            }
        }

        Clr.println("", Clr.Color.NONE);
        return result;
    }

    // -------------------------------------------------------------------------
    // Results summary
    // -------------------------------------------------------------------------
    private static void printResultsSummary(ModScanner.ScanResult scan) {
        // Prints one count per category, then detail blocks only for cheat, tampered and
        // disallowed mods; verified and unknown mods are counted but not listed.
        String sep = "-".repeat(113);
        Clr.println("\n", Clr.Color.NONE);
        Clr.println(sep, Clr.Color.CYAN);
        Clr.println("RESULTS SUMMARY", Clr.Color.CYAN);
        Clr.println(sep, Clr.Color.CYAN);

        Clr.println("Verified Mods:   " + scan.verifiedMods.size(), Clr.Color.GREEN);
        Clr.println("Cheat Mods:      " + scan.cheatMods.size(), Clr.Color.RED);
        Clr.println("Tampered Mods:   " + scan.tamperedMods.size(), Clr.Color.YELLOW);
        Clr.println("Unknown Mods:    " + scan.unknownMods.size(), Clr.Color.WHITE);
        Clr.println("Disallowed Mods: " + scan.disallowedMods.size(), Clr.Color.MAGENTA);

        if (!scan.cheatMods.isEmpty()) {
            Clr.println("\n  Cheat Mods Detected:", Clr.Color.RED);
            for (ModScanner.CheatMod c : scan.cheatMods) {
                Clr.println("  [X] " + c.fileName() + " (" + c.modName() + ")", Clr.Color.RED);
                for (String s : c.stringsFound())
                    Clr.println("        * " + s, Clr.Color.MAGENTA);
            }
        }

        if (!scan.tamperedMods.isEmpty()) {
            Clr.println("\n  Tampered Mods Detected:", Clr.Color.YELLOW);
            for (ModScanner.TamperedMod t : scan.tamperedMods) {
                Clr.println("  [!] " + t.fileName() + " \u2014 " + t.tamperReason(), Clr.Color.YELLOW);
                // Both sizes are already rounded to two decimals in KB by ModScanner.
                Clr.println("      Expected: " + t.expectedSizeKB() + " KB  |  Actual: " + t.actualSizeKB() + " KB", Clr.Color.WHITE);
            }
        }

        if (!scan.disallowedMods.isEmpty()) {
            Clr.println("\n  Disallowed Mods Found:", Clr.Color.MAGENTA);
            for (DisallowedModChecker.DisallowedEntry d : scan.disallowedMods)
                Clr.println("  [!] " + d.fileName() + "  (" + d.modName() + ")", Clr.Color.MAGENTA);
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------
    private static String categoryName(String pattern) {
        // First matching check wins, and prefixes are case-sensitive: "CheatClient-Foo" gives
        // "Cheat Client", while "cheatClientBrand" misses that prefix and reaches its exact match
        // below. Anything unmatched becomes "Other".
        if (pattern.startsWith("fabric")) return "Fabric Injection";
        if (pattern.startsWith("forge") || pattern.startsWith("fml")) return "Forge Injection";
        if (pattern.startsWith("javaSecurity")) return "Security Bypass";
        if (pattern.startsWith("bootClasspath")) return "Classpath Manipulation";
        if (pattern.startsWith("systemClassLoader")) return "Class Loader";
        if (pattern.startsWith("javaClassPath")) return "Class Path";
        if (pattern.startsWith("cp")) return "Classpath (-cp)";
        if (pattern.startsWith("CheatClient")) return "Cheat Client";
        if (pattern.startsWith("optifine")) return "Optifine/Shaders";
        if (pattern.startsWith("shadersmod")) return "Shader Mod";
        if (pattern.startsWith("shaderPack")) return "Shader Pack";
        if (pattern.startsWith("cheatPattern")) return "Cheat Pattern";
        if (pattern.equals("EncodedInjection")) return "Encoded Injection";
        if (pattern.equals("cheatClientBrand")) return "Cheat Client Brand";
        return "Other";
    }

    /**
     * Case-insensitive key match returning the next element; the loop stops one short of the end,
     * so ["--pin", "123456"] gives "123456" while a trailing ["--pin"] gives null.
     */
    private static String argValue(String[] args, String key) {
        for (int i = 0; i < args.length - 1; i++)
            if (args[i].equalsIgnoreCase(key)) return args[i + 1];
        return null;
    }
}
