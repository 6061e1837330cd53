/*
 * Runs Main.main with no arguments in this JVM and drives the MainGui window it opens. Components
 * are found by walking the component tree and are clicked and read only on the Swing event thread
 * through onEdt. The test walks the PIN screen, then the folder screen's failure and back paths,
 * then a full scan of two mods against StandIns. It checks the log pane, the counter labels and
 * the saved report.
 */
package in.selleto.cruze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window as Main opens it with no arguments, driven through its own fields and buttons. */
class GuiIT {

    @TempDir Path dir;

    /**
     * Queues the action on the event dispatch thread and blocks for up to 30 seconds for its
     * result; an exception thrown inside comes back wrapped in ExecutionException.
     */
    private static <T> T onEdt(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        SwingUtilities.invokeLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Depth-first walk that includes c itself, so results come in component-tree order; the
     * text-field indices 0 and 1 below rely on that order.
     */
    private static <T extends Component> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container parent)
            for (Component child : parent.getComponents()) found.addAll(all(child, type));
        return found;
    }

    private static JButton button(Component root, String text) {
        return all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static <T> T waitFor(Callable<T> poll) throws Exception {
        // Polls up to 1200 times with 100 ms pauses, about two minutes, until poll returns
        // something other than null.
        for (int i = 0; i < 1200; i++) {
            T value = onEdt(poll);
            if (value != null) return value;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @Test
    void windowTakesPinAndFolderThenRunsAWholeScan() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Files.copy(Path.of("stubs/catalog/jars/fastlight-1.3.0.jar"), mods.resolve("fastlight-1.3.0.jar"));
        TestJars.jar(mods.resolve("pvp-utils-1.0.jar"), "pvp/Modules.class", TestJars.classFile("AutoCrystal"));

        try (StandIns stubs = new StandIns(dir.resolve("reports"), null)) {
            stubs.useInThisJvm();
            Main.main(new String[0]);
            Frame gui = waitFor(() -> Arrays.stream(Frame.getFrames())
                    .filter(f -> f instanceof MainGui && f.isShowing()).findFirst().orElse(null));
            JTextField pin = onEdt(() -> all(gui, JTextField.class).get(0));
            JTextField path = onEdt(() -> all(gui, JTextField.class).get(1));
            // Buttons are matched by their exact text, arrows included, so relabelling a button
            // makes the lookup throw NoSuchElementException.
            JButton start = button(gui, "START SCAN \u2192");
            JButton begin = button(gui, "BEGIN SCAN \u2192");
            JButton back = button(gui, "\u2190 Back");
            JLabel status = onEdt(() -> all(gui, JLabel.class).stream()
                    .filter(l -> l.getText().startsWith("Initializing")).findFirst().orElseThrow());

            // Letters are dropped and five digits are not enough
            onEdt(() -> { pin.setText("ab12c345"); start.doClick(); return null; });
            // The field keeps only digits, so "ab12c345" becomes "12345"; five digits are too few,
            // so the PIN screen stays up.
            assertEquals("12345", onEdt(pin::getText));
            assertTrue(onEdt(start::isShowing));

            onEdt(() -> { pin.setText("123456"); start.doClick(); return null; });
            assertTrue(onEdt(begin::isShowing));
            assertEquals(OS.defaultModsPath(), onEdt(path::getText));

            onEdt(() -> { path.setText(dir.resolve("no-such-folder").toString()); begin.doClick(); return null; });
            assertTrue(onEdt(begin::isShowing));

            onEdt(() -> { back.doClick(); return null; });
            assertTrue(onEdt(start::isShowing));

            // After Back, the PIN field still holds 123456, so one START click returns to the
            // folder screen before the real mods path is set.
            onEdt(() -> { start.doClick(); path.setText(mods.toString()); begin.doClick(); return null; });
            waitFor(() -> status.getText().equals("\u2713  Scan complete!") ? true : null);

            String log = onEdt(() -> {
                JTextPane pane = all(gui, JTextPane.class).get(0);
                return pane.getDocument().getText(0, pane.getDocument().getLength());
            });
            // The copied fastlight jar counts as verified, and pvp-utils counts as a cheat through
            // its AutoCrystal constant.
            for (String line : List.of("JVM INJECTION SCANNER", "Java process(es)", "MOD SCANNER",
                    "\u2713 Verified:   1 mod(s)", "\u2717 Cheat:      1 mod(s)", "? Unknown:    1 mod(s)",
                    "* AutoCrystal", "SYSTEM ENVIRONMENT CHECKS", "Mod Timestamps", "VPN Detection",
                    "[\u2713] Sync successful! Report sent to dashboard."))
                assertTrue(log.contains(line), line + " missing in:\n" + log);

            List<String> labels = onEdt(() -> all(gui, JLabel.class).stream().filter(Component::isShowing)
                    .map(JLabel::getText).toList());
            // Only visible labels are read; they show the four counters and the sync state.
            assertTrue(labels.containsAll(List.of("\u2713 1", "\u2717 1", "! 0", "? 1", "\u2b06 Synced")),
                    labels.toString());

            // The report is read from reports/123456.json; its two mods entries are the two jars
            // placed in the folder.
            JsonNode report = stubs.report("123456");
            assertEquals("123456", report.path("pin").asText());
            assertEquals(2, report.path("mods").size());
            assertEquals("AutoCrystal", report.path("cheatMods").path(0).path("strings").path(0).asText());
        }
    }
}
