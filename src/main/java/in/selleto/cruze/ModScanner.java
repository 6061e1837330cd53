/*
 * Sorts each .jar in a mods folder into verified, tampered or unknown by looking its hash up
 * remotely and comparing sizes, and separately flags cheat strings and disallowed names. scan
 * lists and sorts the jars, settles a Minecraft version (a majority vote over jar metadata when
 * none is passed) and submits processFile for every jar to a pool of up to eight threads. It then
 * collects the futures in name order while drawing a console spinner. Each task returns a
 * SlotResult whose non-null fields scan copies into one ScanResult, so every list keeps jar-name
 * order whatever order the threads finish in.
 */
package in.selleto.cruze;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class ModScanner {

    private ModScanner() {}

    // -------------------------------------------------------------------------
    // Result records
    // -------------------------------------------------------------------------

    @SuppressWarnings("unused")
    public record VerifiedMod(String modName, String fileName, double actualSizeKB,
                              double expectedSizeKB, double sizeDiffKB, String filePath,
                              String matchType, String loaderType, String modrinthUrl,
                              String downloadSource) {}

    /**
     * Used both for jars that no lookup matched and for jars whose processing task failed.
     */
    @SuppressWarnings("unused")
    public record UnknownMod(String fileName, double fileSizeKB, String filePath,
                             String downloadSource) {}

    /**
     * Built only when a match has a positive expected size and the byte sizes differ by more than
     * 1024.
     */
    @SuppressWarnings("unused")
    public record TamperedMod(String modName, String fileName, double actualSizeKB,
                              double expectedSizeKB, double sizeDiffKB, String filePath,
                              String tamperReason, String matchType, String loaderType,
                              String modrinthUrl, String downloadSource) {}

    /**
     * Independent of the other categories: a jar can be listed as a cheat and also as verified,
     * tampered or unknown.
     */
    @SuppressWarnings("unused")
    public record CheatMod(String fileName, String modName, List<String> stringsFound,
                           double fileSizeKB, String loaderType, String modrinthUrl,
                           String downloadSource, String matchType) {}

    /**
     * mcVersion is public and non-final so callers can fill it in after the scan; allModsInfo gets
     * the one verified, tampered or unknown record of each scanned jar.
     */
    public static class ScanResult {
        public final List<VerifiedMod>  verifiedMods  = new ArrayList<>();
        public final List<UnknownMod>   unknownMods   = new ArrayList<>();
        public final List<TamperedMod>  tamperedMods  = new ArrayList<>();
        public final List<CheatMod>     cheatMods     = new ArrayList<>();
        public final List<DisallowedModChecker.DisallowedEntry> disallowedMods = new ArrayList<>();
        public final List<Object>       allModsInfo   = new ArrayList<>();
        public String mcVersion = "";
    }

    // -------------------------------------------------------------------------
    // Main scan entry point
    // -------------------------------------------------------------------------
    @SuppressWarnings("java:S3776") // scan uses futures + null checks — complexity is inherent
    public static ScanResult scan(String modsPath, String mcVersion) {
        ScanResult result = new ScanResult();

        // Suffix match is case-sensitive, so ".JAR" files are skipped; listFiles gives null when
        // the path is not a readable directory.
        File[] jarFiles = new File(modsPath).listFiles(
                f -> f.isFile() && f.getName().endsWith(".jar"));

        if (jarFiles == null || jarFiles.length == 0) {
            Clr.println("No .jar files found in: " + modsPath, Clr.Color.YELLOW);
            return result;
        }

        // listFiles returns no set order, so sorting by name fixes the order of slots and of every
        // result list.
        Arrays.sort(jarFiles, Comparator.comparing(File::getName));

        // Detect MC version if not provided
        if (mcVersion == null || mcVersion.isBlank()) {
            mcVersion = detectMcVersion(jarFiles);
        }
        if (mcVersion != null && !mcVersion.isBlank()) {
            Clr.println("Detected Minecraft version: " + mcVersion, Clr.Color.CYAN);
            Clr.println("Using Minecraft version: " + mcVersion + " for filtering\n", Clr.Color.GREEN);
        }
        // Copy the lambdas can capture; detectMcVersion returns "" rather than null, but a null
        // argument still needs the fallback.
        final String finalMcVersion = mcVersion != null ? mcVersion : "";
        result.mcVersion = finalMcVersion;

        // At least one jar exists here, so 3 jars get 3 threads and 20 jars get 8.
        int threads = Math.min(8, jarFiles.length);
        Clr.println("Scanning " + jarFiles.length + " mods with " + threads + " threads...", Clr.Color.WHITE);

        ExecutorService pool = Executors.newFixedThreadPool(threads);
        final char[] SPINNER = {'|', '/', '-', '\\'};
        final AtomicInteger scanned = new AtomicInteger(0);

        @SuppressWarnings("unchecked")
        Future<SlotResult>[] futures = new Future[jarFiles.length];

        for (int i = 0; i < jarFiles.length; i++) {
            final File file = jarFiles[i];
            futures[i] = pool.submit(() -> processFile(file, finalMcVersion));
        }

        SlotResult[] slots = new SlotResult[jarFiles.length];
        // Futures are awaited in index order, so a slow early jar holds the display even when
        // later ones are done; the counter counts collected results, not finished tasks.
        for (int i = 0; i < futures.length; i++) {
            // Show live spinner while waiting for this mod
            while (!futures[i].isDone()) {
                int done = scanned.get();
                // \r returns to the start of the line so each frame overwrites the last; the
                // escape codes colour the spinner.
                System.out.print("\r\033[35m[" + SPINNER[done % SPINNER.length] + "]\033[0m Scanning mods: "
                        + done + " / " + jarFiles.length
                        + "  (active: " + (jarFiles.length - done) + " remaining)    ");
                System.out.flush();
                try {
                    Thread.sleep(80);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag and stops polling; get below then either returns
                    // or throws.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                slots[i] = futures[i].get();
                // Incremented only on success, so failed jars never advance the displayed count.
                scanned.incrementAndGet();
                // Print current file even after done
                System.out.print("\r\033[35m[" + SPINNER[scanned.get() % SPINNER.length] + "]\033[0m Scanning mods: "
                        + scanned.get() + " / " + jarFiles.length
                        + "  " + jarFiles[i].getName() + "    ");
                System.out.flush();
            } catch (ExecutionException | InterruptedException ex) {
                // Keep the mod in the results: unknown, and still checked by name
                File f = jarFiles[i];
                // No cheat record is made because the cheat scan for this file never completed.
                UnknownMod u = new UnknownMod(f.getName(), round2(f.length() / 1024.0), f.getAbsolutePath(),
                        ZoneIdentifierReader.read(f.getAbsolutePath()).source());
                slots[i] = new SlotResult(null, null, u, null, DisallowedModChecker.check(f.getName()), u);
            }
        }

        // Called after every future was waited on; it accepts no new tasks and lets idle threads
        // end.
        pool.shutdown();
        System.out.println(); // newline after spinner

        for (SlotResult slot : slots) {
            if (slot == null) continue;
            if (slot.verified != null) result.verifiedMods.add(slot.verified);
            if (slot.tampered != null) result.tamperedMods.add(slot.tampered);
            if (slot.unknown  != null) result.unknownMods.add(slot.unknown);
            if (slot.cheat    != null) result.cheatMods.add(slot.cheat);
            if (slot.disallowed != null) result.disallowedMods.add(slot.disallowed);
            if (slot.allEntry != null) result.allModsInfo.add(slot.allEntry);
        }

        return result;
    }

    // -------------------------------------------------------------------------
    // Per-file processor (runs in thread pool)
    // -------------------------------------------------------------------------
    @SuppressWarnings("java:S3776") // per-format branching — complexity is inherent
    private static SlotResult processFile(File file, String mcVersion) {
        Path   filePath = file.toPath();
        // The hash drives both remote lookups, so it is computed once and shared.
        String hash     = HashUtil.sha1(filePath);
        long   actualBytes = file.length();
        double actualKB    = round2(actualBytes / 1024.0);

        // Determine download source
        ZoneIdentifierReader.ZoneInfo zone = ZoneIdentifierReader.read(file.getAbsolutePath());

        // Parse local JAR metadata
        JarParser.JarModInfo jarInfo = JarParser.parse(filePath);

        // Determine preferred loader type
        String preferredLoader = "Fabric"; // default
        String nameLo = file.getName().toLowerCase();
        // Filename wins over metadata, and "neoforge" is tested before "forge" because it contains
        // it: "sodium-neoforge.jar" gives NeoForge, not Forge.
        if (nameLo.contains("fabric"))       preferredLoader = "Fabric";
        else if (nameLo.contains("neoforge")) preferredLoader = "NeoForge";
        else if (nameLo.contains("forge"))   preferredLoader = "Forge";
        else if ("Fabric".equals(jarInfo.modLoader())) preferredLoader = "Fabric";
        else if ("NeoForge".equals(jarInfo.modLoader())) preferredLoader = "NeoForge";
        else if (jarInfo.modLoader().startsWith("Forge")) preferredLoader = "Forge";

        // --- Modrinth lookup (hash → mod_id → filename fallback) ---
        ModrinthClient.ModData mod = ModrinthClient.fetchByHash(hash);

        // Each fallback runs only if the previous lookup missed: hash, then mod id with version,
        // loader and Minecraft version, then filename.
        if (!mod.isFound() && !jarInfo.modId().isBlank())
            mod = ModrinthClient.fetchByModId(jarInfo.modId(), jarInfo.version(), preferredLoader, mcVersion);

        if (!mod.isFound())
            mod = ModrinthClient.fetchByFilename(file.getName(), preferredLoader, mcVersion);

        VerifiedMod     verified   = null;
        TamperedMod     tampered   = null;
        UnknownMod      unknown    = null;
        Object          allEntry   = null;

        if (mod.isFound()) {
            long   diff       = actualBytes - mod.expectedSize;
            double expectedKB = round2(mod.expectedSize / 1024.0);
            double diffKB     = round2(diff / 1024.0);

            // A zero expected size cannot flag tampering. Example: 51200 bytes against an expected
            // 49000 gives diff 2200 > 1024, so tampered with diffKB 2.15; a diff of exactly 1024
            // still verifies.
            if (mod.expectedSize > 0 && Math.abs(diff) > 1024) {
                tampered = new TamperedMod(mod.name, file.getName(), actualKB, expectedKB, diffKB,
                        file.getAbsolutePath(), "Size mismatch (" + diffKB + " KB)",
                        mod.matchType, mod.loaderType, mod.modrinthUrl, zone.source());
                allEntry = tampered;
            } else {
                verified = new VerifiedMod(mod.name, file.getName(), actualKB, expectedKB, diffKB,
                        file.getAbsolutePath(), mod.matchType, mod.loaderType, mod.modrinthUrl, zone.source());
                allEntry = verified;
            }
        } else {
            // Try Megabase fallback
            MegabaseClient.MegabaseData mega = MegabaseClient.fetch(hash);
            // A match from this second hash lookup is recorded as verified with zero expected size
            // and zero difference, since no size is available to compare.
            if (mega != null) {
                verified = new VerifiedMod(mega.name(), file.getName(), actualKB,
                        0, 0, file.getAbsolutePath(), "Megabase", "Unknown", "", zone.source());
                allEntry = verified;
            } else {
                unknown = new UnknownMod(file.getName(), actualKB, file.getAbsolutePath(), zone.source());
                allEntry = unknown;
            }
        }

        // Cheat string scan
        Set<String> cheats = CheatStringScanner.scan(filePath);
        // Runs whatever the classification was; fields borrow the catalogue match when one was
        // found.
        CheatMod cheat = cheats.isEmpty() ? null : new CheatMod(
                file.getName(),
                mod.isFound() ? mod.name : "Unknown",
                new ArrayList<>(cheats),
                actualKB,
                mod.isFound() ? mod.loaderType : "Unknown",
                mod.isFound() ? mod.modrinthUrl : "",
                zone.source(),
                mod.isFound() ? mod.matchType : "");

        // Disallowed mod check
        DisallowedModChecker.DisallowedEntry disallowed = DisallowedModChecker.check(file.getName());

        return new SlotResult(verified, tampered, unknown, cheat, disallowed, allEntry);
    }

    /**
     * One per jar; at most one of verified, tampered and unknown is set, and allEntry repeats that
     * one.
     */
    private record SlotResult(VerifiedMod verified, TamperedMod tampered,
                               UnknownMod unknown, CheatMod cheat,
                               DisallowedModChecker.DisallowedEntry disallowed,
                               Object allEntry) {}

    /** Scan all jars and return the most-common MC version found in their metadata. */
    private static String detectMcVersion(File[] jarFiles) {
        // Only plain versions such as "1.20" or "1.20.1" are counted, so ranges or wildcards are
        // ignored. On a tie, max keeps the entry seen first, which is the earliest jar by name;
        // with no count it returns "".
        Clr.println("Analyzing mods for Minecraft version...", Clr.Color.CYAN);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (File f : jarFiles) {
            try {
                JarParser.JarModInfo info = JarParser.parse(f.toPath());
                String ver = info.mcVersion();
                if (ver != null && !ver.isBlank() && ver.matches("\\d+\\.\\d+(?:\\.\\d+)?"))
                    counts.merge(ver, 1, Integer::sum);
            } catch (Exception ignored) {}
        }
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("");
    }

    private static double round2(double v) {
        // Rounds half up to two decimals: 2.1484375 becomes 214.84375, then 215, then 2.15.
        return Math.round(v * 100.0) / 100.0;
    }
}
