/*
 * Drives the file manager dialog end to end against one SSH server that every test in the class
 * shares, then checks the remote path helpers directly. fileManagerJob seeds the server's SFTP
 * root, adds a profile to the main frame and opens SFTP. From then on, each step performs one UI
 * action and waits for the listing to match before the next step runs. The fields window and table
 * are set inside fileManagerJob and read by select and waitListing, so those helpers only work
 * once the dialog has been found.
 */
package com.belneno.pc;

import static com.belneno.pc.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Session → Open SFTP against the test server, and the remote path rules it rests on. */
class SftpWindowTest {
    /**
     * Started once before the first test and stopped after the last; remotePathRules never touches
     * it.
     */
    static TestSshServer server;

    @BeforeAll static void startServer() throws Exception { server = new TestSshServer(); }
    @AfterAll static void stopServer() throws Exception { server.close(); }

    JDialog window;
    JTable table;

    /**
     * The loop does not stop at a match, so if several rows match, the last one ends up selected;
     * with no match, the selection stays as it was.
     */
    void select(String name) throws Exception {
        run(() -> { for (int row = 0; row < table.getRowCount(); row++) if (table.getValueAt(row, 0).equals(name)) table.setRowSelectionInterval(row, row); });
    }

    /**
     * Succeeds only when the path field shows exactly path and is enabled, and the table holds
     * exactly names.length rows with every name present; order does not matter.
     */
    void waitListing(String path, String... names) throws Exception {
        // The path field is told apart by its tooltip prefix, since the dialog holds another text
        // field, the filter.
        JTextField field = find(window, JTextField.class, f -> f.getToolTipText() != null && f.getToolTipText().startsWith("Remote path"));
        waitFor(path + " listed", () -> {
            // Comparing the row count with names.length makes the check exact, so one extra or
            // missing entry keeps the wait going.
            if (!field.getText().equals(path) || !field.isEnabled() || table.getRowCount() != names.length) return false;
            for (String name : names) if (java.util.stream.IntStream.range(0, table.getRowCount()).noneMatch(r -> table.getValueAt(r, 0).equals(name))) return false;
            return true;
        });
    }

    @Test void fileManagerJob() throws Exception {
        resetHome(); server.trustHostKey(); server.savePassword();
        Path root = server.sftpRoot;
        Files.createDirectories(root.resolve("docs/sub"));
        Files.writeString(root.resolve("docs/a.txt"), "a");
        Files.writeString(root.resolve("docs/sub/b.txt"), "b");
        // The dot name lets the Hidden files checkbox hide it, and win.txt's byte order mark and
        // CRLF endings are what the editor checks further down expect.
        Files.writeString(root.resolve(".hidden"), "h");
        Files.write(root.resolve("win.txt"), "\uFEFFone\r\ntwo\r\n".getBytes(StandardCharsets.UTF_8));
        Main.BelneNoFrame frame = frame();
        Main.SessionProfile profile = server.profile("files");
        // The profile must be in the list and selected before openSftp runs; the dialog title then
        // carries its name.
        run(() -> { frame.profiles.add(profile); frame.refreshSessions(); frame.sessions.setSelectedValue(profile, false); });
        run(frame::openSftp);
        window = dialog("File manager · files");
        table = find(window, JTable.class, t -> true);
        // / is the SFTP root, so only the three top-level entries show, while sub and b.txt stay
        // under docs.
        waitListing("/", "docs", ".hidden", "win.txt");

        JCheckBox hidden = find(window, JCheckBox.class, c -> c.getText().equals("Hidden files"));
        // Hidden files start out shown, so clicking hides .hidden and leaves 2 of the 3 rows.
        run(hidden::doClick);
        assertEquals(2, edt(table::getRowCount));
        // The filter is told apart by its 18 columns; WIN still matches win.txt, so filtering
        // ignores case and leaves 1 row.
        JTextField filter = find(window, JTextField.class, f -> f.getColumns() == 18);
        run(() -> filter.setText("WIN"));
        assertEquals(1, edt(table::getRowCount));
        // Clearing the filter and clicking again restores the full listing that later waits
        // expect.
        run(() -> { filter.setText(""); hidden.doClick(); });

        JTextField path = find(window, JTextField.class, f -> f.getToolTipText() != null && f.getToolTipText().startsWith("Remote path"));
        // postActionEvent fires the field's action as Enter would, so the typed path is navigated
        // to.
        run(() -> { path.setText("/docs"); path.postActionEvent(); });
        waitListing("/docs", "a.txt", "sub");
        click(window, "Up");
        waitListing("/", "docs", ".hidden", "win.txt");
        // Back returns to /docs, the folder shown before Up, rather than going to a parent.
        click(window, "Back");
        waitListing("/docs", "a.txt", "sub");
        click(window, "Server root /");
        waitListing("/", "docs", ".hidden", "win.txt");
        select("docs");
        // Enter opens the selected folder.
        run(() -> table.dispatchEvent(new java.awt.event.KeyEvent(table, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_ENTER, '\n')));
        waitListing("/docs", "a.txt", "sub");
        // Here the user's home directory resolves to the SFTP root, so the listing is / again.
        click(window, "Home directory");
        waitListing("/", "docs", ".hidden", "win.txt");
        click(window, "Reconnect");
        waitListing("/", "docs", ".hidden", "win.txt");

        Path local = Files.createTempDirectory("belneno-local");
        Files.writeString(local.resolve("up.txt"), "uploaded");
        // The chooser picks up.txt; the listing then gains it, and the server copy holds the same
        // text.
        click(window, "Upload files");
        chooseFile(local.resolve("up.txt").toFile());
        waitListing("/", "docs", ".hidden", "win.txt", "up.txt");
        assertEquals("uploaded", Files.readString(root.resolve("up.txt")));
        select("up.txt");
        click(window, "Download");
        chooseFile(local.resolve("down.txt").toFile());
        // Waiting for the table to be enabled as well as for the file to exist keeps the read and
        // later clicks from starting during the download.
        waitFor("download", () -> Files.exists(local.resolve("down.txt")) && table.isEnabled());
        assertEquals("uploaded", Files.readString(local.resolve("down.txt")));

        click(window, "New file");
        // The name is typed into the Input dialog, and OK creates the entry in the current folder.
        answer("Input", "OK", "new.txt");
        waitListing("/", "docs", ".hidden", "win.txt", "up.txt", "new.txt");
        click(window, "New folder");
        answer("Input", "OK", "made");
        waitListing("/", "docs", ".hidden", "win.txt", "up.txt", "new.txt", "made");
        select("new.txt");
        click(window, "Rename");
        answer("Input", "OK", "renamed.txt");
        waitListing("/", "docs", ".hidden", "win.txt", "up.txt", "renamed.txt", "made");
        select("docs");
        // docs still holds a subfolder with a file, so its absence after Yes shows that deletion
        // removes the whole tree.
        click(window, "Delete");
        answer("Delete remote items", "Yes");
        waitListing("/", ".hidden", "win.txt", "up.txt", "renamed.txt", "made");
        assertFalse(Files.exists(root.resolve("docs")));

        select("win.txt");
        click(window, "Edit");
        // The editor title carries the full remote path of the file.
        JDialog editor = dialog("Edit · /win.txt");
        JTextArea text = find(editor, JTextArea.class, JTextArea::isEditable);
        // On load, the byte order mark is dropped and CRLF becomes LF.
        assertEquals("one\ntwo\n", edt(text::getText));
        run(() -> text.append("three\n"));
        click(editor, "Save to server");
        // A leading asterisk in the title marks unsaved changes; the wait ends once it is gone and
        // the text is editable again.
        waitFor("saved", () -> !editor.getTitle().startsWith("*") && text.isEditable());
        // Saving relists the folder; Reload waits for that job to end.
        waitListing("/", ".hidden", "win.txt", "up.txt", "renamed.txt", "made");
        // Saving restores the mark and CRLF endings, the appended line included: three\n is
        // written as three\r\n.
        assertArrayEquals("\uFEFFone\r\ntwo\r\nthree\r\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(root.resolve("win.txt")));
        // Reload reads the server's copy again; undo then has nothing to take back.
        Files.write(root.resolve("win.txt"), "\uFEFFfour\r\n".getBytes(StandardCharsets.UTF_8));
        click(editor, "Reload");
        waitFor("reloaded", () -> text.getText().equals("four\n") && text.isEditable());
        run(() -> text.dispatchEvent(new java.awt.event.KeyEvent(text, java.awt.event.KeyEvent.KEY_PRESSED, 0, java.awt.event.InputEvent.CTRL_DOWN_MASK, java.awt.event.KeyEvent.VK_Z, 'z')));
        assertEquals("four\n", edt(text::getText));
        // The editor is disposed before the file manager and the frame are closed.
        run(editor::dispose);
        close(window);
        close(frame);
    }

    @Test void remotePathRules() {
        // parent of / stays /, a top-level path gives /, and a trailing slash is ignored:
        // /home/user/ gives /home.
        assertEquals("/", SftpFiles.parent("/"));
        assertEquals("/", SftpFiles.parent("/home"));
        assertEquals("/home", SftpFiles.parent("/home/user/"));
        // Under the root, child adds no second slash.
        assertEquals("/a.txt", SftpFiles.child("/", "a.txt"));
        assertEquals("/home/a.txt", SftpFiles.child("/home", "a.txt"));
        // Empty, dot, dot-dot, a name containing a slash and a bare slash are all rejected; the
        // bad name serves as the assertion message.
        for (String bad : new String[] {"", ".", "..", "a/b", "/"})
            assertThrows(IllegalArgumentException.class, () -> SftpFiles.validateName(bad), bad);
        // child runs the same name check, so .. throws there too.
        assertThrows(IllegalArgumentException.class, () -> SftpFiles.child("/home", ".."));
    }
}
