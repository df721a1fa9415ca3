/*
 * Keeps a tab-separated known-hosts file under ~/.belneno, with one line per trusted host, port
 * and SHA-256 key fingerprint. trust appends lines, and trusted looks for an exact match.
 */
package com.belneno.pc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Base64;

/** Verifies native SSH host keys against BelneNo's own known-hosts file. */
final class NativeHostKeyStore {
    private final Path file = Paths.get(System.getProperty("user.home"), ".belneno", "known-hosts");

    private String key(String host, int port) {
        return host + ':' + port;
    }

    String fingerprint(PublicKey key) {
        try {
            // Hashes the encoded key bytes and returns "SHA256:" plus unpadded Base64, or
            // "unknown" if hashing fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
            return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            return "unknown";
        }
    }

    boolean trusted(String host, int port, String fingerprint) {
        try {
            if (!Files.exists(file)) return false;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Lines have the form "host:port", "ssh", fingerprint. Since lines are only
                // appended, a host may have several, and any match counts. A missing or unreadable
                // file gives false.
                String[] parts = line.split("\\t", -1);
                if (parts.length >= 3 && parts[0].equals(key(host, port)) && parts[2].equals(fingerprint)) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    void trust(String host, int port, String fingerprint) {
        try {
            Files.createDirectories(file.getParent());
            // Appends without checking for duplicates; I/O errors are dropped silently.
            Files.writeString(file, key(host, port) + "\tssh\t" + fingerprint + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}
