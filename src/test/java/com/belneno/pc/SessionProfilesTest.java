/*
 * Tests the saved session profiles through the main window: reading sessions.properties at
 * start-up, the new and edit dialog, the group and text filters, drag reordering, delete and the
 * encrypted backup. Each test starts from an empty home. names reads the window's list model,
 * which holds only what the current filters let through, while ProfileStore().load() checks what
 * reached the disk.
 */
package com.belneno.pc;

import static com.belneno.pc.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Saved session profiles: start-up, the profile dialog, filters, reordering and backups. */
class SessionProfilesTest {
    Main.BelneNoFrame frame;

    @BeforeEach void reset() throws Exception { resetHome(); }
    /**
     * frame is null when a test fails before opening its window.
     */
    @AfterEach void closeFrame() throws Exception { if (frame != null) close(frame); }

    List<String> names() throws Exception {
        return edt(() -> Collections.list(frame.model.elements()).stream().map(Main.SessionProfile::name).toList());
    }

    /**
     * The group is set through the combo box editor, so a group that is not yet in the list can be
     * typed in.
     */
    void fill(String title, String name, String group, String host, String user, String password) throws Exception {
        Main.ProfileDialog dialog = (Main.ProfileDialog) dialog(title);
        run(() -> { dialog.name.setText(name); dialog.group.getEditor().setItem(group); dialog.host.setText(host); dialog.user.setText(user); dialog.password.setText(password); });
        click(dialog, "Save");
    }

    @Test void startListsTheSavedProfilesReadLeniently() throws Exception {
        Files.createDirectories(home());
        // Web has only five fields and Local uses port 0, and both still load; the two-field line
        // and the non-numeric port of Bad are the lines to be skipped.
        String saved = "Web\tweb\tdeploy\t22\tProd\n" + "Local\tlocal\tme\t0\tLocal\t\t\n" + "short\tline\n"
                + "Db\tdb\troot\t2222\tProd\t/k\tops@bastion\n" + "Bad\thost\tuser\tport\tProd\n" + "Never\tread\tuser\t22\tProd\n";
        Files.writeString(home().resolve("sessions.properties"), saved);
        // Starts the application as a user would, so the window is looked up among the showing
        // frames rather than returned.
        Main.main(new String[0]);
        waitFor("main window", () -> List.of(Frame.getFrames()).stream().anyMatch(f -> f instanceof Main.BelneNoFrame && f.isShowing()));
        frame = (Main.BelneNoFrame) List.of(Frame.getFrames()).stream().filter(f -> f instanceof Main.BelneNoFrame && f.isShowing()).findFirst().get();
        assertEquals("BelneNo 0.1.16", frame.getTitle());
        // The short line and the bad port are skipped; the local profile and the lines after them stay, and the file is left alone.
        assertEquals(List.of("Web", "Local", "Db", "Never"), names());
        assertEquals(new Main.SessionProfile("Db", "db", "root", 2222, "Prod", "/k", "ops@bastion"), frame.model.get(2));
        // Loading does not rewrite the file, so the skipped lines are still there.
        assertEquals(saved, read(home().resolve("sessions.properties")));
    }

    @Test void newEditDeleteFilterAndReorder() throws Exception {
        frame = frame();
        later(frame::newSession);
        // The user is left empty and the host is given as user@host, so the saved profile takes
        // deploy from the host and gets the default port 22.
        fill("New session", "Web", "Prod", "deploy@web.example", "", "s3cret");
        waitFor("saved", () -> frame.profiles.size() == 1);
        Main.SessionProfile web = frame.profiles.get(0);
        assertEquals(new Main.SessionProfile("Web", "web.example", "deploy", 22, "Prod", "", ""), web);
        // The password goes to the OS keychain under user@host:port, not into the profile.
        assertEquals("s3cret", OsKeychain.load("deploy@web.example:22", "deploy"));
        later(frame::newSession);
        fill("New session", "Db", "Staging", "db.example", "root", "");
        later(frame::newSession);
        // The group is "prod" in lower case, which the Prod filter below still matches, along with
        // Web.
        fill("New session", "Cache", "prod", "cache.example", "root", "");
        waitFor("three saved", () -> frame.profiles.size() == 3);

        run(() -> frame.groupFilter.setSelectedItem("Prod"));
        assertEquals(List.of("Web", "Cache"), names());
        // The text filter matches the host db.example despite the different case.
        run(() -> { frame.groupFilter.setSelectedItem("All groups"); frame.sessionFilter.setText("DB.EX"); });
        assertEquals(List.of("Db"), names());
        run(() -> frame.sessionFilter.setText(""));

        // Dragging Web (row 0) to the gap before row 3 puts it last; the order is saved.
        run(() -> frame.reorderSession(0, 3));
        assertEquals(List.of("Db", "Cache", "Web"), names());
        // A new store reading the file shows that the reordering was saved, not only shown.
        assertEquals(List.of("Db", "Cache", "Web"), new Main.ProfileStore().load().stream().map(Main.SessionProfile::name).toList());

        run(() -> frame.sessions.setSelectedIndex(0));
        later(frame::editSelected);
        Main.ProfileDialog edit = (Main.ProfileDialog) dialog("Edit session");
        assertEquals("db.example", edit.host.getText());
        // Row 0 is now Db, the profile whose port is changed here.
        run(() -> edit.port.setValue(2200));
        click(edit, "Save");
        waitFor("edited", () -> frame.profiles.get(0).port() == 2200);
        assertEquals(2200, new Main.ProfileStore().load().get(0).port());

        // Row 1 is Cache, so deleting it leaves Db and Web.
        run(() -> frame.sessions.setSelectedIndex(1));
        later(frame::deleteSelected);
        answer("BelneNo", "Yes");
        waitFor("deleted", () -> frame.profiles.size() == 2);
        assertEquals(List.of("Db", "Web"), new Main.ProfileStore().load().stream().map(Main.SessionProfile::name).toList());
    }

    @Test void encryptedBackupRoundTripAndWrongPassword() throws Exception {
        frame = frame();
        // Covers a default port, a profile with a key and a jump host, and a local profile with
        // port 0 and empty trailing fields.
        List<Main.SessionProfile> saved = List.of(new Main.SessionProfile("A", "a", "u", 22, "G"),
                new Main.SessionProfile("B", "b", "v", 2222, "All sessions", "/home/v/.ssh/id_ed25519", "ops@bastion:2200"),
                new Main.SessionProfile("C", "local", "w", 0, "Local"));
        run(() -> { frame.profiles.addAll(saved); frame.refreshSessions(); });
        java.io.File backup = Files.createTempDirectory("belneno").resolve("sessions.bak").toFile();
        later(frame::exportSessions);
        chooseFile(backup);
        answer("Set backup password", "OK", "backup-pw");
        waitFor("exported", () -> frame.status.getText().contains("Backup exported"));
        // ISO-8859-1 maps each byte to one character, so the check sees the raw file, where the
        // jump host text must not appear in clear.
        assertFalse(new String(Files.readAllBytes(backup.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1).contains("bastion"));

        // The list and the file are emptied, so the import is the only source of the three
        // profiles.
        run(() -> { frame.profiles.clear(); frame.store.save(frame.profiles); frame.refreshSessions(); });
        later(frame::importSessions);
        chooseFile(backup);
        answer("Backup password", "OK", "backup-pw");
        waitFor("imported", () -> frame.profiles.size() == 3);
        // Import restores the profiles in their exported order and saves them.
        assertEquals(saved, frame.profiles);
        assertEquals(saved, new Main.ProfileStore().load());

        later(frame::importSessions);
        chooseFile(backup);
        answer("Backup password", "OK", "wrong");
        assertTrue(message("Backup").startsWith("Import failed: "));
        // A failed import leaves the current profiles unchanged.
        assertEquals(saved, frame.profiles);
        // A file that is not a backup is refused the same way.
        assertThrows(java.io.IOException.class, () -> SessionBackup.importProfiles(home().resolve("sessions.properties"), "backup-pw".toCharArray()));
    }
}
