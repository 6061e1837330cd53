/*
 * Runs five host checks against a running game process: mod-file timestamps, cached DNS names, a
 * native input-hook library, virtual-machine signs and VPN signs. Each check returns a record
 * whose detected flag runAll turns into one coloured console line before bundling all five into
 * AllResults. The checks work by comparing file modification times with the process start, by
 * substring-matching keyword lists against the output of system commands or Linux sysfs and proc
 * files, and by fetching the public IP with curl and testing it against a downloaded address list.
 * A failing command or unreadable file is swallowed and counts as finding nothing, and the helpers
 * append to a caller-owned indicator list instead of sharing state.
 */
package in.selleto.cruze;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SystemChecks {

    private SystemChecks() {}

    // ── All-in-one ────────────────────────────────────────────────────────

    public record AllResults(
        ModTimestampResult modTimestamp,
        DnsCacheResult     dnsCache,
        JNativeHookResult  jnativeHook,
        VmDetectionResult  vmDetection,
        VpnDetectionResult vpnDetection
    ) {}

    /**
     * All five checks finish before the first result line is printed, so the summary appears as
     * one block; only the VM and VPN verdicts use yellow, and a null mcProcess makes the timestamp
     * check and the loaded-module part of the hook check report clean.
     */
    public static AllResults runAll(String modsPath, ProcessHandle mcProcess) {
        Clr.println("[*] Running System Environment Checks...", Clr.Color.CYAN);
        var ts  = checkModTimestamps(modsPath, mcProcess);
        var dns = checkDnsCache();
        var jnh = checkJNativeHook(mcProcess);
        var vm  = checkVirtualMachine();
        var vpn = checkVpn();

        printLine(ts.detected(),  "Mod Timestamps", "FLAGGED", "Clean", Clr.Color.RED);
        printLine(dns.detected(), "DNS Cache",       "FLAGGED", "Clean", Clr.Color.RED);
        printLine(jnh.detected(), "JNativeHook",     "FLAGGED", "Clean", Clr.Color.RED);
        printLine(vm.detected(),  "VM Detection",    "FLAGGED", "Clean", Clr.Color.YELLOW);
        printLine(vpn.detected(), "VPN Detection",   "FLAGGED", "Clean", Clr.Color.YELLOW);

        return new AllResults(ts, dns, jnh, vm, vpn);
    }

    /**
     * Pads the label to a 16-character column with at least one space, e.g. "DNS Cache" (9 chars)
     * gets 7 spaces and "Mod Timestamps" (14) gets 2, so the colons line up.
     */
    private static void printLine(boolean flagged, String label, String bad, String good, Clr.Color badColor) {
        String pad = " ".repeat(Math.max(1, 16 - label.length()));
        if (flagged) {
            Clr.println("  [!] " + label + pad + ": " + bad, badColor);
        } else {
            Clr.println("  [V] " + label + pad + ": " + good, Clr.Color.GREEN);
        }
    }

    // ── Mod Timestamps ────────────────────────────────────────────────────

    public record ModTimestampResult(boolean detected, List<String> flaggedMods,
                                     String gameStartTime, boolean folderModified) {}

    /**
     * Without a process or a known start instant nothing can be compared, so the result is not
     * detected with start time "Unknown".
     */
    public static ModTimestampResult checkModTimestamps(String modsPath, ProcessHandle mcProcess) {
        if (mcProcess == null) {
            return new ModTimestampResult(false, List.of(), "Unknown", false);
        }

        Instant startTime = mcProcess.info().startInstant().orElse(null);
        if (startTime == null) {
            return new ModTimestampResult(false, List.of(), "Unknown", false);
        }

        // Time of day only, used for display; the comparisons below use the raw epoch
        // milliseconds.
        String startStr = DateTimeFormatter.ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault())
            .format(startTime);

        var folder = new File(modsPath);
        // File.lastModified returns 0 for a missing path, so a nonexistent mods folder never
        // counts as modified; only a time strictly after the start flags.
        boolean folderModified = folder.lastModified() > startTime.toEpochMilli();

        var flagged = new ArrayList<String>();
        // listFiles gives null when the path is not a readable directory, which leaves the list
        // empty; the name test is lowercased, so "Mod.JAR" counts too.
        var jars = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
        if (jars != null) {
            for (var jar : jars) {
                if (jar.lastModified() > startTime.toEpochMilli()) {
                    flagged.add(jar.getName());
                }
            }
        }

        // Either a single newer jar or a newer folder alone is enough to flag.
        boolean detected = !flagged.isEmpty() || folderModified;
        return new ModTimestampResult(detected, flagged, startStr, folderModified);
    }

    // ── DNS Cache ─────────────────────────────────────────────────────────

    private static final List<String> CHEAT_DOMAINS = Arrays.asList(
        "vape.gg", "aristois.net", "meteor-client.space", "wurst-client.net",
        "liquidbounce.net", "endcraft.net", "doomsday.lol", "phantomclient.cc",
        "novoline.su", "rise-client.cc", "flux.pw", "reach.lol", "salhack.me",
        "future.gg", "impactclient.net", "wolfram.plus", "konas.net",
        "gamesense.pub", "tenacity.gg", "abyssclient.net"
    );

    public record DnsCacheResult(boolean detected, List<String> foundDomains) {}

    /**
     * Off Windows the check is skipped and reports an empty, undetected list.
     */
    public static DnsCacheResult checkDnsCache() {
        var found = new ArrayList<String>();
        if (!OS.isWindows()) {
            return new DnsCacheResult(false, found);
        }
        try {
            var proc = new ProcessBuilder("ipconfig", "/displaydns")
                .redirectErrorStream(true)
                .start();
            // The whole output is read before waitFor so the child cannot stall on a full pipe;
            // lowercasing makes the domain match case-insensitive.
            String output = new String(proc.getInputStream().readAllBytes()).toLowerCase();
            proc.waitFor();

            // A plain substring test, so a cached subdomain such as "cdn.vape.gg" also matches
            // "vape.gg".
            for (String domain : CHEAT_DOMAINS) {
                if (output.contains(domain.toLowerCase())) {
                    found.add(domain);
                }
            }
        } catch (Exception ignored) {}
        return new DnsCacheResult(!found.isEmpty(), found);
    }

    // ── JNativeHook ───────────────────────────────────────────────────────

    public record JNativeHookResult(boolean detected, List<String> foundFiles, boolean loadedInProcess) {}

    /**
     * Candidate paths are built from the TEMP, APPDATA and LOCALAPPDATA variables, skipping any
     * that are unset, while the two /tmp paths are always probed on every OS; either a file on
     * disk or the module loaded in the game process sets detected.
     */
    public static JNativeHookResult checkJNativeHook(ProcessHandle mcProcess) {
        var foundFiles = new ArrayList<String>();
        String tmp     = System.getenv("TEMP");
        String appData = System.getenv("APPDATA");
        String localAppData = System.getenv("LOCALAPPDATA");

        var candidates = new ArrayList<String>();
        if (tmp != null) {
            candidates.add(tmp + "\\jnativehook.dll");
            candidates.add(tmp + "\\JNativeHook.dll");
        }
        if (appData != null) {
            candidates.add(appData + "\\jnativehook.dll");
        }
        if (localAppData != null) {
            candidates.add(localAppData + "\\Temp\\jnativehook.dll");
        }
        candidates.add("/tmp/jnativehook.so");
        candidates.add("/tmp/JNativeHook.so");

        for (String path : candidates) {
            if (new File(path).exists()) {
                foundFiles.add(path);
            }
        }

        boolean loaded = checkJNativeHookLoaded(mcProcess);
        return new JNativeHookResult(!foundFiles.isEmpty() || loaded, foundFiles, loaded);
    }

    /**
     * Asks tasklist for the modules loaded by that one PID as CSV and looks for "jnativehook"
     * anywhere in the lowercased text; off Windows, with no process, or on any error it reports
     * false.
     */
    private static boolean checkJNativeHookLoaded(ProcessHandle mcProcess) {
        if (!OS.isWindows() || mcProcess == null) return false;
        try {
            var proc = new ProcessBuilder("tasklist", "/fi", "PID eq " + mcProcess.pid(), "/m", "/fo", "csv")
                .redirectErrorStream(true)
                .start();
            String output = new String(proc.getInputStream().readAllBytes()).toLowerCase();
            proc.waitFor();
            return output.contains("jnativehook");
        } catch (Exception ignored) {
            return false;
        }
    }

    // ── VM Detection ──────────────────────────────────────────────────────

    private static final List<String> VM_KEYWORDS = Arrays.asList(
        "VirtualBox", "VMware", "VBOX", "Virtual Machine", "Hyper-V",
        "KVM", "QEMU", "Xen", "Parallels", "innotek"
    );

    /**
     * Matched as prefixes of the lowercased executable file name, e.g. "vboxservice.exe" matches
     * "vboxservice".
     */
    private static final List<String> VM_PROCESSES = Arrays.asList(
        "vboxservice", "vboxtray", "vmtoolsd", "vmwaretray",
        "vmwareuser", "xenservice"
    );

    public record VmDetectionResult(boolean detected, List<String> indicators) {}

    /**
     * Windows queries four command outputs, each tagged with a source prefix, while other systems
     * read DMI files and cpuinfo; the process scan runs on every OS, and one source can add
     * several indicators, one per matching keyword.
     */
    public static VmDetectionResult checkVirtualMachine() {
        var indicators = new ArrayList<String>();

        if (OS.isWindows()) {
            // E.g. output "Manufacturer=VMware, Inc." adds "System: VMware"; an empty output from
            // a failed wmic adds nothing.
            matchKeywords(runCommand("wmic", "computersystem", "get", "Model,Manufacturer", "/value"), VM_KEYWORDS, "System", indicators);
            matchKeywords(runCommand("wmic", "path", "win32_videocontroller", "get", "Caption", "/value"), VM_KEYWORDS, "GPU", indicators);
            matchKeywords(runCommand("wmic", "bios", "get", "SMBIOSBIOSVersion", "/value"), VM_KEYWORDS, "BIOS", indicators);
            matchKeywords(runCommand("netsh", "interface", "show", "interface"), VM_KEYWORDS, "Adapter", indicators);
        } else {
            checkLinuxVm(indicators);
        }

        checkVmProcesses(indicators);
        return new VmDetectionResult(!indicators.isEmpty(), indicators);
    }

    /**
     * The break limits each DMI file to one indicator, recorded with its actual contents; files
     * that cannot be read are skipped silently.
     */
    private static void checkLinuxVm(List<String> indicators) {
        for (Path p : List.of(
            Path.of("/sys/class/dmi/id/sys_vendor"),
            Path.of("/sys/class/dmi/id/product_name"),
            Path.of("/sys/class/dmi/id/bios_vendor")
        )) {
            try {
                String v = Files.readString(p).trim();
                for (String kw : VM_KEYWORDS) {
                    if (v.toLowerCase().contains(kw.toLowerCase())) {
                        indicators.add(p.getFileName() + ": " + v);
                        break;
                    }
                }
            } catch (IOException ignored) {}
        }
        try {
            // Looks for the "hypervisor" CPU flag Linux lists when running under a hypervisor, or
            // a QEMU model string.
            String cpu = Files.readString(Path.of("/proc/cpuinfo")).toLowerCase();
            if (cpu.contains("hypervisor") || cpu.contains("qemu")) {
                indicators.add("CPU: hypervisor flag detected");
            }
        } catch (IOException ignored) {}
    }

    /**
     * Processes whose command is not visible map to an empty name and match nothing; every
     * matching process adds its own entry, so several copies of a tool give several indicators.
     */
    private static void checkVmProcesses(List<String> indicators) {
        ProcessHandle.allProcesses().forEach(ph -> {
            String name = ph.info().command()
                .map(c -> new File(c).getName().toLowerCase())
                .orElse("");
            for (String vm : VM_PROCESSES) {
                if (name.startsWith(vm)) {
                    indicators.add("Process: " + name);
                }
            }
        });
    }

    // ── VPN Detection ─────────────────────────────────────────────────────

    private static final List<String> VPN_PROCESSES = Arrays.asList(
        "nordvpn", "nordvpn-service", "openvpn", "openvpn-gui",
        "windscribe", "windscribegui", "protonvpn", "protonvpnservice",
        "mullvad-gui", "mullvad-service", "mullvad-daemon",
        "expressvpn", "expressvpnservice", "surfshark", "surfshark-service",
        "vyprvpn", "riseup-vpn", "ipvanish", "pia", "privateinternetaccess",
        "cyberghost", "hotspotvpn", "hidemyass"
    );

    private static final List<String> VPN_ADAPTER_KEYWORDS = Arrays.asList(
        "NordVPN", "ProtonVPN", "ExpressVPN", "Surfshark", "Mullvad",
        "Windscribe", "OpenVPN", "WireGuard", "TAP-Windows",
        "Private Internet Access", "CyberGhost", "VyprVPN", "IPVanish",
        "HMA", "Hide My Ass", "TunnelBear", "PureVPN", "HotspotShield"
    );

    public record VpnDetectionResult(boolean detected, List<String> runningProcesses,
                                     List<String> vpnAdapters, boolean ipFlagged, String publicIp) {}

    /**
     * ipResult is a two-element array of the address (or "Unknown") and "true" or "false"; any one
     * of the three sources is enough to flag.
     */
    public static VpnDetectionResult checkVpn() {
        var procs    = detectVpnProcesses();
        var adapters = detectVpnAdapters();
        var ipResult = checkPublicIp();
        boolean ipFlagged = "true".equals(ipResult[1]);
        boolean detected  = !procs.isEmpty() || !adapters.isEmpty() || ipFlagged;
        return new VpnDetectionResult(detected, procs, adapters, ipFlagged, ipResult[0]);
    }

    /**
     * On Windows every list name is substring-matched against the whole task list; elsewhere pgrep
     * -x runs once per name and an exit code of 0 means a process with exactly that name exists.
     */
    private static List<String> detectVpnProcesses() {
        var found = new ArrayList<String>();
        if (OS.isWindows()) {
            String out = runCommand("tasklist", "/fo", "csv", "/nh");
            for (String p : VPN_PROCESSES) {
                if (out.toLowerCase().contains(p.toLowerCase())) {
                    found.add(p);
                }
            }
        } else {
            for (String p : VPN_PROCESSES) {
                try {
                    var proc = new ProcessBuilder("pgrep", "-x", p)
                        .redirectErrorStream(true)
                        .start();
                    if (proc.waitFor() == 0) found.add(p);
                } catch (Exception ignored) {}
            }
        }
        return found;
    }

    /**
     * Windows only; for each keyword present in the interface table, the first line containing it
     * decides whether that adapter counts.
     */
    private static List<String> detectVpnAdapters() {
        var found = new ArrayList<String>();
        if (!OS.isWindows()) return found;

        String ifaceOut  = runCommand("netsh", "interface", "show", "interface");
        String statsOut  = runCommand("netsh", "interface", "ip", "show", "interfaces");

        for (String kw : VPN_ADAPTER_KEYWORDS) {
            if (!ifaceOut.toLowerCase().contains(kw.toLowerCase())) continue;

            // Only the first table line with the keyword is used, so a second adapter from the
            // same product is not examined.
            String matchedLine = Arrays.stream(ifaceOut.split("\n"))
                .filter(l -> l.toLowerCase().contains(kw.toLowerCase()))
                .findFirst().orElse("");

            // State column, not the admin state: "Disconnected" must not count
            boolean connected = Arrays.asList(matchedLine.toLowerCase().trim().split("\\s+")).contains("connected");

            if (connected) {
                // The second netsh listing only changes the label, e.g. "Adapter: WireGuard
                // (connected, routing traffic)" when a line there also names the keyword.
                String trafficInfo = "";
                if (!statsOut.isBlank()) {
                    var statsLines = statsOut.split("\n");
                    for (int i = 0; i < statsLines.length; i++) {
                        if (statsLines[i].toLowerCase().contains(kw.toLowerCase())) {
                            trafficInfo = statsLines[i].trim();
                            break;
                        }
                    }
                }
                String label = "Adapter: " + kw + " (connected";
                if (!trafficInfo.isBlank()) label += ", routing traffic";
                label += ")";
                found.add(label);
            }
        }
        return found;
    }

    /**
     * Two curl calls with 5 and 10 second limits, whose URLs can be replaced with the
     * auditac.ipcheck and auditac.vpnlist system properties; any exception yields {"Unknown",
     * "false"}.
     */
    private static String[] checkPublicIp() {
        try {
            var ipProc = new ProcessBuilder("curl", "-s", "--max-time", "5",
                System.getProperty("auditac.ipcheck", "https://checkip.amazonaws.com"))
                .redirectErrorStream(true)
                .start();
            String publicIp = new String(ipProc.getInputStream().readAllBytes()).trim();
            ipProc.waitFor();

            // A silent curl failure leaves the output blank, which ends the check before the list
            // is downloaded.
            if (publicIp.isBlank()) return new String[]{"Unknown", "false"};

            var listProc = new ProcessBuilder("curl", "-s", "--max-time", "10",
                System.getProperty("auditac.vpnlist", "https://raw.githubusercontent.com/X4BNet/lists_vpn/main/ipv4.txt"))
                .redirectErrorStream(true)
                .start();
            String vpnList = new String(listProc.getInputStream().readAllBytes());
            listProc.waitFor();

            // If the list download fails its text is empty and the address is reported as not
            // listed.
            return new String[]{publicIp, String.valueOf(inVpnList(publicIp, vpnList))};
        } catch (Exception ignored) {
            return new String[]{"Unknown", "false"};
        }
    }

    /**
     * Four 1–3 digit groups with an optional prefix length in group 5; octet values are not
     * range-checked here.
     */
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?:/(\\d{1,2}))?");

    /** True when the address is one of the list's addresses or lies inside one of its CIDR ranges. */
    private static boolean inVpnList(String ip, String list) {
        Matcher a = IPV4.matcher(ip);
        if (!a.matches() || a.group(5) != null) return false;
        long addr = ipv4(a);
        for (String line : list.split("\\R")) {
            Matcher r = IPV4.matcher(line.trim());
            if (!r.matches()) continue;
            int bits = r.group(5) == null ? 32 : Integer.parseInt(r.group(5));
            // Working in long keeps a /0 entry correct: shifting by 32 leaves only high bits,
            // which the final AND clears to 0, so it matches every address.
            long mask = (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            if ((addr & mask) == (ipv4(r) & mask)) return true;
        }
        return false;
    }

    private static long ipv4(Matcher m) {
        long v = 0;
        for (int i = 1; i <= 4; i++) v = (v << 8) | Integer.parseInt(m.group(i));
        return v;
    }

    // ── Utilities ─────────────────────────────────────────────────────────

    private static void matchKeywords(String text, List<String> keywords, String prefix, List<String> out) {
        // Null or blank text adds nothing; each matching keyword adds one entry spelled as in the
        // list, not as found in the text.
        if (text == null || text.isBlank()) return;
        for (String kw : keywords) {
            if (text.toLowerCase().contains(kw.toLowerCase())) {
                out.add(prefix + ": " + kw);
            }
        }
    }

    /**
     * Standard error is merged into the result and read to the end before waiting; the exit code
     * is ignored, and a launch failure such as a missing command returns "".
     */
    private static String runCommand(String... cmd) {
        try {
            var p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            return out;
        } catch (Exception ignored) {
            return "";
        }
    }

}
