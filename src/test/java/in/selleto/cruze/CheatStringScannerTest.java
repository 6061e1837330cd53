/*
 * Checks CheatStringScanner.scan on jars that TestJars builds in a JUnit temporary folder. Names
 * held in a class file's constants are found and come back sorted. A name that sits only inside a
 * jar under META-INF/jars/ is found by the recursive scan. A jar holding none of the listed names
 * yields an empty set.
 */
package in.selleto.cruze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheatStringScannerTest {

    @TempDir Path dir;

    @Test
    void cheatStringsInAClassAreFoundSorted() throws Exception {
        Path jar = TestJars.jar(dir.resolve("pvp-utils.jar"),
                "pvp/Modules.class", TestJars.classFile("TriggerBot", "java/lang/Object", "AutoCrystal"));

        // The scan returns a TreeSet, so List.copyOf keeps alphabetical order: AutoCrystal comes
        // before TriggerBot, though the class lists TriggerBot first.
        assertEquals(List.of("AutoCrystal", "TriggerBot"), List.copyOf(CheatStringScanner.scan(jar)));
    }

    @Test
    void cheatStringsOnlyInANestedJarAreFound() throws Exception {
        byte[] inner = TestJars.jarBytes("aim/Helper.class", TestJars.classFile("AimAssist"));
        Path jar = TestJars.jar(dir.resolve("bundle.jar"),
                "fabric.mod.json", TestJars.fabricModJson("bundle", "1.0.0", "1.20.1"),
                "META-INF/jars/helper-1.0.jar", inner);

        assertEquals(List.of("AimAssist"), List.copyOf(CheatStringScanner.scan(jar)));
    }

    @Test
    void cleanJarGivesNothing() throws Exception {
        Path jar = TestJars.jar(dir.resolve("clean.jar"),
                "fastlight/Light.class", TestJars.classFile("fastlight/Light", "computeLight"),
                "fabric.mod.json", TestJars.fabricModJson("fastlight", "1.3.0", "1.20.1"));

        assertTrue(CheatStringScanner.scan(jar).isEmpty());
    }
}
