/*
 * Builds a catalog with one project that has a Forge and a NeoForge build of the same version
 * 2.0.1, serves it through StandIns, and scans three local jars with ModScanner.scan for Minecraft
 * 1.20.1. Each jar must be verified against the NeoForge build. The first is recognised by its
 * META-INF/neoforge.mods.toml, the second by that file plus "neoforge" in its name, and the third
 * by its name alone.
 */
package in.selleto.cruze;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModScannerTest {

    @TempDir Path dir;

    @Test
    void neoForgeModsAreMatchedToTheNeoForgeBuild() throws Exception {
        // The two catalog files differ in content, so the builds have distinct hashes, and none of
        // the local jars below equals either one.
        TestJars.jar(dir.resolve("forge.jar"), "a.txt", "forge build");
        TestJars.jar(dir.resolve("neo.jar"), "a.txt", "neoforge build");
        Path catalog = Files.writeString(dir.resolve("catalog.json"), """
                {"projects": [{"id": "cT9wKs2e", "slug": "cloudtweaks", "title": "Cloud Tweaks", "versions": [
                  {"id": "F1", "version_number": "2.0.1", "loaders": ["forge"], "game_versions": ["1.20.1"], "file": "forge.jar"},
                  {"id": "N1", "version_number": "2.0.1", "loaders": ["neoforge"], "game_versions": ["1.20.1"], "file": "neo.jar"}
                ]}]}""");
        String toml = "[[mods]]\nmodId=\"cloudtweaks\"\nversion=\"2.0.1\"\n";
        Path mods = Files.createDirectories(dir.resolve("mods"));
        // known by its metadata, by its metadata and name, by its name alone
        TestJars.jar(mods.resolve("cloudtweaks-2.0.1.jar"), "META-INF/neoforge.mods.toml", toml);
        TestJars.jar(mods.resolve("cloudtweaks-neoforge-mc1.20.1.jar"), "META-INF/neoforge.mods.toml", toml);
        TestJars.jar(mods.resolve("cloudtweaks-neoforge-2.0.1.jar"), "b.txt", "local copy");

        try (StandIns stubs = new StandIns(dir.resolve("reports"), catalog)) {
            stubs.useInThisJvm();
            ModScanner.ScanResult r = ModScanner.scan(mods.toString(), "1.20.1");

            Map<String, String> loaders = new HashMap<>();
            // All three must report NeoForge, even though the forge build has the same version
            // number and Minecraft version.
            r.verifiedMods.forEach(v -> loaders.put(v.fileName(), v.loaderType()));
            assertEquals(Map.of("cloudtweaks-2.0.1.jar", "NeoForge", "cloudtweaks-neoforge-mc1.20.1.jar", "NeoForge",
                    "cloudtweaks-neoforge-2.0.1.jar", "NeoForge"), loaders);
        }
    }
}
