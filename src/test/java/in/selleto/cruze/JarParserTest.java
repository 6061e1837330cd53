/*
 * Checks JarParser.parse on three files. The first is a Fabric jar whose fabric.mod.json gives id,
 * version and a "~1.20.1" Minecraft dependency. The second is a Forge jar whose mods.toml takes
 * its version from the manifest. The third is a file that is not a valid zip.
 */
package in.selleto.cruze;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarParserTest {

    @TempDir Path dir;

    @Test
    void fabricJarGivesIdVersionAndMinecraftVersion() throws Exception {
        Path jar = TestJars.jar(dir.resolve("fastlight.jar"),
                "fabric.mod.json", TestJars.fabricModJson("fastlight", "1.2.1", "~1.20.1"));

        // The "~" range prefix is dropped, leaving "1.20.1".
        assertEquals(new JarParser.JarModInfo("fastlight", "1.2.1", "1.20.1", "Fabric"), JarParser.parse(jar));
    }

    @Test
    void forgeModsTomlTakesRangeStartAndManifestVersion() throws Exception {
        String toml = """
                modLoader="javafml"
                loaderVersion="[47,)"
                [[mods]]
                modId="cloudtweaks"
                version="${file.jarVersion}"
                [[dependencies.cloudtweaks]]
                modId="forge"
                versionRange="[47,)"
                [[dependencies.cloudtweaks]]
                modId="minecraft"
                versionRange="[1.20.1,1.21)"
                """;
        // "${file.jarVersion}" resolves to the manifest's Implementation-Version 2.0.1, and the
        // minecraft range "[1.20.1,1.21)" yields its lower bound 1.20.1; the forge dependency's
        // "[47,)" is not taken as the Minecraft version.
        Path jar = TestJars.jar(dir.resolve("cloudtweaks.jar"),
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nImplementation-Version: 2.0.1\r\n\r\n",
                "META-INF/mods.toml", toml);

        assertEquals(new JarParser.JarModInfo("cloudtweaks", "2.0.1", "1.20.1", "Forge"), JarParser.parse(jar));
    }

    @Test
    void brokenJarGivesUnknown() throws Exception {
        Path jar = Files.writeString(dir.resolve("broken.jar"), "PK this is not a zip");

        // An unreadable jar yields empty strings and "Unknown" rather than an exception.
        assertEquals(new JarParser.JarModInfo("", "", "", "Unknown"), JarParser.parse(jar));
    }
}
