/*
 * Tracks terminal panels under random session ids and keeps a subset of them marked as shared. The
 * shared choice is remembered per connection profile in user preferences, so a later panel with
 * the same profile starts out shared. register assigns the id and restores the stored choice, and
 * setShared changes the choice and persists it. getShared and listShared hand out only sessions
 * whose native connection is ready, and they drop stale ids from the shared set as they go.
 */
package com.belneno.pc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

final class SshSessionRegistry
{
    /**
     * Snapshot of a shared session's profile fields plus its live connection, built fresh on each
     * getShared call.
     */
    record Entry(String id, String name, String host, String user, int port, NativeSshConnection connection)
    {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Shared flags are stored under a hash of the profile (see profileKey), not under the random
     * session id, so they carry over to later sessions.
     */
    private static final Preferences SHARE_PREFERENCES = Preferences.userRoot()
            .node("belneno/mcpSharedProfiles");

    private final Map<String, Main.TerminalPanel> sessions = new ConcurrentHashMap<>();
    /**
     * Ids currently shared; the getters remove any id whose panel is gone or whose connection is
     * not ready.
     */
    private final Set<String> shared = ConcurrentHashMap.newKeySet();

    String register(Main.TerminalPanel panel)
    {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding, since
        // 24 × 8 = 192 bits and 192 / 6 = 32.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        panel.mcpSessionId = id;
        sessions.put(id, panel);
        // A panel without a profile is never restored as shared.
        if (panel.profile != null && SHARE_PREFERENCES.getBoolean(profileKey(panel.profile), false))
            shared.add(id);
        return id;
    }

    void unregister(Main.TerminalPanel panel)
    {
        String id = panel.mcpSessionId;
        if (id != null)
        {
            // The two-argument remove deletes the entry only if it still maps to this panel.
            sessions.remove(id, panel);
            shared.remove(id);
            // Clearing the id makes a second unregister call do nothing.
            panel.mcpSessionId = null;
        }
    }

    void setShared(String id, boolean enabled)
    {
        Main.TerminalPanel panel = sessions.get(id);
        // Sharing requires a ready native connection; without one, the id is removed from the
        // shared set whatever enabled says, and nothing is persisted.
        if (panel == null || panel.nativeConnection == null || !panel.nativeConnection.isReady())
        {
            shared.remove(id);
            return;
        }
        if (enabled)
            shared.add(id);
        else
            shared.remove(id);
        // Persisted per profile, so the choice applies to every later panel registered with an
        // equal profile.
        SHARE_PREFERENCES.putBoolean(profileKey(panel.profile), enabled);
    }

    boolean isShared(String id)
    {
        return shared.contains(id);
    }

    Entry getShared(String id)
    {
        if (!shared.contains(id))
            return null;
        Main.TerminalPanel panel = sessions.get(id);
        if (panel == null || panel.nativeConnection == null || !panel.nativeConnection.isReady())
        {
            shared.remove(id);
            return null;
        }
        Main.SessionProfile p = panel.profile;
        return new Entry(id, p.name(), p.host(), p.user(), p.port(), panel.nativeConnection);
    }

    List<Entry> listShared()
    {
        // Each id goes through getShared, so listing also prunes ids whose connection is no longer
        // ready; results are sorted by profile name, ignoring case.
        return shared.stream()
                .map(this::getShared)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    static String profileKey(Main.SessionProfile profile)
    {
        // NUL separators keep fields apart, so name "a" with host "bc" differs from name "ab" with
        // host "c"; a null jump host counts as empty.
        String value = String.join("\0", profile.name(), profile.host(), profile.user(),
                Integer.toString(profile.port()), profile.jumpHost() == null ? "" : profile.jumpHost());
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // Always 64 lowercase hex characters (32 digest bytes), which fits the 80-character
            // key limit of Preferences.
            return HexFormat.of().formatHex(digest);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Wraps the checked exception; Java platforms are required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }
}
