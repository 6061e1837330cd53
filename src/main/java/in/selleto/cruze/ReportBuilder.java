/*
 * Serialises the results of the mod scan, JVM scan and system checks, plus host details, into one
 * JSON report string. build fills a Jackson tree section by section in a fixed order: pin and game
 * version, mod lists by category, system checks, then system info. It converts the tree to text
 * once at the end. Only the mapper and the timestamp format are shared, so each call builds its
 * tree from scratch.
 */
package in.selleto.cruze;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Builds the JSON scan report from mod, JVM and system check results.
 */
public final class ReportBuilder {

    private ReportBuilder() {}

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Local date and time to the second, with no zone.
     */
    private static final DateTimeFormatter DT_FMT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String build(
        String pin,
        ModScanner.ScanResult modScan,
        JvmScanner.ScanResult jvmScan,
        SystemChecks.AllResults sysChecks,
        String javaUptime,
        String javaPid
    ) {
        // ObjectNode keeps insertion order, so keys appear in the output in the order they are put
        // here.
        ObjectNode root = MAPPER.createObjectNode();
        root.put("pin",       pin);
        // A null or blank game version becomes "Unknown"; systemInfo repeats the same value.
        root.put("mcVersion", nvl(modScan.mcVersion, "Unknown"));

        // ── mods list ─────────────────────────────────────────────────────
        ArrayNode modsArr = root.putArray("mods");
        // allModsInfo holds untyped entries; only verified, tampered and unknown mods yield file
        // names, and any other entry is skipped.
        for (Object mo : modScan.allModsInfo) {
            String fn = fileName(mo);
            if (fn != null) modsArr.add(fn);
        }

        // ── jvmArgs ───────────────────────────────────────────────────────
        ArrayNode jvmArr = root.putArray("jvmArgs");
        // Detected JVM patterns are copied as plain strings, in the scanner's order.
        jvmScan.allDetectedPatterns().forEach(jvmArr::add);

        // ── verifiedMods ──────────────────────────────────────────────────
        ArrayNode verified = root.putArray("verifiedMods");
        // Each category becomes an array of objects; an empty list still writes an empty array, so
        // every key is present in the report.
        for (ModScanner.VerifiedMod v : modScan.verifiedMods) {
            ObjectNode n = verified.addObject();
            n.put("modName",       v.modName());
            n.put("fileName",      v.fileName());
            // Sizes and differences come straight from the scanner's KB accessors, with no
            // conversion.
            n.put("size",          v.actualSizeKB());
            n.put("expectedSize",  v.expectedSizeKB());
            n.put("sizeDiff",      v.sizeDiffKB());
            n.put("matchType",     v.matchType());
            n.put("loaderType",    v.loaderType());
            n.put("modrinthUrl",   v.modrinthUrl());
            n.put("downloadSource",v.downloadSource());
        }

        // ── unknownMods ───────────────────────────────────────────────────
        ArrayNode unknown = root.putArray("unknownMods");
        for (ModScanner.UnknownMod u : modScan.unknownMods) {
            ObjectNode n = unknown.addObject();
            n.put("fileName",      u.fileName());
            n.put("size",          u.fileSizeKB());
            n.put("downloadSource",u.downloadSource());
        }

        // ── cheatMods ─────────────────────────────────────────────────────
        ArrayNode cheat = root.putArray("cheatMods");
        for (ModScanner.CheatMod c : modScan.cheatMods) {
            ObjectNode n = cheat.addObject();
            n.put("fileName",      c.fileName());
            n.put("modName",       c.modName());
            // The matched strings are nested as their own array inside each cheat entry.
            ArrayNode strArr = n.putArray("strings");
            c.stringsFound().forEach(strArr::add);
            n.put("size",          c.fileSizeKB());
            n.put("loaderType",    c.loaderType());
            n.put("modrinthUrl",   c.modrinthUrl());
            n.put("downloadSource",c.downloadSource());
            n.put("matchType",     c.matchType());
        }

        // ── tamperedMods ──────────────────────────────────────────────────
        ArrayNode tampered = root.putArray("tamperedMods");
        for (ModScanner.TamperedMod t : modScan.tamperedMods) {
            ObjectNode n = tampered.addObject();
            n.put("fileName",     t.fileName());
            n.put("modName",      t.modName());
            n.put("actualSize",   t.actualSizeKB());
            n.put("expectedSize", t.expectedSizeKB());
            n.put("diff",         t.sizeDiffKB());
            n.put("reason",       t.tamperReason());
            n.put("modrinthUrl",  t.modrinthUrl());
            n.put("loaderType",   t.loaderType());
            n.put("downloadSource",t.downloadSource());
            n.put("matchType",    t.matchType());
        }

        // ── disallowedMods ────────────────────────────────────────────────
        ArrayNode disallowed = root.putArray("disallowedMods");
        // Disallowed entries carry only file and mod names.
        for (DisallowedModChecker.DisallowedEntry d : modScan.disallowedMods) {
            ObjectNode n = disallowed.addObject();
            n.put("fileName", d.fileName());
            n.put("modName",  d.modName());
        }

        // ── systemChecks ──────────────────────────────────────────────────
        ObjectNode sc = root.putObject("systemChecks");

        // Each check gets its own object with a detected flag plus its evidence lists.
        ObjectNode mt = sc.putObject("modTimestamp");
        mt.put("detected",       sysChecks.modTimestamp().detected());
        mt.put("gameStartTime",  sysChecks.modTimestamp().gameStartTime());
        mt.put("folderModified", sysChecks.modTimestamp().folderModified());
        ArrayNode mtMods = mt.putArray("flaggedMods");
        sysChecks.modTimestamp().flaggedMods().forEach(mtMods::add);

        ObjectNode dns = sc.putObject("dnsCache");
        dns.put("detected", sysChecks.dnsCache().detected());
        ArrayNode dnsDomains = dns.putArray("foundDomains");
        sysChecks.dnsCache().foundDomains().forEach(dnsDomains::add);

        ObjectNode jnh = sc.putObject("jnativeHook");
        jnh.put("detected",         sysChecks.jnativeHook().detected());
        jnh.put("loadedInProcess",  sysChecks.jnativeHook().loadedInProcess());
        ArrayNode jnhFiles = jnh.putArray("foundFiles");
        sysChecks.jnativeHook().foundFiles().forEach(jnhFiles::add);

        ObjectNode vm = sc.putObject("vmDetection");
        vm.put("detected", sysChecks.vmDetection().detected());
        ArrayNode vmInd = vm.putArray("indicators");
        sysChecks.vmDetection().indicators().forEach(vmInd::add);

        ObjectNode vpn = sc.putObject("vpnDetection");
        vpn.put("detected",   sysChecks.vpnDetection().detected());
        vpn.put("ipFlagged",  sysChecks.vpnDetection().ipFlagged());
        vpn.put("publicIp",   sysChecks.vpnDetection().publicIp());
        ArrayNode vpnProcs = vpn.putArray("runningProcesses");
        sysChecks.vpnDetection().runningProcesses().forEach(vpnProcs::add);
        ArrayNode vpnAdapters = vpn.putArray("vpnAdapters");
        sysChecks.vpnDetection().vpnAdapters().forEach(vpnAdapters::add);

        // ── systemInfo ────────────────────────────────────────────────────
        ObjectNode sys = root.putObject("systemInfo");
        sys.put("os",           OS.osVersion());
        // Writes "java" unless the pid is the string "Unknown", in which case it writes "Unknown".
        sys.put("java",         javaPid.equals("Unknown") ? "Unknown" : "java");
        sys.put("javaPid",      javaPid);
        sys.put("uptime",       javaUptime);
        sys.put("mcVersion",    nvl(modScan.mcVersion, "Unknown"));
        // The time is taken when the report is built, not when the scans ran.
        sys.put("timestamp",    LocalDateTime.now().format(DT_FMT));
        sys.put("username",     OS.username());
        sys.put("computerName", OS.computerName());

        // A serialisation failure returns "{}" instead of throwing, so callers always receive a
        // JSON object string.
        try {
            return MAPPER.writeValueAsString(root);
        } catch (Exception e) {
            return "{}";
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static String fileName(Object obj) {
        // Returns null for any other type, which build treats as a skip.
        if (obj instanceof ModScanner.VerifiedMod m) return m.fileName();
        if (obj instanceof ModScanner.TamperedMod m) return m.fileName();
        if (obj instanceof ModScanner.UnknownMod  m) return m.fileName();
        return null;
    }

    /**
     * A blank string is treated the same as null.
     */
    private static String nvl(String s, String fallback) {
        return (s == null || s.isBlank()) ? fallback : s;
    }
}
