/*
 * Checks three small stores directly, with no main window: host keys, the snippets file and the
 * session registry. resetHome runs before each test, so every store starts from an empty home
 * directory.
 */
package com.belneno.pc;

import static com.belneno.pc.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of the small stores the jobs rest on. */
class StoreRulesTest {
    @BeforeEach void reset() throws Exception { resetHome(); }

    @Test void hostKeysAreTrustedPerHostPortAndFingerprint() {
        NativeHostKeyStore keys = new NativeHostKeyStore();
        // An empty store trusts nothing.
        assertFalse(keys.trusted("web", 22, "SHA256:a"));
        keys.trust("web", 22, "SHA256:a");
        assertTrue(keys.trusted("web", 22, "SHA256:a"));
        // Trust needs host, port and fingerprint together; matching two of the three is not
        // enough.
        assertFalse(keys.trusted("web", 2222, "SHA256:a"));
        assertFalse(keys.trusted("web", 22, "SHA256:b"));
        // A second fingerprint for the same host and port is kept beside the first, not in its
        // place.
        keys.trust("web", 22, "SHA256:b");
        assertTrue(keys.trusted("web", 22, "SHA256:a") && keys.trusted("web", 22, "SHA256:b"));
    }

    @Test void snippetsReadLeniently() throws Exception {
        // With no file, load returns an empty list instead of failing.
        assertEquals(List.of(), new SnippetStore().load());
        Files.createDirectories(home());
        // Each line splits at its first tab only, so later tabs stay in the command; a line
        // without a tab is skipped, and order is kept.
        Files.writeString(home().resolve("snippets.properties"), "Logs\ttail -f a\tb\nno tab here\nDisk\tdf -h\n");
        assertEquals(List.of(new SnippetStore.Snippet("Logs", "tail -f a\tb"), new SnippetStore.Snippet("Disk", "df -h")), new SnippetStore().load());
    }

    @Test void onlyAConnectedTabCanBeShared() throws Exception {
        SshSessionRegistry registry = new SshSessionRegistry();
        // The panel is built on the event thread and never connected.
        Main.TerminalPanel panel = edt(() -> new Main.TerminalPanel(new Main.SessionProfile("s", "h", "u", 22, "G")));
        String id = registry.register(panel);
        // An unconnected tab cannot be shared: the flag does not stick and nothing is listed.
        registry.setShared(id, true);
        assertFalse(registry.isShared(id));
        assertNull(registry.getShared(id));
        assertTrue(registry.listShared().isEmpty());
        // Unregistering clears the panel's session id.
        registry.unregister(panel);
        assertNull(panel.mcpSessionId);
    }
}
