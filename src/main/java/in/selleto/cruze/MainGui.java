/*
 * Runs a three-screen Swing wizard that takes a six-digit session PIN and a mods folder, then runs
 * a scan and shows its log and totals. One CardLayout switches between the PIN, PATH and SCAN
 * cards. The two advance methods check the input, store it in currentPin and currentPath, and the
 * second starts a SwingWorker. That worker calls JvmScanner, ModScanner and SystemChecks, builds a
 * report with ReportBuilder and sends it with DashboardSync. Along the way it publishes coloured
 * log lines and progress values, which the event thread draws into the log pane, progress bar,
 * status label and result chips.
 */
package in.selleto.cruze;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Main window holding all three screens; the field, pane, bar and button fields are created by the
 * build methods and are only valid after the constructor has run them.
 */
public final class MainGui extends JFrame {

    // ── Ultra-dark palette ────────────────────────────────────
    private static final Color BG        = new Color( 2,  6, 23);   // #020617 — nearly black
    private static final Color CARD      = new Color(15, 23, 42);   // #0f172a — dark navy card
    private static final Color BORDER_C  = new Color(30, 41, 59);   // subtle border
    private static final Color CYAN      = new Color(34, 211, 238); // #22d3ee — bright cyan
    private static final Color TEXT      = new Color(226, 232, 240);// #e2e8f0
    private static final Color MUTED_C   = new Color(100, 116, 139);// #64748b
    /**
     * Status colours: green for verified or clean results, red for cheat, failure and several
     * flagged checks, yellow for tampered mods and the VM and VPN checks, magenta for detail lines
     * and disallowed mods.
     */
    private static final Color C_GREEN   = new Color( 34, 197,  94);
    private static final Color C_RED     = new Color(239,  68,  68);
    private static final Color C_YELLOW  = new Color(251, 191,  36);
    private static final Color C_MAGENTA = new Color(217,  70, 239);

    /**
     * Shared fonts; the log pane's styled text also sets Monospaced at size 12 per line, matching
     * F_MONO.
     */
    private static final Font F_MONO  = new Font("Monospaced", Font.PLAIN, 12);
    private static final Font F_BOLD  = new Font("SansSerif",  Font.BOLD,  13);
    private static final Font F_SMALL = new Font("SansSerif",  Font.PLAIN, 11);
    private static final Font F_TITLE = new Font("SansSerif",  Font.BOLD,  26);
    private static final Font F_H2    = new Font("SansSerif",  Font.BOLD,  18);

    /**
     * The card names "PIN", "PATH" and "SCAN" used with this layout must match the names given in
     * the constructor's cards.add calls, or show() silently does nothing.
     */
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel     cards      = new JPanel(cardLayout);

    /**
     * Assigned while the screens are built; advanceFromPin and advanceFromPath write into fields
     * from other screens, so every screen must be built before any listener fires.
     */
    private JTextField    pinField;
    private JTextField    pathField;
    private JTextPane     logPane;
    private JProgressBar  progressBar;
    private JLabel        statusLabel;
    private JPanel        resultsPanel;
    private JButton       closeBtn;

    /**
     * Set only after validation in the advance methods and read by the scan worker, so they hold a
     * six-digit PIN and an existing directory by the time startScan runs.
     */
    private String currentPin;
    private String currentPath;

    public MainGui() {
        super("Audit AC — Forensic Scanner");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(700, 540);
        setMinimumSize(new Dimension(640, 480));
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG);
        cards.setBackground(BG);

        // All three screens are built before any is shown, because advanceFromPin writes pathField
        // and advanceFromPath resets logPane, progressBar, resultsPanel and closeBtn.
        cards.add(buildPinScreen(),  "PIN");
        cards.add(buildPathScreen(), "PATH");
        cards.add(buildScanScreen(), "SCAN");
        add(cards);
        cardLayout.show(cards, "PIN");

        // The frame must be visible before requestFocusInWindow, which fails for a component that
        // is not yet displayable.
        setVisible(true);
        pinField.requestFocusInWindow();
    }

    // ────────────────────────────────────────────────────────────
    // PIN SCREEN
    // ────────────────────────────────────────────────────────────
    private JPanel buildPinScreen() {
        JPanel root = bg();
        // GridBagLayout with a single child and no constraints centres the fixed-size card in the
        // window at any size.
        root.setLayout(new GridBagLayout());

        JPanel card = card(440, 340);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(new EmptyBorder(38, 44, 38, 44));

        // Shield icon
        JLabel icon = centeredLabel("🛡  Audit AC", F_TITLE, CYAN);
        JLabel sub  = centeredLabel("Forensic Mod Scanner v6.0", F_SMALL, MUTED_C);

        JSeparator sep = new JSeparator();
        sep.setForeground(BORDER_C);
        // BoxLayout stretches children up to their maximum size, so capping the height at 1 keeps
        // the separator a thin line.
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));

        JLabel prompt = centeredLabel("Session PIN", F_BOLD, TEXT);
        JLabel hint   = centeredLabel("Enter the 6-digit PIN from the staff dashboard", F_SMALL, MUTED_C);

        pinField = new JTextField(6);
        pinField.setFont(new Font("Monospaced", Font.BOLD, 34));
        pinField.setHorizontalAlignment(JTextField.CENTER);
        pinField.setBackground(BG);
        pinField.setForeground(CYAN);
        pinField.setCaretColor(CYAN);
        pinField.setSelectionColor(CYAN.darker());
        pinField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_C, 1, true),
                new EmptyBorder(10, 16, 10, 16)));
        // Caps the height so the vertical BoxLayout does not stretch the field to fill the card.
        pinField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        // Limits the field to at most six characters, all digits, so the length check in
        // advanceFromPin is the only check needed.
        digitFilter(pinField, 6);

        JButton startBtn = accentBtn("START SCAN →");
        // Both the button and Enter in the field go through advanceFromPin, so the same validation
        // applies either way.
        startBtn.addActionListener(e -> advanceFromPin());
        pinField.addActionListener(e -> advanceFromPin());

        card.add(icon);
        card.add(vs(4));
        card.add(sub);
        card.add(vs(20));
        card.add(sep);
        card.add(vs(20));
        card.add(prompt);
        card.add(vs(4));
        card.add(hint);
        card.add(vs(16));
        card.add(pinField);
        card.add(vs(22));
        card.add(startBtn);

        root.add(card);
        return root;
    }

    /**
     * Accepts the PIN only when it has exactly six characters; since the filter admits only
     * digits, this means six digits. For example, "12345" makes the field shake and the screen
     * stays on PIN.
     */
    private void advanceFromPin() {
        String pin = pinField.getText().trim();
        if (pin.length() == 6) {
            currentPin  = pin;
            // Fills the folder field with the OS default on every advance, replacing any path
            // typed before the user went Back.
            pathField.setText(OS.defaultModsPath());
            cardLayout.show(cards, "PATH");
        } else {
            shake(pinField);
        }
    }

    // ────────────────────────────────────────────────────────────
    // PATH SCREEN
    // ────────────────────────────────────────────────────────────
    private JPanel buildPathScreen() {
        JPanel root = bg();
        root.setLayout(new GridBagLayout());

        JPanel card = card(520, 270);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(new EmptyBorder(32, 44, 32, 44));

        JLabel title = leftLabel("Mods Folder", F_H2, TEXT);
        JLabel hint  = leftLabel("Select the folder containing your Minecraft mods", F_SMALL, MUTED_C);

        pathField = new JTextField();
        pathField.setFont(new Font("Monospaced", Font.PLAIN, 11));
        pathField.setBackground(BG);
        pathField.setForeground(TEXT);
        pathField.setCaretColor(CYAN);
        pathField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_C, 1, true),
                new EmptyBorder(8, 12, 8, 12)));

        JButton browseBtn = ghostBtn("Browse…");
        browseBtn.setPreferredSize(new Dimension(100, 38));
        browseBtn.setMaximumSize(new Dimension(100, 38));
        browseBtn.addActionListener(e -> {
            // The chooser opens at whatever is in the path field, so a typed path becomes the
            // starting folder.
            JFileChooser chooser = new JFileChooser(pathField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Select Mods Folder");
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                pathField.setText(chooser.getSelectedFile().getAbsolutePath());
        });

        // Path row
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the row height so the text field inside does not grow tall in the vertical
        // BoxLayout.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        row.add(pathField);
        row.add(hs(8));
        row.add(browseBtn);

        JButton backBtn  = ghostBtn("← Back");
        JButton startBtn = accentBtn("BEGIN SCAN →");
        // Back only switches cards; currentPin stays as it was until the PIN screen is submitted
        // again.
        backBtn.addActionListener(e -> cardLayout.show(cards, "PIN"));
        startBtn.addActionListener(e -> advanceFromPath());

        JPanel btns = new JPanel();
        btns.setLayout(new BoxLayout(btns, BoxLayout.X_AXIS));
        btns.setOpaque(false);
        btns.setAlignmentX(Component.LEFT_ALIGNMENT);
        btns.add(backBtn);
        btns.add(hs(10));
        btns.add(startBtn);

        card.add(title);
        card.add(vs(4));
        card.add(hint);
        card.add(vs(20));
        card.add(row);
        card.add(vs(24));
        card.add(btns);

        root.add(card);
        return root;
    }

    /**
     * Rejects any path that is not an existing directory by shaking the field. Otherwise it stores
     * the path, resets the scan screen to its starting look and starts the worker.
     */
    private void advanceFromPath() {
        String path = pathField.getText().trim();
        if (!new File(path).isDirectory()) {
            shake(pathField);
            return;
        }
        currentPath = path;
        // The log, chips and close button start cleared or hidden, and the bar is indeterminate
        // until the worker reports a non-zero progress value.
        logPane.setText("");
        resultsPanel.setVisible(false);
        closeBtn.setVisible(false);
        progressBar.setValue(0);
        progressBar.setIndeterminate(true);
        cardLayout.show(cards, "SCAN");
        startScan();
    }

    // ────────────────────────────────────────────────────────────
    // SCAN SCREEN
    // ────────────────────────────────────────────────────────────
    private JPanel buildScanScreen() {
        JPanel root = bg();
        root.setLayout(new BorderLayout());
        root.setBorder(new EmptyBorder(20, 24, 16, 24));

        JLabel title = new JLabel("Live Scan Output");
        title.setFont(F_H2);
        title.setForeground(CYAN);
        title.setBorder(new EmptyBorder(0, 0, 10, 0));

        logPane = new JTextPane();
        logPane.setEditable(false);
        logPane.setBackground(BG);
        logPane.setForeground(TEXT);
        logPane.setFont(F_MONO);
        logPane.setBorder(new EmptyBorder(10, 14, 10, 14));

        JScrollPane scroll = new JScrollPane(logPane);
        scroll.setBorder(BorderFactory.createLineBorder(BORDER_C));
        scroll.setBackground(BG);

        // Stays hidden until done() fills it with chips after a successful run; on failure it is
        // never shown.
        resultsPanel = new JPanel();
        resultsPanel.setLayout(new BoxLayout(resultsPanel, BoxLayout.X_AXIS));
        resultsPanel.setOpaque(false);
        resultsPanel.setVisible(false);

        progressBar = new JProgressBar(0, 100);
        progressBar.setForeground(CYAN);
        progressBar.setBackground(CARD);
        progressBar.setBorder(BorderFactory.createLineBorder(BORDER_C));
        progressBar.setStringPainted(false);
        progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        // A preferred width of 0 with an unbounded maximum lets the vertical BoxLayout stretch the
        // bar across the panel at a fixed 6-pixel height.
        progressBar.setPreferredSize(new Dimension(0, 6));

        statusLabel = new JLabel("Initializing scanner…");
        statusLabel.setFont(F_SMALL);
        statusLabel.setForeground(MUTED_C);

        closeBtn = accentBtn("Close");
        closeBtn.setVisible(false);
        closeBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        // Exits the JVM directly, the same as the frame's EXIT_ON_CLOSE.
        closeBtn.addActionListener(e -> System.exit(0));

        JPanel bottom = new JPanel();
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        bottom.setOpaque(false);
        bottom.setBorder(new EmptyBorder(8, 0, 0, 0));
        bottom.add(resultsPanel);
        bottom.add(vs(8));
        bottom.add(progressBar);
        bottom.add(vs(5));
        bottom.add(statusLabel);
        bottom.add(vs(8));
        bottom.add(closeBtn);

        root.add(title,  BorderLayout.NORTH);
        root.add(scroll, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);
        return root;
    }

    // ────────────────────────────────────────────────────────────
    // SCAN WORKER
    // ────────────────────────────────────────────────────────────
    private void startScan() {
        // Worker whose published chunks are {String text, Color colour} pairs. doInBackground runs
        // the scans off the event thread; process and done update Swing on the event thread.
        new SwingWorker<Void, Object[]>() {

            // Written in doInBackground and read in done(), which runs only after doInBackground
            // has finished.
            JvmScanner.ScanResult          jvmScan;
            ModScanner.ScanResult          modScan;
            SystemChecks.AllResults        sysChecks;
            boolean                        syncOk;
            // Stay "Unknown" when no game process is found or its start time is unavailable, and
            // are passed to ReportBuilder as they are.
            String javaUptime = "Unknown";
            String javaPid    = "Unknown";

            @Override
            protected Void doInBackground() throws Exception {

                // ── 1. JVM injection scan ─────────────────────────────
                pub("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550 JVM INJECTION SCANNER \u2550\u2550", CYAN);
                jvmScan = JvmScanner.scan();

                // An empty process list only logs a warning; the mod scan and system checks still
                // run and a report is still sent.
                if (jvmScan.processResults().isEmpty()) {
                    pub("  [!] No Java processes found — make sure Minecraft is running", C_YELLOW);
                } else {
                    pub("  [i] Found " + jvmScan.processResults().size() + " Java process(es)", TEXT);
                    for (JvmScanner.ProcessResult pr : jvmScan.processResults()) {
                        pub("  |-- PID " + pr.pid() + "  " + pr.processName(), C_GREEN);
                        if (pr.injectionFound()) {
                            pub("  |-- [X] JVM INJECTION DETECTED", C_RED);
                            for (String arg : pr.suspiciousArgs())
                                pub("  |      * " + arg, C_MAGENTA);
                        } else {
                            pub("  +-- [✓] Clean — no injection patterns detected", C_GREEN);
                        }
                    }
                }

                // ── 2. Minecraft uptime from the detected process ─────
                setProgress(20);
                // May be null when no matching process was found; every later use of it is guarded
                // or passed through as is.
                ProcessHandle mcProc = jvmScan.minecraftProcess();
                if (mcProc != null) {
                    javaPid = String.valueOf(mcProc.pid());
                    try {
                        Instant start = mcProc.info().startInstant().orElse(null);
                        if (start != null) {
                            // Hours are the whole-duration count, while minutes and seconds are
                            // the leftover parts. For example, a process started 26 h 5 m 7 s ago
                            // gives "26h 5m 7s".
                            Duration dur = Duration.between(start, Instant.now());
                            javaUptime = dur.toHours() + "h " + dur.toMinutesPart() + "m " + dur.toSecondsPart() + "s";
                            pub("  Minecraft Uptime: PID " + javaPid + " — " + javaUptime, CYAN);
                        }
                    } catch (Exception ignored) {}
                }
                pub("", TEXT);
                setProgress(30);

                // ── 3. Mod scan ───────────────────────────────────────
                pub("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550 MOD SCANNER \u2550\u2550", CYAN);
                pub("  Path: " + currentPath, MUTED_C);
                pub("", TEXT);

                modScan = ModScanner.scan(currentPath, "");

                // Detect MC version from the running process as fallback
                if ((modScan.mcVersion == null || modScan.mcVersion.isBlank()) && mcProc != null) {
                    String detected = JvmScanner.detectMcVersionFromProcess(mcProc);
                    if (!detected.isBlank()) modScan.mcVersion = detected;
                }
                // Ensures the report always gets a non-blank version string.
                if (modScan.mcVersion == null || modScan.mcVersion.isBlank())
                    modScan.mcVersion = "Unknown";

                setProgress(70);

                // Mod summary
                pub("  ✓ Verified:   " + modScan.verifiedMods.size()   + " mod(s)", C_GREEN);
                // Counts that are zero are drawn in the muted colour so only non-empty categories
                // stand out; unknown mods are always muted.
                pub("  ✗ Cheat:      " + modScan.cheatMods.size()      + " mod(s)",
                        modScan.cheatMods.isEmpty()      ? MUTED_C : C_RED);
                pub("  ! Tampered:   " + modScan.tamperedMods.size()   + " mod(s)",
                        modScan.tamperedMods.isEmpty()   ? MUTED_C : C_YELLOW);
                pub("  ? Unknown:    " + modScan.unknownMods.size()    + " mod(s)", MUTED_C);
                pub("  ⊗ Disallowed: " + modScan.disallowedMods.size() + " mod(s)",
                        modScan.disallowedMods.isEmpty() ? MUTED_C : C_MAGENTA);

                // Details
                if (!modScan.cheatMods.isEmpty()) {
                    pub("", TEXT); pub("  Cheat Mods:", C_RED);
                    for (ModScanner.CheatMod c : modScan.cheatMods) {
                        pub("    [X] " + c.fileName() + "  (" + c.modName() + ")", C_RED);
                        for (String s : c.stringsFound()) pub("         * " + s, C_MAGENTA);
                    }
                }
                if (!modScan.tamperedMods.isEmpty()) {
                    pub("", TEXT); pub("  Tampered Mods:", C_YELLOW);
                    for (ModScanner.TamperedMod t : modScan.tamperedMods)
                        pub("    [!] " + t.fileName() + " — " + t.tamperReason(), C_YELLOW);
                }
                if (!modScan.disallowedMods.isEmpty()) {
                    pub("", TEXT); pub("  Disallowed Mods:", C_MAGENTA);
                    for (DisallowedModChecker.DisallowedEntry d : modScan.disallowedMods)
                        pub("    [⊗] " + d.fileName() + "  (" + d.modName() + ")", C_MAGENTA);
                }
                pub("", TEXT);

                // ── 4. System checks ──────────────────────────────────
                setProgress(82);
                pub("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550 SYSTEM ENVIRONMENT CHECKS \u2550\u2550", CYAN);
                sysChecks = SystemChecks.runAll(currentPath, mcProc);

                // Each check prints one line, FLAGGED or Clean. Timestamps, DNS and JNativeHook
                // flag in red; VM and VPN flag in yellow.
                pub(sysChecks.modTimestamp().detected()
                        ? "  [!] Mod Timestamps : FLAGGED" : "  [✓] Mod Timestamps : Clean",
                        sysChecks.modTimestamp().detected() ? C_RED : C_GREEN);
                pub(sysChecks.dnsCache().detected()
                        ? "  [!] DNS Cache      : FLAGGED" : "  [✓] DNS Cache      : Clean",
                        sysChecks.dnsCache().detected() ? C_RED : C_GREEN);
                pub(sysChecks.jnativeHook().detected()
                        ? "  [!] JNativeHook    : FLAGGED" : "  [✓] JNativeHook    : Clean",
                        sysChecks.jnativeHook().detected() ? C_RED : C_GREEN);
                pub(sysChecks.vmDetection().detected()
                        ? "  [!] VM Detection   : FLAGGED" : "  [✓] VM Detection   : Clean",
                        sysChecks.vmDetection().detected() ? C_YELLOW : C_GREEN);
                pub(sysChecks.vpnDetection().detected()
                        ? "  [!] VPN Detection  : FLAGGED" : "  [✓] VPN Detection  : Clean",
                        sysChecks.vpnDetection().detected() ? C_YELLOW : C_GREEN);

                // Timestamp details
                if (sysChecks.modTimestamp().detected() && !sysChecks.modTimestamp().flaggedMods().isEmpty()) {
                    pub("      Mods added after launch:", C_RED);
                    for (String m : sysChecks.modTimestamp().flaggedMods())
                        pub("        * " + m, C_MAGENTA);
                }
                // VM detail
                if (sysChecks.vmDetection().detected())
                    for (String ind : sysChecks.vmDetection().indicators())
                        pub("      " + ind, C_YELLOW);
                // VPN detail
                if (sysChecks.vpnDetection().detected()) {
                    // The VPN detail shows up to three kinds of evidence: processes, adapters and
                    // the public IP, each only if present.
                    if (!sysChecks.vpnDetection().runningProcesses().isEmpty()) {
                        pub("      VPN Processes:", C_YELLOW);
                        for (String p : sysChecks.vpnDetection().runningProcesses())
                            pub("        * " + p, C_MAGENTA);
                    }
                    if (!sysChecks.vpnDetection().vpnAdapters().isEmpty()) {
                        for (String a : sysChecks.vpnDetection().vpnAdapters())
                            pub("      " + a, C_YELLOW);
                    }
                    if (sysChecks.vpnDetection().ipFlagged())
                        pub("      IP flagged as VPN: " + sysChecks.vpnDetection().publicIp(), C_YELLOW);
                }

                pub("", TEXT);

                // ── 5. Build report and sync to dashboard ─────────────
                setProgress(90);
                pub("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550 DASHBOARD SYNC \u2550\u2550", CYAN);
                // The report combines the PIN with every result gathered above, plus the uptime
                // and PID strings.
                String json = ReportBuilder.build(currentPin, modScan, jvmScan, sysChecks, javaUptime, javaPid);
                // A failed send is only logged. doInBackground still returns normally, so done()
                // reports "Scan complete" and shows a red "Failed" dashboard chip.
                syncOk = DashboardSync.send(json);

                if (syncOk) pub("  [✓] Sync successful! Report sent to dashboard.", C_GREEN);
                else        pub("  [✗] Sync failed — check your internet connection.", C_RED);

                // Reaching 100 here marks the end of the background steps; done() also sets the
                // bar to 100 on success.
                setProgress(100);
                return null;
            }

            // Publish helper: each entry is Object[]{String text, Color col}
            private void pub(String text, Color col) {
                // Wraps the pair in an outer array so each call publishes exactly one {text,
                // colour} chunk to process().
                publish(new Object[][]{{text, col}});
            }

            // Runs on the event thread with a batch of chunks gathered since the last call. It
            // appends each chunk as one coloured line, then scrolls to the end by moving the
            // caret.
            @Override
            protected void process(List<Object[]> chunks) {
                StyledDocument doc = logPane.getStyledDocument();
                for (Object[] entry : chunks) {
                    String text = (String) entry[0];
                    Color  col  = (Color)  entry[1];
                    SimpleAttributeSet attrs = new SimpleAttributeSet();
                    StyleConstants.setForeground(attrs, col);
                    StyleConstants.setFontFamily(attrs, "Monospaced");
                    StyleConstants.setFontSize(attrs, 12);
                    try { doc.insertString(doc.getLength(), text + "\n", attrs); }
                    catch (BadLocationException ignored) {}
                }
                logPane.setCaretPosition(logPane.getDocument().getLength());

                // Progress is read when the batch is drawn, so it may be ahead of the lines just
                // shown. A value of 0 keeps the bar indeterminate; for example, 20 switches it to
                // a determinate bar at 20%.
                int p = getProgress();
                if (p > 0) { progressBar.setIndeterminate(false); progressBar.setValue(p); }
                statusLabel.setText("Scanning…  " + getProgress() + "%");
            }

            @Override
            protected void done() {
                // Stops the indeterminate animation in both the success and the failure case.
                progressBar.setIndeterminate(false);
                // get() rethrows any exception from doInBackground wrapped in an
                // ExecutionException, so the message shows its cause when there is one.
                try { get(); }
                catch (Exception e) {
                    statusLabel.setText("✗  Scan failed: " + (e.getCause() != null ? e.getCause() : e));
                    statusLabel.setForeground(C_RED);
                    // On failure only the close button appears; the chips stay hidden because
                    // modScan may never have been set.
                    closeBtn.setVisible(true);
                    return;
                }
                progressBar.setValue(100);
                statusLabel.setText("✓  Scan complete!");
                statusLabel.setForeground(C_GREEN);

                buildResultChips(modScan, syncOk);
                resultsPanel.setVisible(true);
                closeBtn.setVisible(true);
                closeBtn.setText("Close");
            }

        }.execute();
    }

    /**
     * Rebuilds the chip row from scratch with four mod counts and the dashboard sync state; the
     * disallowed count appears only in the log.
     */
    private void buildResultChips(ModScanner.ScanResult scan, boolean synced) {
        // Clearing first means a repeat call replaces the chips instead of adding a second row.
        resultsPanel.removeAll();
        resultsPanel.add(chip("✓ " + scan.verifiedMods.size(),  "Verified", C_GREEN));
        resultsPanel.add(hs(6));
        resultsPanel.add(chip("✗ " + scan.cheatMods.size(),     "Cheat",    scan.cheatMods.isEmpty()    ? MUTED_C : C_RED));
        resultsPanel.add(hs(6));
        resultsPanel.add(chip("! " + scan.tamperedMods.size(),  "Tampered", scan.tamperedMods.isEmpty() ? MUTED_C : C_YELLOW));
        resultsPanel.add(hs(6));
        resultsPanel.add(chip("? " + scan.unknownMods.size(),   "Unknown",  MUTED_C));
        resultsPanel.add(hs(10));
        resultsPanel.add(chip(synced ? "⬆ Synced" : "⬆ Failed", "Dashboard", synced ? CYAN : C_RED));
        // The panel is already on screen, so layout and paint must be requested after changing its
        // children.
        resultsPanel.revalidate();
        resultsPanel.repaint();
    }

    // ════════════════════════════════════════════════════════════
    // UI HELPERS
    // ════════════════════════════════════════════════════════════

    private JPanel card(int w, int h) {
        // Draws its own rounded navy background and border; the panel is non-opaque so Swing does
        // not fill the square corners outside the rounded shape.
        JPanel p = new JPanel() {
            @Override public void paintComponent(Graphics g) {
                // Painting on a copy of the Graphics keeps the antialiasing hint and colour from
                // leaking into children, and the copy is disposed afterwards.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(CARD);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 22, 22);
                g2.setColor(BORDER_C);
                // Width and height minus one keep the one-pixel outline inside the component's
                // bounds.
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                g2.dispose();
            }
        };
        p.setOpaque(false);
        p.setPreferredSize(new Dimension(w, h));
        return p;
    }

    private JPanel bg() {
        JPanel p = new JPanel();
        p.setBackground(BG);
        return p;
    }

    private JButton accentBtn(String text) {
        // Fills a rounded cyan shape that is darker while pressed and brighter on hover.
        // super.paintComponent then draws the label on top, because content-area filling is turned
        // off.
        JButton b = new JButton(text) {
            @Override public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getModel().isPressed() ? CYAN.darker() : getModel().isRollover() ? CYAN.brighter() : CYAN);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        b.setFont(F_BOLD);
        // Dark text on the cyan fill.
        b.setForeground(BG);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        // An unbounded maximum width lets the button span the card in a vertical BoxLayout; 42
        // pixels caps the height.
        b.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        b.setPreferredSize(new Dimension(200, 42));
        return b;
    }

    private JButton ghostBtn(String text) {
        // Outlined button with a dark fill that lightens to the border colour on hover; unlike
        // accentBtn it has no pressed look.
        JButton b = new JButton(text) {
            @Override public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getModel().isRollover() ? BORDER_C : BG);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
                g2.setColor(BORDER_C);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        b.setFont(F_BOLD);
        b.setForeground(TEXT);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A narrow maximum width keeps these buttons compact beside the wider accent button in the
        // horizontal rows.
        b.setMaximumSize(new Dimension(160, 42));
        b.setPreferredSize(new Dimension(120, 42));
        return b;
    }

    /**
     * Small two-line badge showing a value in the given colour over a muted caption, on a faint
     * tint of the same colour.
     */
    private JPanel chip(String value, String label, Color col) {
        JPanel p = new JPanel() {
            @Override public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Fill and outline reuse the chip colour with alpha 28 and 80 out of 255. For
                // example, C_GREEN gives a fill of (34, 197, 94, 28).
                g2.setColor(new Color(col.getRed(), col.getGreen(), col.getBlue(), 28));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                g2.setColor(new Color(col.getRed(), col.getGreen(), col.getBlue(), 80));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
                g2.dispose();
            }
        };
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(new EmptyBorder(6, 12, 6, 12));

        JLabel v = new JLabel(value, JLabel.CENTER);
        v.setFont(new Font("Monospaced", Font.BOLD, 13));
        v.setForeground(col);
        v.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel l = new JLabel(label, JLabel.CENTER);
        l.setFont(new Font("SansSerif", Font.PLAIN, 10));
        l.setForeground(MUTED_C);
        l.setAlignmentX(Component.CENTER_ALIGNMENT);

        p.add(v); p.add(l);
        return p;
    }

    private JLabel centeredLabel(String text, Font font, Color color) {
        JLabel l = new JLabel(text, JLabel.CENTER);
        l.setFont(font); l.setForeground(color);
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        return l;
    }

    private JLabel leftLabel(String text, Font font, Color color) {
        JLabel l = new JLabel(text, JLabel.LEFT);
        l.setFont(font); l.setForeground(color);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Fixed-size gaps used between stacked or side-by-side components in the BoxLayout panels.
     */
    private Component vs(int h) { return Box.createVerticalStrut(h); }
    private Component hs(int w) { return Box.createHorizontalStrut(w); }

    /**
     * Moves the component sideways through decreasing offsets every 25 ms, then puts it back at
     * the position it had at the start.
     */
    private void shake(JComponent c) {
        Point start = c.getLocation();
        int[] d = {-8, 8, -6, 6, -3, 3, -1, 1, 0};
        // A one-element array so the timer's lambda can advance the index, which a plain local
        // could not.
        int[] i = {0};
        Timer t = new Timer(25, null);
        t.addActionListener(e -> {
            // Nine offsets take nine ticks; the tenth tick restores the start location and stops
            // the timer, about 250 ms in all.
            if (i[0] < d.length) c.setLocation(start.x + d[i[0]++], start.y);
            else { c.setLocation(start); t.stop(); }
        });
        t.start();
    }

    /**
     * Installs a filter that strips every non-digit from inserted or replacing text and rejects
     * the whole edit if the result would exceed max characters, without truncating it.
     */
    private void digitFilter(JTextField f, int max) {
        ((AbstractDocument) f.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override public void insertString(FilterBypass fb, int off, String s, AttributeSet a)
                    throws BadLocationException {
                String d = s.replaceAll("\\D", "");
                // For example, pasting "12-34 56" into an empty field is reduced to "123456" and
                // accepted, while pasting "1234567" is rejected entirely.
                if (fb.getDocument().getLength() + d.length() <= max) super.insertString(fb, off, d, a);
            }
            @Override public void replace(FilterBypass fb, int off, int len, String s, AttributeSet a)
                    throws BadLocationException {
                String d = s.replaceAll("\\D", "");
                // Replaced characters are removed before the check. For example, with "1234" and
                // two characters selected, pasting "789" gives 4 - 2 + 3 = 5, which is accepted.
                if (fb.getDocument().getLength() - len + d.length() <= max) super.replace(fb, off, len, d, a);
            }
        });
    }

    // ════════════════════════════════════════════════════════════
    // ENTRY POINT
    // ════════════════════════════════════════════════════════════

    public static void launch() {
        // The look and feel is set before any component is created, so every screen picks it up;
        // if it fails, Swing's default is kept.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        // The frame is constructed on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(MainGui::new);
    }

}
