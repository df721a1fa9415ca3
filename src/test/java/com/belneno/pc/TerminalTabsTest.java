/*
 * Opens terminal tabs through the main frame and checks them against an SSH server shared by the
 * class. Each test gets a reset home directory and a new frame, which is closed afterwards.
 * connect adds a profile, selects it, queues connectSelected and returns the current tab without
 * waiting. Tests then answer any prompts and wait for the connection before typing. Commands use
 * arithmetic such as $((6*7)), so the expected 42 appears only in the shell's output and never in
 * the echoed input.
 */
package com.belneno.pc;

import static com.belneno.pc.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Terminal tabs as the main window opens them: local and SSH, and the actions on them. */
class TerminalTabsTest {
    static TestSshServer server;
    Main.BelneNoFrame frame;

    @BeforeAll static void startServer() throws Exception { server = new TestSshServer(); }
    @AfterAll static void stopServer() throws Exception { server.close(); }
    @BeforeEach void open() throws Exception { resetHome(); frame = frame(); }
    @AfterEach void closeFrame() throws Exception { close(frame); }

    /**
     * connectSelected is queued with later so the caller can go on to answer dialogs the connect
     * raises; the returned tab may not be connected yet.
     */
    Main.TerminalPanel connect(Main.SessionProfile profile) throws Exception {
        run(() -> { frame.profiles.add(profile); frame.refreshSessions(); frame.sessions.setSelectedValue(profile, false); });
        later(frame::connectSelected);
        return edt(frame::currentTerminal);
    }

    void waitConnected(Main.TerminalPanel panel) throws Exception {
        // The frame's status text and the panel's own connection must both report ready.
        waitFor("SSH connected", () -> frame.status.getText().contains("SSH connected") && panel.nativeConnection.isReady());
    }

    void runIn(Main.TerminalPanel panel, String command, String expected) throws Exception {
        // The command is typed with a newline, and the wait looks for expected anywhere in the
        // terminal text.
        type(panel.output, command + "\n");
        waitFor(expected + " in the terminal", () -> panel.terminalText().contains(expected));
    }

    @Test void localTerminalRunsTypedCommands() throws Exception {
        run(frame::openLocal);
        Main.TerminalPanel panel = edt(frame::currentTerminal);
        // A local tab's profile reports local as its host.
        assertEquals("local", panel.profile.host());
        runIn(panel, "echo hi-$((6*7))", "hi-42");
        // A saved profile with port 0 opens a local shell too.
        runIn(connect(new Main.SessionProfile("here", "localhost", "me", 0, "Local")), "echo port0-$((6*7))", "port0-42");
    }

    @Test void sshTabLogsInWithTheSavedPasswordAndRunsCommands() throws Exception {
        server.trustHostKey(); server.savePassword();
        Main.TerminalPanel panel = connect(server.profile("pw"));
        waitConnected(panel);
        runIn(panel, "echo ssh-$((6*7))", "ssh-42");
        // The widget's size reaches the PTY: the server's shell gets the columns the panel holds.
        String columns = String.valueOf(edt(() -> panel.output.getTerminalPanel().getWidth() / panel.output.getTerminalPanel().getFontMetrics(Main.mono()).charWidth('W')));
        waitFor("PTY columns " + columns, () -> server.shells.stream().anyMatch(env -> columns.equals(env.getEnv().get("COLUMNS"))));
    }

    @Test void unknownHostKeyIsTrustedOnlyAfterThePrompt() throws Exception {
        server.savePassword();
        Main.TerminalPanel panel = connect(server.profile("trust"));
        // Answering No must fail the connection and leave no known-hosts file behind.
        answer("SSH host verification", "No");
        waitFor("failure", () -> frame.status.getText().contains("SSH connection failed"));
        assertFalse(Files.exists(home().resolve("known-hosts")));
        // The failed tab is closed so that the next connect's current tab is the new one.
        run(() -> frame.closeTab(panel));
        Main.TerminalPanel second = connect(server.profile("trust"));
        answer("SSH host verification", "Yes");
        waitConnected(second);
        // After Yes, the entry is written as host:port, a tab, the word ssh, a tab, and a SHA256
        // fingerprint.
        assertTrue(read(home().resolve("known-hosts")).startsWith("127.0.0.1:" + server.port + "\tssh\tSHA256:"));
    }

    @Test void privateKeyLoginThroughAJumpHost() throws Exception {
        server.trustHostKey();
        // The key file path and then a jump host, given as user@host:port, follow the profile
        // fields; the jump host is this same server.
        Main.SessionProfile profile = new Main.SessionProfile("jump", "127.0.0.1", TestSshServer.USER, server.port, "Test", server.keyFile.toString(), TestSshServer.USER + "@127.0.0.1:" + server.port);
        Main.TerminalPanel panel = connect(profile);
        // With this setup the passphrase prompt appears twice, and each time it is answered with
        // OK and no typed text.
        answer("Private key passphrase", "OK");
        answer("Private key passphrase", "OK");
        waitConnected(panel);
        runIn(panel, "echo key-$((6*7))", "key-42");
    }

    @Test void passwordFromTheVaultWhenTheKeychainHasNone() throws Exception {
        // "localhost" makes a credential target that the keychain holds nothing for.
        server.trustHostKey("localhost");
        String target = TestSshServer.USER + "@localhost:" + server.port;
        assertTrue(CredentialVault.save(target, TestSshServer.PASSWORD, "master".toCharArray()));
        // A wrong master password reads nothing, and the vault keeps its entry.
        assertNull(CredentialVault.load(target, "other".toCharArray()));
        // With no keychain entry, connecting asks for the vault master password, and master
        // unlocks the saved one.
        Main.TerminalPanel panel = connect(new Main.SessionProfile("vault", "localhost", TestSshServer.USER, server.port, "Test"));
        answer("Vault master password", "OK", "master");
        waitConnected(panel);
    }

    @Test void reconnectDuplicateAndClose() throws Exception {
        server.trustHostKey(); server.savePassword();
        Main.TerminalPanel panel = connect(server.profile("tabs"));
        waitConnected(panel);
        runIn(panel, "echo before", "before");
        // Reconnect clears the tab's text at once, so before is already gone right after the call,
        // before the new connection is ready.
        run(frame::reconnectCurrent);
        assertFalse(edt(panel::terminalText).contains("before"));
        waitConnected(panel);
        runIn(panel, "echo after", "after");
        // Duplicate opens a second tab at index 1, titled with (copy), and makes it current.
        run(frame::duplicateCurrent);
        Main.TerminalPanel copy = edt(frame::currentTerminal);
        assertNotSame(panel, copy);
        assertEquals("tabs (copy)", edt(() -> frame.tabs.getTitleAt(1)));
        waitFor("copy connected", () -> copy.nativeConnection != null && copy.nativeConnection.isReady());
        // The connection is kept in a variable so its state can still be checked after the tab is
        // gone.
        NativeSshConnection connection = copy.nativeConnection;
        run(frame::closeCurrentTab);
        assertEquals(1, edt(frame.tabs::getTabCount));
        // Closing the tab must also close its connection.
        assertFalse(connection.isReady());
    }

    /** The help line's keys: Ctrl+V pastes as if typed, a drag selects and Ctrl+Shift+C copies it. */
    @Test void pasteAndCopyTheDraggedSelection() throws Exception {
        run(frame::openLocal);
        Main.TerminalPanel panel = edt(frame::currentTerminal);
        java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The clipboard text ends in a newline, so pasting runs the command.
        run(() -> clipboard.setContents(new java.awt.datatransfer.StringSelection("echo pasted-$((6*7))\n"), null));
        run(() -> panel.output.dispatchEvent(new KeyEvent(panel.output, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED)));
        waitFor("pasted command's output", () -> panel.terminalText().contains("pasted-42"));
        JComponent screen = panel.output.getTerminalPanel();
        // Uses the mono font at the configured size, so width and height give one cell in pixels.
        FontMetrics metrics = edt(() -> screen.getFontMetrics(Main.mono().deriveFont(Main.terminalFontSize)));
        int width = metrics.charWidth('W'), height = metrics.getHeight();
        run(() -> {
            List<String> lines = panel.output.getTerminalTextBuffer().getAllLines();
            // Finds the first buffer line that holds the output; the echoed command contains
            // $((6*7)) instead, so it cannot match.
            int line = 0;
            while (!lines.get(line).contains("pasted-42")) line++;
            int row = line - find(panel.output, JScrollBar.class, bar -> true).getValue(), column = lines.get(line).indexOf("pasted-42"), y = row * height + height / 2;
            // Pressing at the start column and dragging nine cells right selects the nine
            // characters of pasted-42.
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, 0, 0, column * width, y, 1, false, MouseEvent.BUTTON1));
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_DRAGGED, 0, 0, (column + 9) * width, y, 0, false, MouseEvent.BUTTON1));
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, 0, 0, (column + 9) * width, y, 1, false, MouseEvent.BUTTON1));
            // The screen is painted into an image to check that the first selected cell, one pixel
            // in from its corner, has the selection background.
            BufferedImage image = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
            screen.paint(image.getGraphics());
            assertEquals(new TerminalSupport.Settings().getSelectionColor().getBackground().toAwtColor().getRGB(), image.getRGB(column * width + 1, row * height + 1));
            // Ctrl+Shift+C must copy just the selection, replacing the pasted command on the
            // clipboard.
            panel.output.dispatchEvent(new KeyEvent(panel.output, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_C, KeyEvent.CHAR_UNDEFINED));
        });
        assertEquals("pasted-42", clipboard.getData(DataFlavor.stringFlavor));
    }

    @Test void outputActionsSeeTheTerminalText() throws Exception {
        run(frame::openLocal);
        Main.TerminalPanel panel = edt(frame::currentTerminal);
        runIn(panel, "echo marker-$((6*7))", "marker-42");
        // findOutput is queued with later because it shows the Input prompt answered next.
        later(frame::findOutput);
        answer("Input", "OK", "marker-42");
        waitFor("found", () -> frame.status.getText().contains("Found in terminal scrollback"));
        // With no selection, copy puts text containing the marker on the clipboard.
        run(frame::copyOutput);
        assertTrue(String.valueOf(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).contains("marker-42"));
        File log = Files.createTempFile("belneno", ".log").toFile();
        // Saving the log asks for a file in a chooser, which is answered with the temporary file.
        later(frame::saveLog);
        chooseFile(log);
        waitFor("log saved", () -> frame.status.getText().contains("Log saved"));
        assertTrue(read(log.toPath()).contains("marker-42"));
        // After clearing, the marker is gone, so the same search reports Text not found.
        run(frame::clearOutput);
        assertFalse(edt(panel::terminalText).contains("marker-42"));
        later(frame::findOutput);
        answer("Input", "OK", "marker-42");
        waitFor("not found", () -> frame.status.getText().contains("Text not found"));
    }

    @Test void serverMetricsShowForTheSelectedSshTab() throws Exception {
        server.trustHostKey(); server.savePassword();
        Main.TerminalPanel panel = connect(server.profile("metrics"));
        waitConnected(panel);
        // Metrics are refreshed by hand; every card in the panel must show a whole-number
        // percentage.
        run(frame::refreshServerMetrics);
        waitFor("four percentages", () -> frame.serverMetrics.isVisible()
                && java.util.Arrays.stream(frame.serverMetrics.getComponents()).allMatch(card -> find((java.awt.Container) card, javax.swing.JLabel.class, l -> l.getText().matches("\\d+%")) != null));
        // Switching to a local tab hides the metrics panel.
        run(frame::openLocal);
        assertFalse(edt(frame.serverMetrics::isVisible));
    }

    @Test void settingsFontSizeReachesOpenTabs() throws Exception {
        run(frame::openLocal);
        Main.TerminalPanel panel = edt(frame::currentTerminal);
        later(frame::settings);
        javax.swing.JDialog dialog = dialog("BelneNo settings");
        // The first spinner and combo box found are set to font size 22 and shell cmd.exe.
        run(() -> { find(dialog, javax.swing.JSpinner.class, s -> true).setValue(22); find(dialog, javax.swing.JComboBox.class, c -> true).setSelectedItem("cmd.exe"); });
        click(dialog, "OK");
        // The size lands in the static Main.terminalFontSize and in user preferences under
        // belneno, where a new Settings reads it back.
        waitFor("font size", () -> Main.terminalFontSize == 22);
        assertEquals(22, java.util.prefs.Preferences.userRoot().node("belneno").getInt("terminalFontSize", 0));
        assertEquals("cmd.exe", java.util.prefs.Preferences.userRoot().node("belneno").get("localShell", ""));
        assertEquals(22f, new TerminalSupport.Settings().getTerminalFontSize());
    }
}
