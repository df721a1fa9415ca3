/*
 * Test helpers that act on Swing windows from the test thread. Code that touches components goes
 * through edt or run, which block until the event thread has done the work. An action that may
 * open a modal dialog goes through later, so the test thread stays free to find the dialog and
 * answer it; waitFor is the polling loop the lookups build on.
 */
package com.belneno.pc;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the windows the way a user does: finds dialogs, fills fields, clicks buttons. */
final class Gui {
    private Gui() {}

    /**
     * Runs the action on the event thread and waits for it; an exception the action throws is
     * carried back and rethrown on the calling thread. Must not be called from the event thread
     * itself, where invokeAndWait refuses to run.
     */
    static <T> T edt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> { try { result.set(action.call()); } catch (Exception e) { error.set(e); } });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    static void run(Runnable action) throws Exception {
        edt(() -> { action.run(); return null; });
    }

    /** Starts an action that may open a modal dialog, without waiting for it. */
    static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    /**
     * Checks the condition on the event thread every 50 ms for up to 30 seconds, then fails the
     * test.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (edt(condition::getAsBoolean)) return;
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** The showing dialog whose title contains the text. */
    static JDialog dialog(String title) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor("dialog " + title, () -> { for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isShowing() && d.getTitle() != null && d.getTitle().contains(title)) { found.set(d); return true; } return false; });
        return found.get();
    }

    /**
     * Searches depth first, testing each child before its own children, and returns null when
     * nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container inner) { T hit = find(inner, type, test); if (hit != null) return hit; }
        }
        return null;
    }

    /** Clicks without blocking on a modal dialog the click opens, then lets queued events run. */
    static void click(Container root, String text) throws Exception {
        AbstractButton button = edt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
        later(button::doClick);
        // This empty task queues behind the click, so by the time it returns the click has been
        // handled, or its modal dialog is up and pumping events.
        run(() -> {});
    }

    /** Answers the option pane titled title: fills its text fields in order, then clicks the button. */
    static void answer(String title, String button, String... fields) throws Exception {
        JDialog d = dialog(title);
        // The test always answers false, so every text field is visited and the i-th one in
        // component order gets the i-th value; fields beyond the given values are left as they
        // are.
        run(() -> { int[] i = {0}; find(d, JTextField.class, f -> { if (i[0] < fields.length) f.setText(fields[i[0]++]); return false; }); });
        click(d, button);
    }

    static String message(String title) throws Exception {
        JDialog d = dialog(title);
        String text = edt(() -> String.valueOf(find(d, JOptionPane.class, p -> true).getMessage()));
        click(d, "OK");
        return text;
    }

    static void chooseFile(File file) throws Exception {
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        waitFor("file chooser", () -> { for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isShowing()) { JFileChooser c = find(d, JFileChooser.class, x -> true); if (c != null) { chooser.set(c); return true; } } return false; });
        // Both setters are called, so the file is selected whether the chooser is in single or
        // multiple selection mode.
        run(() -> { chooser.get().setSelectedFile(file); chooser.get().setSelectedFiles(new File[] {file}); chooser.get().approveSelection(); });
    }

    static Main.BelneNoFrame frame() throws Exception {
        return edt(() -> { Main.BelneNoFrame frame = new Main.BelneNoFrame(); frame.setVisible(true); return frame; });
    }

    static void close(Window window) throws Exception {
        // Stops the frame's timer and MCP server, then closes tabs from the last index down, so
        // removing one does not shift the ones still to be closed.
        run(() -> { if (window instanceof Main.BelneNoFrame f) { f.metricsTimer.stop(); f.mcpAccess.close(); for (int i = f.tabs.getTabCount() - 1; i >= 0; i--) if (f.tabs.getComponentAt(i) instanceof Main.TerminalPanel p) f.closeTab(p); } window.dispose(); });
    }

    static String read(Path file) throws Exception {
        return Files.readString(file);
    }

    static Path home() {
        return Paths.get(System.getProperty("user.home"), ".belneno");
    }

    /** Empties ~/.belneno and the preferences, so each test starts as a first run. */
    static void resetHome() throws Exception {
        // Reverse order deletes each file before the folder that holds it, since a folder must be
        // empty before it can be deleted.
        if (Files.exists(home())) try (Stream<Path> files = Files.walk(home())) { files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        // Cleared, not removed: SshSessionRegistry holds its node for the whole run.
        Preferences.userRoot().node("belneno").clear();
        Preferences.userRoot().node("belneno/mcpSharedProfiles").clear();
        // The font size is static, so without this a change in one test would carry into the next.
        Main.terminalFontSize = 14;
    }

    /** Types into a terminal widget: characters as typed, each '\n' as the Enter key. */
    static void type(Component widget, String text) throws Exception {
        run(() -> { for (char c : text.toCharArray()) {
            // Enter is sent as a key press with VK_ENTER, and every other character as a key-typed
            // event.
            if (c == '\n') widget.dispatchEvent(new KeyEvent(widget, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            else widget.dispatchEvent(new KeyEvent(widget, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
        } });
    }
}
