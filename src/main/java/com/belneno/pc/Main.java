/*
 * Runs a Swing desktop terminal app that keeps SSH session profiles, opens each one as a terminal
 * tab, and can share connected tabs with a local MCP server. Profiles are read from a
 * tab-separated file into the frame's master list. Filtered copies of that list feed the sidebar,
 * and each edit changes the master list, refreshes the view and rewrites the file. A tab with port
 * above zero connects through a native SSH connection; other tabs start a local process, and both
 * feed the same terminal widget. A five-second timer and tab switches ask the selected SSH tab for
 * usage figures on a daemon thread and post the results back to the event thread. Preferences
 * under the "belneno" node hold the font size, the Windows shell and the MCP switches across
 * restarts.
 */
package com.belneno.pc;

import com.jediterm.terminal.model.TerminalTextBuffer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Holds the shared palette and fonts, the two static settings loaded from Preferences when the
 * class loads, and the nested types that make up the window, its tabs and the profile dialog.
 */
public final class Main {
    static final String VERSION = "0.1.16";
    static final Color BG = new Color(245, 244, 249), PANEL = new Color(255, 255, 255), PANEL_2 = new Color(241, 239, 247);
    static final Color TEXT = new Color(35, 34, 45), MUTED = new Color(102, 100, 113), ACCENT = new Color(83, 59, 126);
    static final Color TERMINAL_TEXT = new Color(232, 236, 245), GREEN = new Color(88, 211, 145);
    static final Font UI = new Font("SansSerif", Font.PLAIN, 13);
    /**
     * Read once when the class loads, with a default of 14. settings() overwrites both this field
     * and the stored key, and mono() reads the field on every call, so only fonts built after a
     * change pick up the new size.
     */
    static int terminalFontSize = Preferences.userRoot().node("belneno").getInt("terminalFontSize", 14);
    /**
     * Defaults to "PowerShell". openLocal consults it only on Windows, where the exact value
     * "cmd.exe" picks cmd and any other value starts PowerShell.
     */
    static String localShell = Preferences.userRoot().node("belneno").get("localShell", "PowerShell");
    /**
     * Builds a new Font on each call so a changed terminalFontSize takes effect. It uses Consolas
     * when the os.name property contains "win" and the logical Monospaced family otherwise; a
     * missing property counts as an empty name.
     */
    static Font mono() { return new Font(System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "Consolas" : "Monospaced", Font.PLAIN, terminalFontSize); }

    public static void main(String[] args) {
        // All look-and-feel setup and frame creation run on the Swing event thread, which every
        // later UI method in this class assumes.
        SwingUtilities.invokeLater(() -> {
            // If the system look and feel cannot be loaded, the exception is dropped and Swing
            // keeps its default look; the colour overrides below are applied in either case.
            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
            UIManager.put("Button.foreground", TEXT);
            UIManager.put("Button.background", PANEL_2);
            UIManager.put("Button.select", new Color(211, 194, 235));
            UIManager.put("Button.focus", new Color(174, 146, 211));
            // Points every JButton at the basic UI delegate, so the background colours set on
            // buttons are painted instead of being replaced by native button drawing.
            UIManager.put("ButtonUI", "javax.swing.plaf.basic.BasicButtonUI");
            UIManager.put("Menu.foreground", TEXT); UIManager.put("Menu.background", PANEL); UIManager.put("MenuItem.foreground", TEXT);
            UIManager.put("MenuItem.background", PANEL); UIManager.put("Panel.background", PANEL); UIManager.put("Label.foreground", TEXT);
            UIManager.put("TextField.background", Color.WHITE); UIManager.put("TextField.foreground", TEXT); UIManager.put("TabbedPane.background", BG);
            // The frame is built only after all defaults are in place, so the components it
            // creates pick them up.
            UIManager.put("TabbedPane.foreground", TEXT); new BelneNoFrame().setVisible(true);
        });
    }

    /**
     * Equality covers all seven components, and the frame's indexOf, remove and setSelectedValue
     * calls depend on that. A port of 0 marks a local profile, and blank key or jump host strings
     * mean those options are unused.
     */
    record SessionProfile(String name, String host, String user, int port, String group, String privateKey, String jumpHost) {
        /**
         * The shorter constructors fill the missing private key and jump host with empty strings,
         * so neither component is ever null when built through them.
         */
        SessionProfile(String name, String host, String user, int port, String group) { this(name, host, user, port, group, "", ""); }
        SessionProfile(String name, String host, String user, int port, String group, String key) { this(name, host, user, port, group, key, ""); }
        String displayHost() { return user + "@" + host + ":" + port; }
        /**
         * The key comes entirely from SshSessionRegistry.profileKey.
         */
        String mcpShareKey() { return SshSessionRegistry.profileKey(this); }
    }

    /**
     * Four percentages for one server, produced by the SSH connection and shown by
     * ServerMetricsPanel in the same order.
     */
    record ServerMetrics(int cpuPercent, int ramPercent, int swapPercent, int diskPercent) {}

    /**
     * Stores profiles as one tab-separated line each, with seven columns in record order.
     */
    static final class ProfileStore {
        /**
         * load and save share this single path under the user's home directory.
         */
        private final Path file = Paths.get(System.getProperty("user.home"), ".belneno", "sessions.properties");
        /**
         * Returns an empty list when the file does not exist. If reading fails partway, the
         * exception is swallowed and the profiles parsed so far are returned.
         */
        List<SessionProfile> load() {
            List<SessionProfile> out = new ArrayList<>();
            if (!Files.exists(file)) return out;
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // The -1 limit keeps trailing empty fields, so a blank key or jump host still
                // counts as a column. Lines with 5 or 6 fields default the missing key and jump
                // host to "". Lines with fewer than 5 fields, or with a non-numeric port, are
                // skipped, and the lines after them are still read.
                String line; while ((line = reader.readLine()) != null) { String[] p = line.split("\\t", -1); if (p.length >= 5) try { out.add(new SessionProfile(p[0], p[1], p[2], Integer.parseInt(p[3]), p[4], p.length > 5 ? p[5] : "", p.length > 6 ? p[6] : "")); } catch (NumberFormatException skipped) {} }
            } catch (Exception ignored) {}
            return out;
        }
        /**
         * Creates the parent directory first, so the very first save works on a machine where the
         * folder does not exist yet.
         */
        void save(List<SessionProfile> profiles) {
            try { Files.createDirectories(file.getParent()); try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // Fields are joined with tabs and lines end with \n, with no escaping. A tab or
                // line break inside any field would shift the columns when the file is read back.
                // The whole file is rewritten on each save, and an IO error is shown to the user.
                for (SessionProfile p : profiles) writer.write(String.join("\t", p.name(), p.host(), p.user(), String.valueOf(p.port()), p.group(), p.privateKey(), p.jumpHost()) + "\n");
            } } catch (IOException error) { JOptionPane.showMessageDialog(null, "Sessions could not be saved: " + error.getMessage(), "BelneNo", JOptionPane.ERROR_MESSAGE); }
        }
    }

    /**
     * Shows four usage cards. The values and bars arrays line up by index with NAMES, so index 0
     * is CPU and index 3 is the root disk.
     */
    static final class ServerMetricsPanel extends JPanel {
        private final JLabel[] values = new JLabel[4];
        private final JProgressBar[] bars = new JProgressBar[4];
        private static final String[] NAMES = { "CPU", "RAM", "SWAP", "DISK /" };
        ServerMetricsPanel() {
            // A single row of four equal columns with 7-pixel gaps; the preferred size keeps the
            // strip compact inside the toolbar.
            setOpaque(false); setLayout(new GridLayout(1, 4, 7, 0)); setPreferredSize(new Dimension(470, 54));
            for (int index = 0; index < NAMES.length; index++) {
                JPanel card = new JPanel(new BorderLayout(5, 3)); card.setBackground(new Color(248, 247, 251));
                card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(229, 226, 236)), new EmptyBorder(5, 8, 5, 8)));
                JPanel top = new JPanel(new BorderLayout()); top.setOpaque(false); JLabel name = new JLabel(NAMES[index]); name.setFont(new Font("SansSerif", Font.BOLD, 10)); name.setForeground(MUTED);
                // Each value label starts at a dash until showMetrics, showLoading or
                // showUnavailable replaces it.
                values[index] = new JLabel("—"); values[index].setFont(new Font("SansSerif", Font.BOLD, 12)); values[index].setForeground(ACCENT); top.add(name, BorderLayout.WEST); top.add(values[index], BorderLayout.EAST);
                bars[index] = new JProgressBar(0, 100); bars[index].setUI(new BasicProgressBarUI()); bars[index].setBorderPainted(false); bars[index].setStringPainted(false); bars[index].setPreferredSize(new Dimension(70, 7)); bars[index].setBackground(new Color(231, 228, 237)); bars[index].setForeground(new Color(54, 155, 112));
                card.add(top, BorderLayout.CENTER); card.add(bars[index], BorderLayout.SOUTH); add(card);
            }
            // The five-second interval in this tooltip matches the frame's metricsTimer delay.
            setToolTipText("Linux server utilization · refreshed every 5 seconds");
        }
        /**
         * Unpacks the record in CPU, RAM, swap, disk order, which matches NAMES.
         */
        void showMetrics(ServerMetrics metrics) { showValues(metrics.cpuPercent(), metrics.ramPercent(), metrics.swapPercent(), metrics.diskPercent()); }
        void showLoading() { setValues("…", "…", "…", "…"); }
        void showUnavailable() { setValues("N/A", "N/A", "N/A", "N/A"); }
        /**
         * Writes each number with a percent sign and colours the bar by threshold: 90 or more is
         * red, 75 to 89 is amber, and anything lower is green. For example, 80 gives amber and 74
         * gives green.
         */
        private void showValues(int cpu, int ram, int swap, int disk) {
            int[] data = { cpu, ram, swap, disk };
            // JProgressBar's default model clamps the value into 0..100, so an out-of-range figure
            // still draws a full or empty bar while the label shows the raw number.
            for (int index = 0; index < data.length; index++) { values[index].setText(data[index] + "%"); bars[index].setValue(data[index]); bars[index].setForeground(data[index] >= 90 ? new Color(197, 69, 77) : data[index] >= 75 ? new Color(205, 142, 50) : new Color(54, 155, 112)); }
        }
        /**
         * Used for placeholder states: the text replaces each value, every bar drops to zero, and
         * bars turn muted so they are not read as real usage.
         */
        private void setValues(String cpu, String ram, String swap, String disk) {
            String[] data = { cpu, ram, swap, disk }; for (int index = 0; index < data.length; index++) { values[index].setText(data[index]); bars[index].setValue(0); bars[index].setForeground(MUTED); }
        }
    }

    /**
     * The main window. profiles is the master list in saved order, and model holds only the subset
     * that passes the group and text filters. Every change goes to profiles first, then
     * refreshSessions rebuilds model, and store.save writes profiles to disk.
     */
    static final class BelneNoFrame extends JFrame {
        /**
         * model is rebuilt from profiles on every filter change, so any change made directly to
         * model is lost at the next refresh.
         */
        final DefaultListModel<SessionProfile> model = new DefaultListModel<>(); final JList<SessionProfile> sessions = new JList<>(model);
        final JTabbedPane tabs = new JTabbedPane(); final ProfileStore store = new ProfileStore(); final List<SessionProfile> profiles = new ArrayList<>();
        final JTextField sessionFilter = new JTextField();
        final JComboBox<String> groupFilter = new JComboBox<>();
        /**
         * Set while refreshGroupOptions rebuilds the combo box, so the combo's action listener
         * does not refilter the list once for each item added or removed.
         */
        boolean refreshingGroupOptions;
        final JLabel status = new JLabel("  Ready · Select a session to connect"); final ServerMetricsPanel serverMetrics = new ServerMetricsPanel();
        /**
         * A Swing timer fires on the event thread every 5000 ms. Together with the tab change
         * listener, it drives all metric polling.
         */
        final javax.swing.Timer metricsTimer = new javax.swing.Timer(5000, event -> refreshServerMetrics());
        final SshSessionRegistry mcpSessions = new SshSessionRegistry();
        /**
         * The approval callback is this frame's approveMcpCommand, so every ssh_exec request
         * reaching the access manager can end in a dialog owned by this window.
         */
        final McpAccessManager mcpAccess = new McpAccessManager(mcpSessions, this::approveMcpCommand);
        /**
         * Assigned in mainArea() during build(). setConnectionMessage checks for null because
         * status updates can in principle arrive before then.
         */
        JLabel workspaceHint;
        /**
         * The icon is optional and skipped when the resource is missing. On close, the timer stops
         * first so no new metric request starts, then the MCP server closes, then each terminal
         * tab is unregistered before it is stopped.
         */
        BelneNoFrame() { super("BelneNo " + VERSION); URL icon = Main.class.getResource("/iconApp_BelneNo.png"); if (icon != null) setIconImage(new ImageIcon(icon).getImage()); setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); setMinimumSize(new Dimension(1040, 680)); setSize(1220, 760); setLocationRelativeTo(null); addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent event) { metricsTimer.stop(); mcpAccess.close(); for (int i = 0; i < tabs.getTabCount(); i++) if (tabs.getComponentAt(i) instanceof TerminalPanel panel) { mcpSessions.unregister(panel); panel.stop(); } } });
            // Profiles are loaded before build() because sidebar() calls refreshGroupOptions,
            // which reads them. The change listener is added after build, so building the tabs
            // does not trigger a metrics refresh.
            profiles.addAll(store.load()); profiles.forEach(model::addElement); build(); tabs.addChangeListener(event -> refreshServerMetrics()); metricsTimer.start();
            // MCP auto-start only runs when the saved preference is on, and it is queued with
            // invokeLater so the constructor finishes first. A startup failure goes to the status
            // bar instead of stopping the window from opening.
            if (Preferences.userRoot().node("belneno").getBoolean("mcpEnabled", false)) SwingUtilities.invokeLater(() -> { try { mcpAccess.start(Preferences.userRoot().node("belneno").getBoolean("mcpExecEnabled", false)); } catch (Exception error) { status.setText("  MCP server could not start · " + safeMessage(error)); } });
        }
        /**
         * Lays out the five regions, then binds window-wide shortcuts: Ctrl+T local tab, Ctrl+W
         * close, Ctrl+R reconnect, Ctrl+F find, Ctrl+L clear and Ctrl+Shift+S save log.
         * WHEN_IN_FOCUSED_WINDOW lets these fire whichever child component has focus.
         */
        void build() { getContentPane().setBackground(BG); setLayout(new BorderLayout()); setJMenuBar(menuBar()); add(toolbar(), BorderLayout.NORTH); add(sidebar(), BorderLayout.WEST); add(mainArea(), BorderLayout.CENTER); add(statusBar(), BorderLayout.SOUTH); getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl T"), "new-local"); getRootPane().getActionMap().put("new-local", new AbstractAction() { public void actionPerformed(ActionEvent event) { openLocal(); } }); getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl W"), "close-tab"); getRootPane().getActionMap().put("close-tab", new AbstractAction() { public void actionPerformed(ActionEvent event) { closeCurrentTab(); } }); getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl R"), "reconnect-tab"); getRootPane().getActionMap().put("reconnect-tab", new AbstractAction() { public void actionPerformed(ActionEvent event) { reconnectCurrent(); } }); getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl F"), "find-output"); getRootPane().getActionMap().put("find-output", new AbstractAction() { public void actionPerformed(ActionEvent event) { findOutput(); } }); getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl L"), "clear-output"); getRootPane().getActionMap().put("clear-output", new AbstractAction() { public void actionPerformed(ActionEvent event) { clearOutput(); } }); getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl shift S"), "save-log"); getRootPane().getActionMap().put("save-log", new AbstractAction() { public void actionPerformed(ActionEvent event) { saveLog(); } }); }
        /**
         * Builds six menus. Several items repeat the root-pane bindings and the sidebar buttons,
         * and each calls the same frame method as those.
         */
        JMenuBar menuBar() { JMenuBar bar = new JMenuBar(); bar.setBackground(PANEL); bar.setBorderPainted(false); JMenu file = new JMenu("File"), edit = new JMenu("Edit"), session = new JMenu("Session"), tools = new JMenu("Tools"), guide = new JMenu("Guide"), help = new JMenu("Help");
            JMenuItem localTab = new JMenuItem("New local terminal"); localTab.setAccelerator(KeyStroke.getKeyStroke("ctrl T")); localTab.addActionListener(event -> openLocal());
            JMenuItem export = new JMenuItem("Export encrypted sessions"); export.addActionListener(event -> exportSessions());
            JMenuItem imported = new JMenuItem("Import encrypted sessions"); imported.addActionListener(event -> importSessions());
            JMenuItem closeTab = new JMenuItem("Close tab"); closeTab.setAccelerator(KeyStroke.getKeyStroke("ctrl W")); closeTab.addActionListener(event -> closeCurrentTab());
            // Exit sends a WINDOW_CLOSING event instead of quitting directly, so the same cleanup
            // runs as when the window's close button is used.
            JMenuItem exit = new JMenuItem("Exit"); exit.addActionListener(event -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
            file.add(localTab); file.add(closeTab); file.addSeparator(); file.add(export); file.add(imported); file.addSeparator(); file.add(exit);
            JMenuItem find = new JMenuItem("Find in output"); find.setAccelerator(KeyStroke.getKeyStroke("ctrl F")); find.addActionListener(event -> findOutput());
            JMenuItem clear = new JMenuItem("Clear output"); clear.setAccelerator(KeyStroke.getKeyStroke("ctrl L")); clear.addActionListener(event -> clearOutput());
            JMenuItem copy = new JMenuItem("Copy all output"); copy.addActionListener(event -> copyOutput());
            JMenuItem save = new JMenuItem("Save output as log"); save.setAccelerator(KeyStroke.getKeyStroke("ctrl shift S")); save.addActionListener(event -> saveLog());
            edit.add(find); edit.add(clear); edit.add(copy); edit.add(save);
            JMenuItem connect = new JMenuItem("Connect selected"); connect.setAccelerator(KeyStroke.getKeyStroke("ctrl Enter")); connect.addActionListener(event -> connectSelected());
            JMenuItem sftp = new JMenuItem("Open SFTP"); sftp.addActionListener(event -> openSftp());
            JMenuItem forwarding = new JMenuItem("Local port forwarding"); forwarding.addActionListener(event -> openForwarding());
            JMenuItem reconnect = new JMenuItem("Reconnect current tab"); reconnect.setAccelerator(KeyStroke.getKeyStroke("ctrl R")); reconnect.addActionListener(event -> reconnectCurrent());
            JMenuItem duplicate = new JMenuItem("Duplicate current tab"); duplicate.addActionListener(event -> duplicateCurrent());
            JMenuItem remoteForwarding = new JMenuItem("Remote port forwarding"); remoteForwarding.addActionListener(event -> openRemoteForwarding());
            JMenuItem disconnect = new JMenuItem("Disconnect"); disconnect.addActionListener(event -> closeCurrentTab());
            session.add(connect); session.add(sftp); session.add(forwarding); session.add(remoteForwarding); session.add(reconnect); session.add(duplicate); session.addSeparator(); session.add(disconnect);
            // Ctrl+Shift+P exists only as this menu accelerator; it has no root-pane binding.
            JMenuItem snippets = new JMenuItem("Command snippets"); snippets.setAccelerator(KeyStroke.getKeyStroke("ctrl shift P")); snippets.addActionListener(event -> showSnippets());
            // Each click opens a new tunnel manager window, owned by this frame.
            JMenuItem tunnels = new JMenuItem("Tunnel manager"); tunnels.addActionListener(event -> new TunnelManagerWindow(this).setVisible(true));
            tools.add(snippets); tools.add(tunnels);
            JMenuItem setup = new JMenuItem("Getting started and session setup"); setup.addActionListener(event -> showGuide()); guide.add(setup);
            JMenuItem about = new JMenuItem("About BelneNo"); about.addActionListener(event -> JOptionPane.showMessageDialog(this, "BelneNo " + VERSION + "\nProfessional terminal for Windows, macOS and Linux.\n\nDeveloped by Acme Labs.\nLicense: Free for personal and business use.", "About", JOptionPane.INFORMATION_MESSAGE)); help.add(about);
            bar.add(file); bar.add(edit); bar.add(session); bar.add(tools); bar.add(guide); bar.add(help); return bar; }
        /**
         * Shows a modal help dialog that is disposed on close, so each call builds a fresh one.
         */
        void showGuide() {
            JDialog dialog = new JDialog(this, "BelneNo Guide · Getting started", true); dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE); dialog.setSize(820, 720); dialog.setLocationRelativeTo(this);
            // HONOR_DISPLAY_PROPERTIES makes the HTML pane start from the component's own font;
            // the inline CSS then sets the size and colours.
            JEditorPane guide = new JEditorPane("text/html", ""); guide.setEditable(false); guide.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE); guide.setFont(new Font("SansSerif", Font.PLAIN, 14)); guide.setBackground(Color.WHITE); guide.setBorder(new EmptyBorder(22, 26, 24, 26));
            guide.setText("<html><body style='font-family:Segoe UI, sans-serif; color:#242333; font-size:14px; line-height:1.5'>\n" +
                "<h1 style='color:#514078; margin-top:0'>BelneNo Guide</h1>\n" +
                "<p style='color:#6f6b7c'>Learn how to create an SSH session, connect to a server, and use BelneNo's main tools.</p>\n" +
                "<h2 style='color:#514078'>Create your first SSH connection</h2>\n" +
                "<ol>\n" +
                "  <li>Select <b>New session</b> in the upper-right corner.</li>\n" +
                "  <li>Enter the connection details provided by your server host or administrator:</li>\n" +
                "</ol>\n" +
                "<table cellpadding='8' cellspacing='0' style='border-collapse:collapse; width:100%'>\n" +
                "  <tr style='background:#f1edf8'><th align='left'>Field</th><th align='left'>What to enter</th><th align='left'>Example</th></tr>\n" +
                "  <tr><td><b>Session name</b></td><td>A friendly label to identify this server. It is only displayed in BelneNo.</td><td>Production · Web 01</td></tr>\n" +
                "  <tr style='background:#faf9fc'><td><b>Group</b></td><td>Select an existing group or type a new name. Groups can organize sessions by customer, environment, or project.</td><td>Acme Labs</td></tr>\n" +
                "  <tr><td><b>Host</b></td><td>The server IP address or hostname. Do not include <code>ssh://</code>. You can enter <code>user@host</code>; BelneNo fills in the username if that field is blank.</td><td>203.0.113.10</td></tr>\n" +
                "  <tr style='background:#faf9fc'><td><b>Username</b></td><td>The account name on the remote Linux/Unix server. This is usually not your Windows username.</td><td>root or ubuntu</td></tr>\n" +
                "  <tr><td><b>SSH password</b></td><td>Optional. Leave blank and BelneNo will prompt when connecting. If entered here, BelneNo stores it in the operating system Credential Manager/keychain when available.</td><td>Password provided by your administrator</td></tr>\n" +
                "  <tr style='background:#faf9fc'><td><b>Port</b></td><td>The server's SSH port, usually <code>22</code>. Use a different port if your server administrator specified one.</td><td>22</td></tr>\n" +
                "  <tr><td><b>Private key path</b></td><td>Leave blank for password login. For key-based login, browse to your private key file. BelneNo may prompt for its passphrase when connecting.</td><td>C:\\Users\\you\\.ssh\\id_ed25519</td></tr>\n" +
                "  <tr style='background:#faf9fc'><td><b>Jump host / bastion</b></td><td>Only fill this in when you must pass through an intermediate server. Use <code>user@host</code> or <code>user@host:port</code>.</td><td>jumpuser@bastion.example.com:22</td></tr>\n" +
                "</table>\n" +
                "<ol start='3'><li>Select <b>Save</b>. The session will appear in the left sidebar.</li>\n" +
                "  <li>Select the session and click <b>Connect</b>, or double-click it. On the first connection, verify the host key fingerprint and select Trust only if it belongs to your server.</li>\n" +
                "  <li>If the password was not saved, enter it in the authentication prompt. After connecting, click the terminal area and type commands directly.</li>\n" +
                "</ol>\n" +
                "<h2 style='color:#514078'>Manage sessions and groups</h2>\n" +
                "<ul>\n" +
                "  <li>Use the Group filter above the session list to show one group. Select <b>All groups</b> to see every session.</li>\n" +
                "  <li>Drag a session up or down to reorder it. The order is saved automatically.</li>\n" +
                "  <li>Select a session and choose <b>Edit</b> to change its settings or <b>Delete</b> to remove its profile.</li>\n" +
                "  <li><b>Local terminal</b> opens PowerShell/Command Prompt on Windows or a local shell on macOS/Linux. It is not an SSH connection.</li>\n" +
                "</ul>\n" +
                "<h2 style='color:#514078'>Terminal, SFTP, and troubleshooting</h2>\n" +
                "<ul>\n" +
                "  <li>Each connected session opens in a tab. Close a tab with × or <code>Ctrl+W</code>; open a new local terminal with <code>Ctrl+T</code>.</li>\n" +
                "  <li>Choose <b>Session → Open SFTP</b> to browse, upload, download, rename, or edit files on the server.</li>\n" +
                "  <li>CPU, RAM, Swap, and Disk usage in the top bar show metrics for the currently selected SSH tab.</li>\n" +
                "  <li>If a connection fails, check the Host, Username, Port, password/key, and the account's SSH access. Connection errors appear in the status bar.</li>\n" +
                "</ul>\n" +
                "<p style='color:#777383; border-top:1px solid #e8e4ef; padding-top:12px'>If you are unsure which values to use, ask your administrator for the SSH host, port, username, and authentication method (password or private key).</p>\n" +
                "</body></html>\n");
            // Moves the caret back to the start after setText, so the scroll pane opens at the top
            // of the guide.
            guide.setCaretPosition(0); JScrollPane scroll = new JScrollPane(guide); scroll.setBorder(BorderFactory.createEmptyBorder());
            dialog.add(scroll, BorderLayout.CENTER); JPanel close = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 10)); close.setBackground(PANEL); close.add(button("Close", ACCENT, event -> dialog.dispose())); dialog.add(close, BorderLayout.SOUTH); dialog.setVisible(true);
        }
        /**
         * Brand on the left, action buttons on the right and the metrics strip in the middle. The
         * strip starts hidden until refreshServerMetrics finds an SSH tab.
         */
        JPanel toolbar() { JPanel panel = new JPanel(new BorderLayout(16, 0)); panel.setBackground(PANEL); panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,1,0,new Color(231,229,236)), new EmptyBorder(8, 18, 8, 18))); JLabel brand = new JLabel("BelneNo"); brand.setFont(new Font("SansSerif", Font.BOLD, 19)); brand.setForeground(TEXT); panel.add(brand, BorderLayout.WEST); JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); actions.setOpaque(false); actions.add(button("＋  New session", ACCENT, event -> newSession())); actions.add(button("⚙  Settings", PANEL_2, event -> settings())); panel.add(actions, BorderLayout.EAST); panel.add(serverMetrics, BorderLayout.CENTER); serverMetrics.setVisible(false); return panel; }
        /**
         * Builds the left column: a header, a group filter over a text filter, the session list,
         * and a row of Connect, Edit and Delete buttons.
         */
        JPanel sidebar() { JPanel side = new JPanel(new BorderLayout()); side.setPreferredSize(new Dimension(270, 0)); side.setBackground(new Color(244,242,249)); side.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,0,1,new Color(229,226,236)), new EmptyBorder(14,12,12,12)));
            JPanel sessionTools = new JPanel(new BorderLayout(0, 9)); sessionTools.setOpaque(false); JPanel label = new JPanel(new BorderLayout()); label.setOpaque(false); label.add(label("SESSIONS",11,MUTED),BorderLayout.WEST);
            sessionTools.add(label, BorderLayout.NORTH);
            // Picking a group refilters the list, except during refreshGroupOptions, where the
            // flag suppresses the events fired by removeAllItems and addItem.
            groupFilter.setFont(UI); groupFilter.setForeground(TEXT); groupFilter.setBackground(PANEL); groupFilter.setToolTipText("Show sessions in a group"); groupFilter.addActionListener(event -> { if (!refreshingGroupOptions) refreshSessions(); });
            sessionFilter.setToolTipText("Search sessions by name, host, user, or group");
            sessionFilter.setFont(UI); sessionFilter.setForeground(TEXT); sessionFilter.setBackground(PANEL_2); sessionFilter.setBorder(new EmptyBorder(8, 10, 8, 10));
            // Each insert, removal or attribute change in the search text rebuilds the visible
            // list, so filtering follows each keystroke.
            sessionFilter.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent event) { refreshSessions(); } public void removeUpdate(DocumentEvent event) { refreshSessions(); } public void changedUpdate(DocumentEvent event) { refreshSessions(); } });
            // Fills the group combo only after its listener is attached; the flag keeps that first
            // fill from calling refreshSessions.
            JPanel filters = new JPanel(new GridLayout(0, 1, 0, 6)); filters.setOpaque(false); filters.add(groupFilter); filters.add(sessionFilter); sessionTools.add(filters, BorderLayout.CENTER); side.add(sessionTools, BorderLayout.NORTH); refreshGroupOptions();
            // Renders each profile as three lines of HTML: name, host and group. Ampersand is
            // escaped before < and > so the entities it adds are not escaped twice; for example
            // "A<B" becomes "A&lt;B".
            sessions.setBackground(new Color(244,242,249)); sessions.setForeground(TEXT); sessions.setSelectionBackground(new Color(231,224,241)); sessions.setSelectionForeground(TEXT); sessions.setFont(UI); sessions.setFixedCellHeight(82); sessions.setBorder(new EmptyBorder(8,0,0,0)); sessions.setCellRenderer(new DefaultListCellRenderer() { public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) { JLabel item = (JLabel) super.getListCellRendererComponent(list,value,index,selected,focus); SessionProfile profile = (SessionProfile)value; item.setText("<html><div style='padding:2px 2px'><b>● &nbsp;" + profile.name().replace("&","&amp;").replace("<","&lt;").replace(">","&gt;") + "</b><br><span style='color:#777383'>&nbsp;&nbsp;&nbsp;&nbsp;" + profile.displayHost().replace("&","&amp;").replace("<","&lt;").replace(">","&gt;") + "</span><br><span style='color:#6b5590;font-size:10px'>&nbsp;&nbsp;&nbsp;&nbsp;" + profile.group().replace("&","&amp;").replace("<","&lt;").replace(">","&gt;") + "</span></div></html>"); item.setFont(UI); item.setForeground(selected ? TEXT : MUTED); item.setBackground(selected ? new Color(231,224,241) : new Color(244,242,249)); item.setBorder(new EmptyBorder(5, 8, 5, 5)); return item; } });
            // Supports drag-to-reorder inside the list only. draggedIndex remembers the row where
            // the drag began and is -1 when no internal drag is running.
            sessions.setDragEnabled(true); sessions.setDropMode(DropMode.INSERT); sessions.setTransferHandler(new TransferHandler() { private int draggedIndex = -1;
                // The string payload is only a marker that allows the drop. The real source row is
                // draggedIndex, and no selection means no drag.
                protected Transferable createTransferable(JComponent component) { draggedIndex = sessions.getSelectedIndex(); return draggedIndex < 0 ? null : new StringSelection("session"); }
                public int getSourceActions(JComponent component) { return MOVE; }
                // Accepts only real drops of string data; clipboard pastes are refused because
                // isDrop is false for them.
                public boolean canImport(TransferSupport support) { return support.isDrop() && support.isDataFlavorSupported(DataFlavor.stringFlavor); }
                // Refuses drops with no internal drag in progress, such as text dragged in from
                // another application, and drops onto an empty list. Otherwise it passes the
                // source row and the insertion point to reorderSession.
                public boolean importData(TransferSupport support) { if (!canImport(support) || draggedIndex < 0 || model.isEmpty()) return false; JList.DropLocation drop = (JList.DropLocation) support.getDropLocation(); reorderSession(draggedIndex, drop.getIndex()); return true; }
                // Clears the source row after every drag, whether it was dropped or cancelled, so
                // a later external drop cannot reuse a stale index.
                protected void exportDone(JComponent component, Transferable data, int action) { draggedIndex = -1; } });
            // The popup trigger is checked on both press and release because platforms differ on
            // which event carries it; a double-click connects the row.
            sessions.addMouseListener(new MouseAdapter() { public void mousePressed(MouseEvent event) { if (event.isPopupTrigger()) selectPopupRow(event); } public void mouseReleased(MouseEvent event) { if (event.isPopupTrigger()) selectPopupRow(event); } public void mouseClicked(MouseEvent event) { if (event.getClickCount() == 2) connectSelected(); } });
            sessions.setComponentPopupMenu(sessionMenu()); side.add(new JScrollPane(sessions),BorderLayout.CENTER);
            // The three buttons call the same methods as the popup menu and the Session menu.
            JPanel actions = new JPanel(new GridLayout(1,3,6,0)); actions.setOpaque(false); JButton connect = button("Connect",ACCENT,event -> connectSelected()), edit = button("Edit",PANEL_2,event -> editSelected()), delete = button("Delete",PANEL_2,event -> deleteSelected()); actions.add(connect); actions.add(edit); actions.add(delete); side.add(actions,BorderLayout.SOUTH); return side; }
        /**
         * Creates the workspace header with the hint label that setConnectionMessage rewrites, and
         * places the shared tab pane below it.
         */
        JPanel mainArea() { JPanel panel = new JPanel(new BorderLayout()); panel.setBackground(BG); JPanel header = new JPanel(new BorderLayout()); header.setBackground(BG); header.setBorder(new EmptyBorder(13,20,8,20)); header.add(label("Terminal workspace",17,TEXT),BorderLayout.WEST); workspaceHint = label("Select a session to connect",11,MUTED); header.add(workspaceHint,BorderLayout.EAST); panel.add(header,BorderLayout.NORTH); tabs.setBackground(BG); tabs.setForeground(TEXT); tabs.setBorder(new EmptyBorder(0,10,8,10)); tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT); panel.add(tabs,BorderLayout.CENTER); return panel; }
        /**
         * "Duplicate tab" first connects the selected profile in a new tab, which becomes current,
         * and then duplicates that tab, so one click opens two connections.
         */
        JPopupMenu sessionMenu() { JPopupMenu menu = new JPopupMenu(); JMenuItem connect = new JMenuItem("Connect"); connect.addActionListener(event -> connectSelected()); JMenuItem edit = new JMenuItem("Edit"); edit.addActionListener(event -> editSelected()); JMenuItem sftp = new JMenuItem("Open SFTP"); sftp.addActionListener(event -> openSftp()); JMenuItem duplicate = new JMenuItem("Duplicate tab"); duplicate.addActionListener(event -> { connectSelected(); duplicateCurrent(); }); JMenuItem delete = new JMenuItem("Delete"); delete.addActionListener(event -> deleteSelected()); menu.add(connect); menu.add(edit); menu.add(sftp); menu.add(duplicate); menu.addSeparator(); menu.add(delete); return menu; }
        /**
         * locationToIndex returns the nearest row even below the last one. The bounds check stops
         * a right-click on empty space from selecting the final session.
         */
        void selectPopupRow(MouseEvent event) { int row = sessions.locationToIndex(event.getPoint()); if (row >= 0 && sessions.getCellBounds(row,row).contains(event.getPoint())) sessions.setSelectedIndex(row); }
        /**
         * The right side shows the version and the running Java feature release, for example "Java
         * 21".
         */
        JPanel statusBar() { JPanel bar = new JPanel(new BorderLayout()); bar.setBackground(PANEL_2); bar.setBorder(new EmptyBorder(7,0,7,0)); status.setFont(new Font("SansSerif",Font.PLAIN,11)); status.setForeground(MUTED); bar.add(status,BorderLayout.WEST); bar.add(label("BelneNo " + VERSION + "   •   Java " + Runtime.version().feature(),11,MUTED),BorderLayout.EAST); return bar; }
        /**
         * Adds to the master list, rebuilds groups before rows so a new group is selectable, then
         * saves.
         */
        void addProfile(SessionProfile profile) { profiles.add(profile); refreshGroupOptions(); refreshSessions(); store.save(profiles); }
        /**
         * Rebuilds the group combo from the current profiles while keeping the chosen group when
         * it still exists.
         */
        void refreshGroupOptions() {
            // An empty combo has no selected item, so the fallback treats that as "All groups".
            String selected = Objects.toString(groupFilter.getSelectedItem(), "All groups");
            // The case-insensitive set sorts groups alphabetically and folds names that differ
            // only in case: with "Prod" and "prod" both present, only the first one added is
            // listed.
            TreeSet<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (SessionProfile profile : profiles) if (!profile.group().isBlank()) groups.add(profile.group());
            refreshingGroupOptions = true;
            groupFilter.removeAllItems(); groupFilter.addItem("All groups"); groups.forEach(groupFilter::addItem);
            // Reselects the previous group by case-insensitive match, so "prod" can reselect
            // "Prod". If that group is gone, for example after its last session was deleted, the
            // filter returns to "All groups".
            groupFilter.setSelectedItem(groups.stream().filter(group -> group.equalsIgnoreCase(selected)).findFirst().orElse("All groups"));
            refreshingGroupOptions = false;
        }
        /**
         * Rebuilds model from profiles in master order. A profile is kept when the group filter is
         * "All groups" or matches its group ignoring case, and when the trimmed, lower-cased query
         * is empty or occurs in its name, host, user or group. An empty result just leaves the
         * list empty.
         */
        void refreshSessions() { String query = sessionFilter.getText().trim().toLowerCase(Locale.ROOT); String selectedGroup = Objects.toString(groupFilter.getSelectedItem(), "All groups"); model.clear(); for (SessionProfile profile : profiles) if ((selectedGroup.equals("All groups") || profile.group().equalsIgnoreCase(selectedGroup)) && (query.isEmpty() || profile.name().toLowerCase(Locale.ROOT).contains(query) || profile.host().toLowerCase(Locale.ROOT).contains(query) || profile.user().toLowerCase(Locale.ROOT).contains(query) || profile.group().toLowerCase(Locale.ROOT).contains(query))) model.addElement(profile); }
        /**
         * Moves a profile inside the master list based on a drop position in the filtered view, so
         * hidden profiles keep their places around it.
         */
        void reorderSession(int from, int targetIndex) {
            if (from < 0 || from >= model.size()) return;
            // A JList insert index counts the dragged row, so a downward move subtracts one. For
            // example, with visible A, B, C, D, dragging B (from 1) to index 3 removes it to give
            // A, C, D and inserts at 2, before D.
            SessionProfile selected = model.getElementAt(from); List<SessionProfile> visible = Collections.list(model.elements()); visible.remove(from); int insertAt = Math.max(0, Math.min(targetIndex - (from < targetIndex ? 1 : 0), visible.size())); profiles.remove(selected);
            // The profile goes in the master list just before the visible neighbour now at
            // insertAt. When it lands after the last visible row, it goes right after that row,
            // and when no other row is visible it is appended.
            if (insertAt < visible.size()) { int before = profiles.indexOf(visible.get(insertAt)); profiles.add(before, selected); } else if (!visible.isEmpty()) { int after = profiles.indexOf(visible.get(visible.size() - 1)); profiles.add(after + 1, selected); } else profiles.add(selected);
            // Saves the new order, redraws, and selects and scrolls to the moved profile so the
            // user keeps sight of it.
            store.save(profiles); refreshSessions(); sessions.setSelectedValue(selected, true);
        }
        /**
         * Copies the profile with a normalized group: null or blank becomes "All sessions" and any
         * other value is trimmed. So "  Web " is stored as "Web".
         */
        SessionProfile withGroup(SessionProfile profile, String group) { return new SessionProfile(profile.name(), profile.host(), profile.user(), profile.port(), group == null || group.isBlank() ? "All sessions" : group.trim(), profile.privateKey(), profile.jumpHost()); }
        /**
         * The dialog is modal, so setVisible blocks until it closes; a null value means it was
         * cancelled. The group filter jumps to the new profile's group so the new row is visible
         * before it is selected.
         */
        void newSession() { ProfileDialog dialog = new ProfileDialog(this,null); dialog.setVisible(true); if (dialog.value != null) { SessionProfile profile = withGroup(dialog.value, dialog.selectedGroup()); addProfile(profile); groupFilter.setSelectedItem(profile.group()); sessions.setSelectedValue(profile,true); saveSessionPassword(dialog); status.setText("  Session saved · press Connect to start SSH"); } }
        /**
         * Replaces the first profile in the master list equal to the selection, which keeps its
         * position. Nothing happens when the dialog is cancelled.
         */
        void editSelected() { SessionProfile selected = sessions.getSelectedValue(); if (selected == null) return; int index = profiles.indexOf(selected); ProfileDialog dialog = new ProfileDialog(this,selected); dialog.setVisible(true); if (dialog.value != null) { profiles.set(index, withGroup(dialog.value, dialog.selectedGroup())); refreshGroupOptions(); refreshSessions(); store.save(profiles); saveSessionPassword(dialog); } }
        /**
         * Stores a password typed in the profile dialog. It tries the operating system keychain
         * first and falls back to an encrypted vault protected by a master password.
         */
        void saveSessionPassword(ProfileDialog dialog) {
            // A blank password field means the user will be asked at connect time, so nothing is
            // stored.
            char[] value = dialog.passwordValue; if (value == null || value.length == 0) return;
            // The dialog's char array is zero-filled and dropped once copied, so it no longer
            // holds the password after this point.
            String password = new String(value); Arrays.fill(value, '\0'); dialog.passwordValue = null; SessionProfile profile = dialog.value;
            String credential = profile.user() + "@" + profile.host() + ":" + profile.port();
            // A true result from the keychain ends the method, so the vault and its master
            // password are used only when the keychain store returns false.
            if (OsKeychain.save(credential, profile.user(), password)) { status.setText("  SSH password saved in system credential manager"); return; }
            // The title depends on whether the vault already exists, which tells the user whether
            // they are creating a master password or entering the existing one.
            char[] master = passwordDialog(CredentialVault.exists() ? "Credential vault master password" : "Create credential vault master password");
            boolean saved = false;
            // The master password is zero-filled in finally, so it is cleared even when the vault
            // save throws. A cancelled prompt skips the save, and the user is then told they will
            // be asked on connect.
            if (master != null) try { saved = CredentialVault.save(credential, password, master); } finally { Arrays.fill(master, '\0'); }
            if (saved) status.setText("  SSH password saved in encrypted credential vault");
            else JOptionPane.showMessageDialog(this,"The password was not saved. BelneNo will ask for it when you connect.","Credential storage",JOptionPane.INFORMATION_MESSAGE);
        }
        /**
         * Asks for confirmation, then removes the first equal profile and rebuilds groups, rows
         * and the file in that order.
         */
        void deleteSelected() { SessionProfile selected = sessions.getSelectedValue(); if (selected == null) return; if (JOptionPane.showConfirmDialog(this,"Delete this session?","BelneNo",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) { profiles.remove(selected); refreshGroupOptions(); refreshSessions(); store.save(profiles); } }
        /**
         * Asks for a destination first, then a backup password; cancelling either step exports
         * nothing. Any failure is shown in an error dialog.
         */
        void exportSessions() { JFileChooser chooser = new JFileChooser(); chooser.setDialogTitle("Export BelneNo sessions"); chooser.setSelectedFile(new File("belneno-sessions.bak")); if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return; char[] password = passwordDialog("Set backup password"); if (password == null) return; try { SessionBackup.exportProfiles(profiles, chooser.getSelectedFile().toPath(), password); status.setText("  Backup exported · " + chooser.getSelectedFile().getName()); } catch (Exception error) { JOptionPane.showMessageDialog(this,"Backup failed: " + error.getMessage(),"Backup",JOptionPane.ERROR_MESSAGE); } }
        /**
         * A successful import replaces every current profile, without merging, and saves at once.
         * If the import throws, the current profiles are left as they were.
         */
        void importSessions() { JFileChooser chooser = new JFileChooser(); chooser.setDialogTitle("Import BelneNo sessions"); if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return; char[] password = passwordDialog("Backup password"); if (password == null) return; try { List<SessionProfile> imported = SessionBackup.importProfiles(chooser.getSelectedFile().toPath(), password); profiles.clear(); profiles.addAll(imported); refreshGroupOptions(); refreshSessions(); store.save(profiles); status.setText("  Imported " + imported.size() + " sessions"); } catch (Exception error) { JOptionPane.showMessageDialog(this,"Import failed: " + error.getMessage(),"Backup",JOptionPane.ERROR_MESSAGE); } }
        /**
         * Returns null when the dialog is cancelled or closed, and an empty array when OK is
         * pressed with an empty field.
         */
        char[] passwordDialog(String title) { JPasswordField field = new JPasswordField(); return JOptionPane.showConfirmDialog(this,field,title,JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION ? field.getPassword() : null; }

        /**
         * Always copies the message to the status bar. The workspace hint is picked by prefix:
         * "SSH connected" shows Connected, "SSH connection failed" shows Connection failed, and
         * any other message shows Connecting.
         */
        void setConnectionMessage(SessionProfile profile, String message) { status.setText("  " + message); if (workspaceHint != null) workspaceHint.setText(message.startsWith("SSH connected") ? "Connected · " + profile.displayHost() : message.startsWith("SSH connection failed") ? "Connection failed · " + profile.displayHost() : "Connecting · " + profile.displayHost()); }
        /**
         * Local tabs (port 0 or less) hide the strip, and an SSH tab that is not ready yet shows
         * loading dots. Results are applied only if the same tab is still selected when they
         * arrive, so a slow answer from another tab is dropped.
         */
        void refreshServerMetrics() { TerminalPanel panel = currentTerminal(); if (panel == null || panel.profile.port() <= 0) { serverMetrics.setVisible(false); return; } serverMetrics.setVisible(true); NativeSshConnection connection = panel.nativeConnection; if (connection == null || !connection.isReady()) { serverMetrics.showLoading(); return; } panel.requestServerMetrics(metrics -> { if (currentTerminal() == panel) serverMetrics.showMetrics(metrics); }, error -> { if (currentTerminal() == panel) serverMetrics.showUnavailable(); }); }
        /**
         * Opens a new tab for the selected profile. Port above zero starts the native SSH path
         * with progress sent to the status bar and hint; port 0 runs start(), which picks a local
         * shell.
         */
        void connectSelected() { SessionProfile selected = sessions.getSelectedValue(); if (selected == null) return; TerminalPanel panel = new TerminalPanel(selected); tabs.addTab(selected.name(), panel); int index = tabs.indexOfComponent(panel); tabs.setTabComponentAt(index, tabHeader(selected.name(),panel)); tabs.setSelectedComponent(panel); if (selected.port() > 0) { setConnectionMessage(selected, "Connecting to " + selected.displayHost() + " …"); panel.startNative(message -> setConnectionMessage(selected, message)); } else { panel.start(); status.setText("  Local terminal · " + selected.displayHost()); workspaceHint.setText("Local terminal · " + selected.displayHost()); } }
        /**
         * Builds a throwaway local profile with port 0. On Windows the saved shell choice becomes
         * the command; elsewhere the command stays null and start() falls back to /bin/sh.
         */
        void openLocal() { SessionProfile profile = new SessionProfile("Local terminal","local",System.getProperty("user.name","user"),0,"Local"); List<String> command = null; if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win")) command = Main.localShell.equals("cmd.exe") ? List.of("cmd.exe","/Q") : List.of("powershell.exe","-NoLogo"); TerminalPanel panel = new TerminalPanel(profile, command); tabs.addTab("Local", panel); int index = tabs.indexOfComponent(panel); tabs.setTabComponentAt(index, tabHeader("Local", panel)); tabs.setSelectedComponent(panel); panel.start(); status.setText("  Local terminal · " + (command == null ? "sh" : Main.localShell)); }
        /**
         * Profiles with port 0 are local and have nothing to open over SFTP, so they are rejected
         * with a warning.
         */
        void openSftp() { SessionProfile selected = sessions.getSelectedValue(); if (selected == null || selected.port() == 0) { JOptionPane.showMessageDialog(this,"Select an SSH session first.","SFTP",JOptionPane.WARNING_MESSAGE); return; } new SftpWindow(this, selected).setVisible(true); }
        void openForwarding() {
            SessionProfile selected = sessions.getSelectedValue();
            if (selected == null || selected.port() == 0) { JOptionPane.showMessageDialog(this,"Select an SSH session first.","Port forwarding",JOptionPane.WARNING_MESSAGE); return; }
            JTextField local = new JTextField("8080"), remoteHost = new JTextField("127.0.0.1"), remotePort = new JTextField("80");
            JPanel form = new JPanel(new GridLayout(0,1,6,6)); form.add(new JLabel("Local port")); form.add(local); form.add(new JLabel("Remote host")); form.add(remoteHost); form.add(new JLabel("Remote port")); form.add(remotePort);
            if (JOptionPane.showConfirmDialog(this,form,"Local SSH forwarding",JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION) return;
            // Non-numeric ports are caught here. Other checks on the numbers, such as their range,
            // are left to the forwarding window.
            try { new ForwardingWindow(this, selected, Integer.parseInt(local.getText()), remoteHost.getText(), Integer.parseInt(remotePort.getText())).setVisible(true); } catch (NumberFormatException error) { JOptionPane.showMessageDialog(this,"Ports must be numbers.","Port forwarding",JOptionPane.ERROR_MESSAGE); }
        }
        void openRemoteForwarding() {
            SessionProfile selected = sessions.getSelectedValue();
            if (selected == null || selected.port() == 0) { JOptionPane.showMessageDialog(this,"Select an SSH session first.","Port forwarding",JOptionPane.WARNING_MESSAGE); return; }
            JTextField remoteBind = new JTextField("8080"), targetHost = new JTextField("127.0.0.1"), targetPort = new JTextField("80");
            JPanel form = new JPanel(new GridLayout(0,1,6,6)); form.add(new JLabel("Remote bind port")); form.add(remoteBind); form.add(new JLabel("Target host")); form.add(targetHost); form.add(new JLabel("Target port")); form.add(targetPort);
            if (JOptionPane.showConfirmDialog(this,form,"Remote SSH forwarding",JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION) return;
            // As with local forwarding, only a non-numeric port is caught here.
            try { new RemoteForwardingWindow(this, selected, Integer.parseInt(remoteBind.getText()), targetHost.getText(), Integer.parseInt(targetPort.getText())).setVisible(true); } catch (NumberFormatException error) { JOptionPane.showMessageDialog(this,"Ports must be numbers.","Port forwarding",JOptionPane.ERROR_MESSAGE); }
        }
        /**
         * Runs a given command in a new tab under a placeholder profile with port 0, so metrics
         * stay hidden and reconnect or duplicate go through start() with the same command.
         */
        void openUtility(String name, List<String> command) { TerminalPanel panel = new TerminalPanel(new SessionProfile(name,"utility","",0,"Utility"), command); tabs.addTab(name, panel); int index = tabs.indexOfComponent(panel); tabs.setTabComponentAt(index, tabHeader(name, panel)); tabs.setSelectedComponent(panel); panel.start(); status.setText("  Running · " + name); }
        /**
         * The close button holds a reference to the panel, not a tab index, so it still closes the
         * right tab after other tabs are added or removed.
         */
        JPanel tabHeader(String title, TerminalPanel panel) { JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0)); header.setOpaque(false); JLabel text = new JLabel(title); text.setForeground(TEXT); JButton close = new JButton("×"); close.setForeground(MUTED); close.setFont(new Font("SansSerif",Font.BOLD,15)); close.setBorderPainted(false); close.setContentAreaFilled(false); close.setMargin(new Insets(0,2,0,2)); close.addActionListener(event -> closeTab(panel)); header.add(text); header.add(close); return header; }
        /**
         * Unregisters the tab from the MCP registry before stopping it, so agents do not see a
         * session whose connection is closing. An index below zero means the tab is already gone
         * and nothing happens.
         */
        void closeTab(TerminalPanel panel) { int index = tabs.indexOfComponent(panel); if (index >= 0) { mcpSessions.unregister(panel); panel.stop(); tabs.remove(index); status.setText("  Ready · Session closed"); } }
        void closeCurrentTab() { if (tabs.getSelectedComponent() instanceof TerminalPanel panel) closeTab(panel); }
        /**
         * Tears down the current tab and clears its screen, then restarts it using the same rule
         * as duplicateCurrent: native SSH for port above zero with no custom command, start()
         * otherwise.
         */
        void reconnectCurrent() { TerminalPanel panel = currentTerminal(); if (panel == null) return; mcpSessions.unregister(panel); panel.stop(); panel.output.getTerminalPanel().clearBuffer(); if (panel.profile.port() > 0 && panel.customCommand == null) panel.startNative(message -> setConnectionMessage(panel.profile, message)); else panel.start(); setConnectionMessage(panel.profile, "Reconnecting · " + panel.profile.displayHost()); }
        /**
         * Opens a second, independent connection with the same profile and command; the copy does
         * not share any session with the original.
         */
        void duplicateCurrent() { TerminalPanel panel = currentTerminal(); if (panel == null) return; TerminalPanel copy = new TerminalPanel(panel.profile, panel.customCommand); String copyName = panel.profile.name() + " (copy)"; tabs.addTab(copyName, copy); int index = tabs.indexOfComponent(copy); tabs.setTabComponentAt(index, tabHeader(copyName, copy)); tabs.setSelectedComponent(copy); if (panel.profile.port() > 0 && panel.customCommand == null) copy.startNative(message -> setConnectionMessage(copy.profile, message)); else copy.start(); status.setText("  Duplicated · " + panel.profile.displayHost()); }
        TerminalPanel currentTerminal() { return tabs.getSelectedComponent() instanceof TerminalPanel panel ? panel : null; }
        /**
         * Searches the history and screen text with a case-sensitive exact match and only reports
         * whether it was found; it does not move or highlight anything.
         */
        void findOutput() { TerminalPanel panel = currentTerminal(); if (panel == null) return; String query = JOptionPane.showInputDialog(this, "Find text in terminal output:"); if (query == null || query.isEmpty()) return; String text = panel.terminalText(); int index = text.indexOf(query); status.setText(index >= 0 ? "  Found in terminal scrollback" : "  Text not found in terminal scrollback"); }
        void clearOutput() { TerminalPanel panel = currentTerminal(); if (panel != null) panel.output.getTerminalPanel().clearBuffer(); }
        /**
         * The selection is also passed as its own clipboard owner.
         */
        void copyOutput() { TerminalPanel panel = currentTerminal(); if (panel != null) { StringSelection selection = new StringSelection(panel.terminalText()); Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection); } }
        /**
         * The default file name uses the current time in milliseconds so repeated saves do not
         * clash. The file is written as UTF-8 and replaces any existing file of that name.
         */
        void saveLog() { TerminalPanel panel = currentTerminal(); if (panel == null) return; JFileChooser chooser = new JFileChooser(); chooser.setDialogTitle("Save terminal output"); chooser.setSelectedFile(new File("belneno-" + System.currentTimeMillis() + ".log")); if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) try { Files.writeString(chooser.getSelectedFile().toPath(), panel.terminalText(), StandardCharsets.UTF_8); status.setText("  Log saved · " + chooser.getSelectedFile().getName()); } catch (IOException error) { JOptionPane.showMessageDialog(this, "Unable to save log: " + error.getMessage(), "Save log", JOptionPane.ERROR_MESSAGE); } }
        /**
         * Opens a modal snippet picker tied to the selected terminal tab.
         */
        void showSnippets() {
            TerminalPanel panel = tabs.getSelectedComponent() instanceof TerminalPanel terminal ? terminal : null;
            if (panel == null) { JOptionPane.showMessageDialog(this,"Open a terminal tab first.","Snippets",JOptionPane.INFORMATION_MESSAGE); return; }
            // snippets and the list model are filled in the same order and changed together, so an
            // index in the list always names the same snippet.
            SnippetStore store = new SnippetStore(); List<SnippetStore.Snippet> snippets = store.load();
            DefaultListModel<SnippetStore.Snippet> items = new DefaultListModel<>(); snippets.forEach(items::addElement); JList<SnippetStore.Snippet> list = new JList<>(items); list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); list.setCellRenderer(new DefaultListCellRenderer() { public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) { JLabel c = (JLabel) super.getListCellRendererComponent(l,v,i,s,f); SnippetStore.Snippet snippet = (SnippetStore.Snippet) v; c.setText(snippet.name() + "  ·  " + snippet.command()); return c; } });
            JDialog dialog = new JDialog(this,"Command snippets",true); dialog.setSize(600,360); dialog.setLocationRelativeTo(this); JPanel root = new JPanel(new BorderLayout(8,8)); root.setBorder(new EmptyBorder(12,12,12,12)); root.add(new JScrollPane(list), BorderLayout.CENTER);
            // Add keeps the snippet only if both fields are non-blank, trimming the name but not
            // the command. Remove deletes by the shared index from both lists. Run writes the
            // command plus a newline to the tab's connector and closes the dialog. Add and Remove
            // save the whole list at once.
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT)); JButton add = button("Add",PANEL_2,e->{JTextField name=new JTextField(); JTextField command=new JTextField(); JPanel form=new JPanel(new GridLayout(0,1,5,5)); form.add(new JLabel("Name")); form.add(name); form.add(new JLabel("Command")); form.add(command); if (JOptionPane.showConfirmDialog(dialog,form,"New snippet",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION && !name.getText().isBlank() && !command.getText().isBlank()) { SnippetStore.Snippet added=new SnippetStore.Snippet(name.getText().trim(),command.getText()); snippets.add(added); items.addElement(added); store.save(snippets); }}); JButton run = button("Run",ACCENT,e->{ SnippetStore.Snippet selected=list.getSelectedValue(); if(selected!=null){ panel.send(selected.command()+"\n"); dialog.dispose(); }}); JButton remove = button("Remove",PANEL_2,e->{ int index=list.getSelectedIndex(); if(index>=0){snippets.remove(index); items.remove(index); store.save(snippets);}}); actions.add(add); actions.add(remove); actions.add(run); root.add(actions, BorderLayout.SOUTH); dialog.add(root); dialog.setVisible(true);
        }
        /**
         * The font spinner is limited to 10..30. On OK, both values are saved to Preferences, and
         * applyFont is called on every terminal tab.
         */
        void settings() { JSpinner size = new JSpinner(new SpinnerNumberModel(terminalFontSize, 10, 30, 1)); JComboBox<String> shell = new JComboBox<>(new String[]{"PowerShell","cmd.exe"}); shell.setSelectedItem(localShell); JPanel form = new JPanel(new GridLayout(0,1,6,6)); form.add(new JLabel("Terminal font size")); form.add(size); form.add(new JLabel("Windows local shell")); form.add(shell); form.add(new JLabel("Changes apply to new local tabs.")); JButton mcp = new JButton("Configure MCP access for AI agents…"); mcp.addActionListener(event -> mcpSettings()); form.add(mcp); int result = JOptionPane.showConfirmDialog(this, form, "BelneNo settings", JOptionPane.OK_CANCEL_OPTION); if (result == JOptionPane.OK_OPTION) { terminalFontSize = (Integer) size.getValue(); localShell = (String) shell.getSelectedItem(); Preferences.userRoot().node("belneno").putInt("terminalFontSize", terminalFontSize); Preferences.userRoot().node("belneno").put("localShell", localShell); for (int i = 0; i < tabs.getTabCount(); i++) if (tabs.getComponentAt(i) instanceof TerminalPanel panel) panel.applyFont(); } }
        /**
         * Builds the modal MCP dialog. Nothing takes effect until Apply or one of the copy buttons
         * runs applyMcpSettings.
         */
        void mcpSettings() {
            boolean running = mcpAccess.isRunning();
            JCheckBox enabled = new JCheckBox("Enable local MCP server", running);
            // Shows ssh_exec as checked if the running server already allows it or the saved
            // preference does.
            JCheckBox execEnabled = new JCheckBox("Allow ssh_exec", mcpAccess.isExecutionEnabled() || Preferences.userRoot().node("belneno").getBoolean("mcpExecEnabled", false));
            JCheckBox autoApprove = new JCheckBox("Auto-approve ssh_exec (no prompt; applies to all MCP clients)", Preferences.userRoot().node("belneno").getBoolean("mcpExecAutoApprove", false));
            // ssh_exec can only be changed while the server is on or being turned on, and
            // auto-approve only while ssh_exec is both enabled and checked. The three listeners
            // keep these rules when boxes are toggled.
            execEnabled.setEnabled(running || enabled.isSelected());
            autoApprove.setEnabled(execEnabled.isEnabled() && execEnabled.isSelected());
            enabled.addActionListener(event -> execEnabled.setEnabled(enabled.isSelected()));
            enabled.addActionListener(event -> autoApprove.setEnabled(enabled.isSelected() && execEnabled.isSelected()));
            execEnabled.addActionListener(event -> autoApprove.setEnabled(execEnabled.isEnabled() && execEnabled.isSelected()));
            JPanel checkboxes = new JPanel(new GridLayout(0, 1, 3, 3));
            List<JCheckBox> sessionChecks = new ArrayList<>();
            for (int index = 0; index < tabs.getTabCount(); index++) {
                // Lists only connected SSH tabs whose connection reports ready and which have a
                // registry id. Local tabs and tabs still connecting cannot be shared from this
                // dialog.
                if (!(tabs.getComponentAt(index) instanceof TerminalPanel panel) || panel.profile.port() <= 0 || panel.nativeConnection == null || !panel.nativeConnection.isReady() || panel.mcpSessionId == null) continue;
                String id = panel.mcpSessionId;
                JCheckBox box = new JCheckBox(panel.profile.name() + "  ·  " + panel.profile.displayHost(), mcpSessions.isShared(id));
                // Each checkbox carries its session id as a client property, so applying does not
                // have to look the tab up again.
                box.putClientProperty("sessionId", id); sessionChecks.add(box); checkboxes.add(box);
            }
            if (sessionChecks.isEmpty()) checkboxes.add(new JLabel("No connected SSH tabs. Connect to a server first."));
            JLabel endpoint = new JLabel(running ? "Endpoint: " + mcpAccess.endpoint() : "Server is stopped");
            JLabel result = new JLabel(" "); JTextArea connectionInfo = new JTextArea(10, 58);
            connectionInfo.setEditable(false); connectionInfo.setLineWrap(true); connectionInfo.setWrapStyleWord(true);
            JButton rotate = new JButton("Rotate token"); JButton copyCodex = new JButton("Copy Codex setup"); JButton copyClaude = new JButton("Copy Claude Code setup");
            JButton apply = new JButton("Apply");
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(rotate); buttons.add(copyCodex); buttons.add(copyClaude); buttons.add(apply);
            JPanel form = new JPanel(new BorderLayout(8, 8)); form.setBorder(new EmptyBorder(12, 12, 12, 12));
            JPanel top = new JPanel(new GridLayout(0, 1, 4, 4)); top.add(enabled); top.add(execEnabled); top.add(autoApprove); top.add(endpoint); top.add(result);
            form.add(top, BorderLayout.NORTH);
            JPanel center = new JPanel(new BorderLayout(4, 4)); center.setBorder(BorderFactory.createTitledBorder("Share connected SSH sessions with MCP clients"));
            center.add(checkboxes, BorderLayout.NORTH); form.add(center, BorderLayout.CENTER);
            JPanel bottom = new JPanel(new BorderLayout(4, 4)); bottom.add(new JScrollPane(connectionInfo), BorderLayout.CENTER); bottom.add(buttons, BorderLayout.SOUTH);
            form.add(bottom, BorderLayout.SOUTH);
            JDialog dialog = new JDialog(this, "MCP access for AI agents", true); dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE); dialog.setContentPane(form); dialog.pack(); dialog.setLocationRelativeTo(this);
            // Applies the dialog in order: share flags first, then the three preferences, then
            // starting or stopping the server. The caller learns the outcome only from the text of
            // the result label.
            Runnable applyMcpSettings = () -> {
                try {
                    for (JCheckBox box : sessionChecks) mcpSessions.setShared((String) box.getClientProperty("sessionId"), box.isSelected());
                    Preferences.userRoot().node("belneno").putBoolean("mcpEnabled", enabled.isSelected());
                    Preferences.userRoot().node("belneno").putBoolean("mcpExecEnabled", execEnabled.isSelected());
                    // Auto-approve is stored as true only when ssh_exec is also selected, so
                    // turning exec off also clears auto-approve.
                    Preferences.userRoot().node("belneno").putBoolean("mcpExecAutoApprove", execEnabled.isSelected() && autoApprove.isSelected());
                    // Starting is attempted even when the server already runs, passing the current
                    // exec choice. The success message counts the checked session boxes, for
                    // example "2 SSH session(s) shared".
                    if (enabled.isSelected()) { mcpAccess.start(execEnabled.isSelected()); endpoint.setText("Endpoint: " + mcpAccess.endpoint()); result.setForeground(new Color(24, 125, 73)); result.setText("Applied successfully · " + sessionChecks.stream().filter(AbstractButton::isSelected).count() + " SSH session(s) shared"); }
                    else { mcpAccess.close(); endpoint.setText("Server is stopped"); result.setForeground(new Color(24, 125, 73)); result.setText("Applied successfully · MCP server stopped"); }
                } catch (Exception error) { enabled.setSelected(mcpAccess.isRunning()); endpoint.setText(mcpAccess.isRunning() ? "Endpoint: " + mcpAccess.endpoint() : "Could not start MCP: " + safeMessage(error)); result.setForeground(new Color(176, 35, 35)); result.setText("Apply failed · " + safeMessage(error)); Preferences.userRoot().node("belneno").putBoolean("mcpEnabled", mcpAccess.isRunning()); }
            };
            // Reports the outcome by checking for the "Applied successfully" prefix written by
            // applyMcpSettings, so that text and this check must change together.
            apply.addActionListener(event -> { applyMcpSettings.run(); boolean ok = result.getText().startsWith("Applied successfully"); JOptionPane.showMessageDialog(dialog, result.getText(), ok ? "MCP settings applied" : "MCP apply failed", ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE); });
            // Applies settings first and stops if the server is not running afterward. The token
            // is shown in the text area, while only the setup command goes to the clipboard; the
            // client is pointed at the BELNENO_MCP_TOKEN environment variable.
            copyCodex.addActionListener(event -> { applyMcpSettings.run(); if (!mcpAccess.isRunning()) return; String token = mcpAccess.currentToken(); String config = "[mcp_servers.belneno]\nurl = \"" + mcpAccess.endpoint() + "\"\nbearer_token_env_var = \"BELNENO_MCP_TOKEN\""; String command = "codex mcp add --url " + mcpAccess.endpoint() + " --bearer-token-env-var BELNENO_MCP_TOKEN belneno"; connectionInfo.setText("Set BELNENO_MCP_TOKEN in the environment used to launch Codex to this token:\n" + token + "\n\nRun this command to configure Codex:\n" + command + "\n\nconfig.toml alternative:\n" + config); Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(command), null); });
            // Settings are applied first, as for the other setup button. Only the JSON config is
            // copied, and it refers to the token through the BELNENO_MCP_TOKEN variable.
            copyClaude.addActionListener(event -> { applyMcpSettings.run(); if (!mcpAccess.isRunning()) return; String config = "{\n  \"mcpServers\": {\n    \"belneno\": {\n      \"type\": \"http\",\n      \"url\": \"" + mcpAccess.endpoint() + "\",\n      \"headers\": {\n        \"Authorization\": \"Bearer ${BELNENO_MCP_TOKEN}\"\n      }\n    }\n  }\n}"; connectionInfo.setText("Claude Code .mcp.json setup (uses environment variable expansion). Set BELNENO_MCP_TOKEN for the shell that launches Claude Code to this BelneNo token:\n\n" + mcpAccess.currentToken() + "\n\n" + config); Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(config), null); });
            // Works only on a running server. The new token is shown and copied to the clipboard,
            // and any failure is reported without closing the dialog.
            rotate.addActionListener(event -> { if (!mcpAccess.isRunning()) { JOptionPane.showMessageDialog(dialog, "Start the MCP server before rotating its token.", "MCP", JOptionPane.INFORMATION_MESSAGE); return; } try { String token = mcpAccess.rotateToken(); connectionInfo.setText("New MCP token (previous token is revoked):\n" + token); Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(token), null); } catch (Exception error) { JOptionPane.showMessageDialog(dialog, safeMessage(error), "MCP token", JOptionPane.ERROR_MESSAGE); } });
            dialog.setVisible(true);
        }

        /**
         * Decides whether an agent's SSH command may run. The auto-approve preference is read on
         * every call, so changing it in the dialog takes effect for the next request.
         */
        boolean approveMcpCommand(SshSessionRegistry.Entry session, String command) {
            if (Preferences.userRoot().node("belneno").getBoolean("mcpExecAutoApprove", false)) return true;
            AtomicBoolean approved = new AtomicBoolean(false);
            // The dialog shows the session's name and user@host:port followed by the exact
            // command, and only a Yes answer approves.
            Runnable ask = () -> approved.set(JOptionPane.showConfirmDialog(this,
                    "An AI agent requests this SSH command.\n\nSession: " + session.name() + " (" + session.user() + "@" + session.host() + ":" + session.port() + ")\n\n" + command,
                    "Approve MCP SSH command", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION);
            // On the event thread the prompt runs directly, because invokeAndWait cannot be called
            // there. From any other thread invokeAndWait blocks the caller until the user answers.
            try { if (SwingUtilities.isEventDispatchThread()) ask.run(); else SwingUtilities.invokeAndWait(ask); }
            catch (Exception ignored) {}
            // If waiting fails, for example when the calling thread is interrupted, approved keeps
            // its initial false and the command is refused.
            return approved.get();
        }
        /**
         * Falls back to the exception's simple class name when there is no message, so UI text
         * never reads "null".
         */
        static String safeMessage(Exception error) { return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage(); }
        /**
         * Buttons with the ACCENT background get white text and a darker accent border; all others
         * get dark text and a light border. The basic UI delegate and opaque filling let the
         * background colour show.
         */
        JButton button(String text,Color bg,ActionListener al) { JButton b = new JButton(text); b.setUI(new BasicButtonUI()); b.setFont(UI); b.setForeground(bg.equals(ACCENT)? Color.WHITE: TEXT); b.setBackground(bg); b.setOpaque(true); b.setContentAreaFilled(true); b.setFocusPainted(false); b.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(bg.equals(ACCENT)? ACCENT.darker() : new Color(213,204,226),1,true),new EmptyBorder(7,13,7,13))); b.addActionListener(al); return b; }
        JLabel label(String s,int size,Color c) { JLabel label = new JLabel(s); label.setFont(new Font("SansSerif",Font.PLAIN,size)); label.setForeground(c); return label; }
    }

    /**
     * One terminal tab. It holds the widget, and either an external process or a native SSH
     * connection feeds it.
     */
    static final class TerminalPanel extends JPanel {
        /**
         * process and nativeConnection are set by start() and startNative() and cleared by stop().
         * metricsRequestActive keeps one metrics fetch running at a time. mcpSessionId is volatile
         * because another thread may write it while the event thread reads it.
         */
        final SessionProfile profile; final List<String> customCommand; final TerminalSupport.Widget output = new TerminalSupport.Widget(); Process process; NativeSshConnection nativeConnection; final AtomicBoolean metricsRequestActive = new AtomicBoolean(); volatile String mcpSessionId;
        TerminalPanel(SessionProfile profile) { this(profile,null); }
        TerminalPanel(SessionProfile profile, List<String> custom) { this.profile=profile; customCommand = custom; setLayout(new BorderLayout()); setBackground(new Color(12,17,27)); output.setFocusable(true); add(output,BorderLayout.CENTER);
            JLabel help = new JLabel(" SSH terminal  ·  Type directly  ·  Ctrl+Shift+C copy  ·  Ctrl+V paste"); help.setFont(new Font("SansSerif",Font.PLAIN,11)); help.setForeground(new Color(161,169,185)); help.setOpaque(true); help.setBackground(new Color(17,22,33)); help.setBorder(new EmptyBorder(5,10,5,10)); add(help,BorderLayout.SOUTH);
        }
        /**
         * Joins the scrollback lines and the visible screen lines into one string; find, copy and
         * save-log all work on this text.
         */
        String terminalText() { TerminalTextBuffer buffer = output.getTerminalTextBuffer(); return buffer.getHistoryBuffer().getLines() + buffer.getScreenLines(); }
        /**
         * Only asks the terminal view to repaint; no font is passed to it here.
         */
        void applyFont() { output.getTerminalPanel().repaint(); }
        /**
         * Creates a new native connection each time, replacing any earlier one, so callers such as
         * reconnectCurrent stop the old connection first.
         */
        void startNative(Consumer<String> status) {
            nativeConnection = new NativeSshConnection();
            // Both callbacks move to the event thread before touching the widget or status. On
            // success the tab registers with the MCP registry only if it is still inside a frame's
            // tab pane, so a tab closed during connecting is not shared.
            nativeConnection.connectTerminal(profile, connector -> SwingUtilities.invokeLater(() -> { output.setTtyConnector(connector); output.start(); status.accept("SSH connected · " + profile.displayHost()); output.requestFocusInWindow(); if (SwingUtilities.getWindowAncestor(this) instanceof BelneNoFrame frame && frame.tabs.indexOfComponent(this) >= 0) frame.mcpSessions.register(this); }), error -> SwingUtilities.invokeLater(() -> status.accept("SSH connection failed · " + (error.getMessage()==null ? error.getClass().getSimpleName() : error.getMessage()))), this);
        }
        /**
         * Starts a process as the tab's terminal. A custom command wins; otherwise port 0 or host
         * "local" picks a local shell, and anything else builds an ssh command line.
         */
        void start() {
            try {
                List<String> command=new ArrayList<>();
                if (customCommand!=null) command.addAll(customCommand);
                else if (profile.port()==0 || profile.host().equals("local")) {
                    // Windows runs cmd.exe with /Q; other systems run /bin/sh with -i.
                    if (System.getProperty("os.name").toLowerCase().contains("win")) command.addAll(List.of("cmd.exe", "/Q")); else command.addAll(List.of("/bin/sh", "-i"));
                } else { command.add("ssh"); if (!profile.privateKey().isBlank()) command.addAll(List.of("-i",profile.privateKey())); if (!profile.jumpHost().isBlank()) command.addAll(List.of("-J",profile.jumpHost())); command.add("-p"); command.add(String.valueOf(profile.port())); command.add(profile.user()+"@"+profile.host()); }
                // stderr is merged into stdout so error output appears in the terminal. A launch
                // failure is caught below and shown in a dialog.
                process=new ProcessBuilder(command).redirectErrorStream(true).start(); output.setTtyConnector(new TerminalSupport.ProcessConnector(process)); output.start(); output.requestFocusInWindow();
            } catch(IOException e){ showTerminalError("Unable to start terminal: " + e.getMessage()); }
        }
        void showTerminalError(String message) { Toolkit.getDefaultToolkit().beep(); JOptionPane.showMessageDialog(this, message, "Terminal error", JOptionPane.ERROR_MESSAGE); }
        /**
         * Stops the widget, then closes the native connection, then destroys the process. Clearing
         * the fields makes a second stop() skip the connection and process steps.
         */
        void stop() { try { output.stop(); } catch (Exception ignored) {} if (nativeConnection!=null) { nativeConnection.close(); nativeConnection=null; } if (process!=null){process.destroy(); process=null;} }
        /**
         * Fetches usage figures in the background for this tab.
         */
        void requestServerMetrics(Consumer<ServerMetrics> result, Consumer<Exception> error) {
            // Returns without calling either callback when the connection is missing or not ready,
            // or when a fetch is already running, so the strip simply keeps its last values.
            NativeSshConnection connection=nativeConnection; if (connection==null||!connection.isReady()||!metricsRequestActive.compareAndSet(false,true)) return;
            // Both callbacks are posted to the event thread. The busy flag is cleared in finally,
            // so a failed fetch does not block the next timer tick; the daemon thread does not
            // keep the JVM alive.
            Thread thread=new Thread(()->{ try { ServerMetrics metrics=connection.readServerMetrics(); SwingUtilities.invokeLater(()->result.accept(metrics)); } catch (Exception failure) { SwingUtilities.invokeLater(()->error.accept(failure)); } finally { metricsRequestActive.set(false); } },"belneno-server-metrics");
            thread.setDaemon(true); thread.start();
        }
        /**
         * Writes raw text to the current connector; with no connector, or on a write error, the
         * text is silently dropped.
         */
        void send(String command) { try{ if (output.getTtyConnector()!=null) output.getTtyConnector().write(command); }catch(IOException ignored){} }
    }

    /**
     * Modal editor for one profile. After it closes, value holds the result (null if cancelled)
     * and passwordValue holds any typed password.
     */
    static final class ProfileDialog extends JDialog {
        /**
         * The port spinner allows 0..65535 and starts at 22; 0 means a local profile.
         */
        SessionProfile value; char[] passwordValue; final JTextField name=new JTextField(), host=new JTextField(), user=new JTextField(), key=new JTextField(), jump=new JTextField(); final JComboBox<String> group = new JComboBox<>(); final JPasswordField password=new JPasswordField(); final JSpinner port=new JSpinner(new SpinnerNumberModel(22,0,65535,1));
        ProfileDialog(JFrame owner, SessionProfile profile) {
            super(owner,profile==null?"New session":"Edit session",true); setSize(540,620); setLocationRelativeTo(owner); getContentPane().setBackground(PANEL); setLayout(new BorderLayout()); JPanel form=new JPanel(new GridLayout(0,1,7,7)); form.setBackground(PANEL); form.setBorder(new EmptyBorder(20,24,12,24));
            for (JComponent component : new JComponent[]{name, group, host, user, password, port, key, jump}) { component.setFont(UI); component.setBackground(PANEL_2); component.setForeground(TEXT); }
            group.setEditable(true); group.setToolTipText("Choose a group or type a new group name");
            if (owner instanceof BelneNoFrame parent) {
                // The group choices come from the owner's existing profiles, without blank names
                // or the default "All sessions", sorted and folded by case.
                TreeSet<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER); parent.profiles.stream().map(SessionProfile::group).filter(g -> !g.isBlank() && !g.equalsIgnoreCase("All sessions")).forEach(groups::add); groups.forEach(group::addItem);
            }
            // A new profile, or one with a blank group, starts on "All sessions".
            group.setSelectedItem(profile == null || profile.group().isBlank() ? "All sessions" : profile.group());
            password.setToolTipText("Leave blank to enter the password when connecting");
            form.add(field("Session name",name)); form.add(field("Group · choose existing or type new",group)); form.add(field("Host (local or hostname)",host)); form.add(field("Username",user)); form.add(field("SSH password (optional)",password)); form.add(field("Port (0 = local)",port));
            JPanel keyPanel=new JPanel(new BorderLayout(5,0)); keyPanel.setOpaque(false); keyPanel.add(key,BorderLayout.CENTER); JButton browse=new JButton("Browse"); browse.addActionListener(e->{JFileChooser chooser=new JFileChooser(); if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)key.setText(chooser.getSelectedFile().getAbsolutePath());}); keyPanel.add(browse,BorderLayout.EAST); form.add(field("Private key path (optional)",keyPanel)); form.add(field("Jump host / bastion (user@host[:port])",jump)); add(form,BorderLayout.CENTER);
            JPanel actions=new JPanel(new FlowLayout(FlowLayout.RIGHT)); actions.setBackground(PANEL); JButton cancel=new JButton("Cancel"), save=new JButton("Save"); cancel.addActionListener(e->dispose());
            save.addActionListener(e->{if(name.getText().isBlank()||host.getText().isBlank())return; String target=host.getText().trim(), targetUser=user.getText().trim(); int at=target.lastIndexOf('@'); if(at>0){ if(targetUser.isBlank()) targetUser=target.substring(0,at); target=target.substring(at+1); } if(targetUser.isBlank()) targetUser=System.getProperty("user.name"); value=new SessionProfile(name.getText().trim(),target,targetUser,(Integer)port.getValue(),selectedGroup(),key.getText().trim(),jump.getText().trim()); passwordValue=password.getPassword(); password.setText(""); dispose();});
            // Editing fills every field except the password, which is never shown again, so
            // leaving it blank keeps any stored credential as it was.
            actions.add(cancel); actions.add(save); add(actions,BorderLayout.SOUTH); if(profile!=null){name.setText(profile.name());host.setText(profile.host());user.setText(profile.user());port.setValue(profile.port());key.setText(profile.privateKey());jump.setText(profile.jumpHost());}
        }
        /**
         * Reads the editor's text, not the selected item, so a group name typed without pressing
         * Enter is still picked up. A blank entry becomes "All sessions".
         */
        String selectedGroup() { String value = Objects.toString(group.isEditable() ? group.getEditor().getItem() : group.getSelectedItem(), "").trim(); return value.isBlank() ? "All sessions" : value; }
        JPanel field(String title,JComponent component) { JPanel panel=new JPanel(new BorderLayout(5,3)); panel.setOpaque(false); JLabel label=new JLabel(title); label.setForeground(MUTED); label.setFont(new Font("SansSerif",Font.PLAIN,11)); panel.add(label,BorderLayout.NORTH); panel.add(component,BorderLayout.CENTER); return panel; }
    }
}
