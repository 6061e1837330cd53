/*
 * Runs the built target/audit-ac.jar in a child JVM with --headless, --pin and --mods, feeding
 * three newlines on stdin and collecting the merged output. It then checks the printed summary,
 * the exit code and the report file saved by StandIns. One run mixes seven jars of different
 * kinds. The other runs use a dashboard port with nothing listening and a missing mods folder.
 */
package in.selleto.cruze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console run, started as users start it: java -jar target/audit-ac.jar --headless. */
class HeadlessRunIT {

    private static final Path CATALOG_JARS = Path.of("stubs/catalog/jars");

    @TempDir Path dir;

    private record Run(int exitCode, String output) {}

    private static Run run(List<String> flags, String... args) throws Exception {
        // java is resolved from PATH, so the jar runs on whichever launcher PATH finds first.
        List<String> cmd = new ArrayList<>(List.of("java"));
        cmd.addAll(flags);
        cmd.addAll(List.of("-jar", "target/audit-ac.jar", "--headless"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The newlines answer Enter prompts such as "Press Enter to exit...", and closing stdin
        // ends the input, so any further read returns instead of hanging.
        p.getOutputStream().write("\n\n\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // Output is read to the end before waitFor, so the child can never block on a full pipe;
        // waitFor then caps the wait at 120 seconds.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
        return new Run(p.exitValue(), out);
    }

    private Path mods() throws IOException {
        return Files.createDirectories(dir.resolve("mods"));
    }

    @Test
    void consoleRunVerifiesEachKindOfModAndSyncsTheReport() throws Exception {
        Path mods = mods();
        Files.copy(CATALOG_JARS.resolve("fastlight-1.3.0.jar"), mods.resolve("fastlight-1.3.0.jar"));
        Files.copy(CATALOG_JARS.resolve("retroshaders-0.9.jar"), mods.resolve("retroshaders-0.9.jar"));
        TestJars.jar(mods.resolve("fastlight-1.2.1.jar"),
                "fabric.mod.json", TestJars.fabricModJson("fastlight", "1.2.1", "~1.20.1"));
        // A Random seeded with 7 yields the same 2048 bytes on every run, so this jar's size is
        // fixed; the run reports it as a size mismatch.
        byte[] padding = new byte[2048];
        new Random(7).nextBytes(padding);
        TestJars.jar(mods.resolve("fastlight-1.2.0.jar"),
                "fabric.mod.json", TestJars.fabricModJson("fastlight", "1.2.0", "~1.20.1"),
                "fastlight/Patch.class", padding);
        TestJars.jar(mods.resolve("mystery-utils-2.1.jar"), "mystery/readme.txt", "nothing to see");
        TestJars.jar(mods.resolve("pvp-utils-1.0.jar"),
                "pvp/Modules.class", TestJars.classFile("AutoCrystal", "TriggerBot"));
        TestJars.jar(mods.resolve("freecam-1.0.2.jar"), "freecam/readme.txt", "detached camera");

        try (StandIns stubs = new StandIns(dir.resolve("reports"), null)) {
            Run r = run(stubs.flags, "--pin", "123456", "--mods", mods.toString());

            assertEquals(0, r.exitCode(), r.output());
            String out = r.output();
            // The expected counts add up to nine across seven jars, so one jar can fall into more
            // than one group.
            for (String line : List.of("JVM ARGUMENTS INJECTION SCANNER", "Running System Environment Checks",
                    "Verified Mods:   3", "Cheat Mods:      1", "Tampered Mods:   1", "Unknown Mods:    3",
                    "Disallowed Mods: 1", "* AutoCrystal", "* TriggerBot", "[!] fastlight-1.2.0.jar \u2014 Size mismatch",
                    "[!] freecam-1.0.2.jar  (Freecam)", "[V] Dashboard Sync Successful!", "Press Enter to exit..."))
                assertTrue(out.contains(line), line + " missing in:\n" + out);

            JsonNode report = stubs.report("123456");
            assertEquals("123456", report.path("pin").asText());
            assertEquals("1.20.1", report.path("mcVersion").asText());
            List<String> listed = new ArrayList<>();
            report.path("mods").forEach(m -> listed.add(m.asText()));
            try (var files = Files.list(mods)) {
                // The report's mods list must equal the folder's file names in String sort order.
                assertEquals(files.map(f -> f.getFileName().toString()).sorted().toList(), listed);
            }
            Map<String, String> matchTypes = new HashMap<>();
            report.path("verifiedMods").forEach(v -> matchTypes.put(v.path("fileName").asText(), v.path("matchType").asText()));
            // The copied catalog jar matches by hash, fastlight 1.2.1 by closest version, and
            // retroshaders only through Megabase.
            assertEquals(Map.of("fastlight-1.3.0.jar", "Exact Hash", "fastlight-1.2.1.jar", "Closest Version",
                    "retroshaders-0.9.jar", "Megabase"), matchTypes);
        }
    }

    @Test
    void noDashboardListeningPrintsSyncFailed() throws Exception {
        Path mods = mods();
        Files.copy(CATALOG_JARS.resolve("fastlight-1.3.0.jar"), mods.resolve("fastlight-1.3.0.jar"));
        int closedPort;
        // Binding port 0 yields a free port; closing the socket leaves nothing listening there, so
        // the sync connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try (StandIns stubs = new StandIns(dir.resolve("reports"), null)) {
            List<String> flags = new ArrayList<>(stubs.flags);
            flags.add("-Dauditac.dashboard=http://127.0.0.1:" + closedPort + "/api/report");
            Run r = run(flags, "--pin", "123456", "--mods", mods.toString());

            assertTrue(r.output().contains("[X] Dashboard Sync Failed"), r.output());
        }
    }

    @Test
    void missingModsFolderPrintsInvalidPathAndExitsOne() throws Exception {
        Run r = run(List.of(), "--pin", "123456", "--mods", dir.resolve("no-such-folder").toString());

        assertEquals(1, r.exitCode());
        assertTrue(r.output().contains("Invalid Path!"), r.output());
    }
}
