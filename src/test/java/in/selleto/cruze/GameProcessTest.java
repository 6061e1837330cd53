/*
 * Starts two child JVMs once for the whole class: one with main class
 * net.minecraft.client.main.Main and five injection-style arguments, and an idle one with no such
 * arguments. The tests run JvmScanner, SystemChecks and Main's private categoryName against these
 * live processes. They compare the results with the injected map built in startGame. Both
 * processes are killed after all tests.
 */
package in.selleto.cruze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JvmScanner and SystemChecks against a running game: the client stand-in of stubs/game. */
class GameProcessTest {

    @TempDir static Path dir;
    static Process game;
    static Process clean;
    /**
     * Maps each injected JVM argument to the category name that categoryName must give for the
     * pattern it triggers.
     */
    static Map<String, String> injected;

    /** An injected system class loader must exist, or the JVM won't start. */
    public static class Loader extends ClassLoader {
        /**
         * The JVM calls this public constructor, which takes the parent loader, when it creates
         * the class named by -Djava.system.class.loader at startup.
         */
        public Loader(ClassLoader parent) { super(parent); }
    }

    /** A Java process with nothing injected. */
    public static final class Idle {
        /**
         * Sleeps for ten minutes so the process stays alive through every test; stopGame kills it
         * sooner.
         */
        public static void main(String[] args) throws InterruptedException { Thread.sleep(600_000); }
    }

    private static Process java(List<String> args) throws IOException {
        // Uses the java launcher of the JVM running the tests, so the children run the same Java
        // and find the compiled test classes on -cp.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/test-classes"));
        cmd.addAll(args);
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    @BeforeAll
    static void startGame() throws IOException {
        injected = Map.of(
                "-Dfabric.addMods=" + dir.resolve("extra.jar"), "Fabric Injection",
                "-Xbootclasspath/a:" + dir.resolve("boot.jar"), "Classpath Manipulation",
                "-Djava.system.class.loader=" + Loader.class.getName(), "Class Loader",
                "-Dfml.coreMods.load=core.Transformer", "Forge Injection",
                "-Dclient.brand=Meteor", "Cheat Client");
        List<String> args = new ArrayList<>(injected.keySet());
        args.addAll(List.of("net.minecraft.client.main.Main", "--version", "1.20.1", "--gameDir", dir.toString()));
        game = java(args);
        // -Xmx64m is an ordinary JVM option, so the clean process also shows that plain flags are
        // not reported as suspicious.
        clean = java(List.of("-Xmx64m", Idle.class.getName()));
    }

    @AfterAll
    static void stopGame() {
        game.destroyForcibly();
        clean.destroyForcibly();
    }

    private static String categoryName(String pattern) throws Exception {
        // categoryName is private in Main, so it is reached by reflection; invoke with a null
        // receiver works only because the method is static.
        Method m = Main.class.getDeclaredMethod("categoryName", String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, pattern);
    }

    private static JvmScanner.ProcessResult listed(JvmScanner.ScanResult scan, long pid) {
        return scan.processResults().stream().filter(p -> p.pid() == pid).findFirst().orElseThrow();
    }

    @Test
    void scanFindsTheGameItsInjectedArgumentsAndItsVersion() throws Exception {
        JvmScanner.ScanResult scan = JvmScanner.scan();

        // Confirms the game did not exit at startup, which it would if the injected class loader
        // could not be created.
        assertTrue(game.isAlive());
        assertEquals(game.pid(), scan.minecraftProcess().pid());
        JvmScanner.ProcessResult g = listed(scan, game.pid());
        assertEquals("java", g.processName());
        assertTrue(g.injectionFound() && scan.foundInjection());
        assertTrue(g.suspiciousArgs().containsAll(injected.keySet()), g.suspiciousArgs().toString());
        List<String> categories = new ArrayList<>();
        for (String pattern : g.detectedPatterns()) categories.add(categoryName(pattern));
        assertTrue(categories.containsAll(injected.values()), categories.toString());
        // Every pattern must map to a named category; none may fall under "Other".
        assertFalse(categories.contains("Other"), categories.toString());
        assertTrue(g.detectedPatterns().contains("CheatClient-Meteor"));

        JvmScanner.ProcessResult c = listed(scan, clean.pid());
        assertFalse(c.injectionFound());
        assertTrue(c.suspiciousArgs().isEmpty() && c.detectedPatterns().isEmpty());

        assertEquals("1.20.1", JvmScanner.detectMcVersionFromProcess(scan.minecraftProcess()));
    }

    @Test
    void modTimestampsFlagOnlyJarsChangedAfterTheGameStarted() throws Exception {
        // The game's start instant is the reference: one jar is dated an hour before it and one
        // five seconds after, and only the later one may be flagged.
        Instant start = game.toHandle().info().startInstant().orElseThrow();
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Path older = TestJars.jar(mods.resolve("older.jar"), "a.txt", "a");
        Path added = TestJars.jar(mods.resolve("added.jar"), "b.txt", "b");
        Files.setLastModifiedTime(older, FileTime.from(start.minusSeconds(3600)));
        Files.setLastModifiedTime(added, FileTime.from(start.plusSeconds(5)));

        SystemChecks.ModTimestampResult r = SystemChecks.checkModTimestamps(mods.toString(), game.toHandle());

        assertTrue(r.detected());
        assertEquals(List.of("added.jar"), r.flaggedMods());
        // gameStartTime is expected as HH:mm:ss in this JVM's default time zone.
        assertEquals(DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(start),
                r.gameStartTime());
    }

    @Test
    void publicIpIsFlaggedOnlyWhenTheVpnListHoldsIt() throws Exception {
        // a range holding the address flags it; a longer address that it is a prefix of does not
        Path listing = Files.writeString(dir.resolve("vpn-catalog.json"),
                "{\"vpnAddresses\": [\"198.51.100.23\", \"127.0.0.0/8\"]}");
        try (StandIns stubs = new StandIns(dir.resolve("reports"), listing)) {
            stubs.useInThisJvm();
            SystemChecks.VpnDetectionResult vpn = SystemChecks.checkVpn();
            assertTrue(vpn.ipFlagged() && vpn.detected());
            assertEquals("127.0.0.1", vpn.publicIp());
        }
        Path prefixOnly = Files.writeString(dir.resolve("prefix-catalog.json"), "{\"vpnAddresses\": [\"127.0.0.10\"]}");
        try (StandIns stubs = new StandIns(dir.resolve("reports"), prefixOnly)) {
            stubs.useInThisJvm();
            SystemChecks.VpnDetectionResult vpn = SystemChecks.checkVpn();
            assertFalse(vpn.ipFlagged());
            assertNotEquals("Unknown", vpn.publicIp());
        }
    }

    @Test
    void jnativehookFileIsFound() throws Exception {
        // This is a fixed path under /tmp, so createFile throws if the file already exists; the
        // finally block removes it whether or not the assertions pass.
        Path hook = Files.createFile(Path.of("/tmp/jnativehook.so"));
        try {
            SystemChecks.JNativeHookResult r = SystemChecks.checkJNativeHook(game.toHandle());
            assertTrue(r.detected());
            assertEquals(List.of(hook.toString()), r.foundFiles());
        } finally {
            Files.delete(hook);
        }
    }
}
