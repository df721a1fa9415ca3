/*
 * Encrypts a list of session profiles into one file under a password, and decrypts such a file
 * back into a new list. Export writes the header, salt, nonce and ciphertext in that order. Import
 * slices the salt and nonce back out at the same offsets, so both methods depend on MAGIC, SALT
 * and NONCE staying in step.
 */
package com.belneno.pc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Encrypted export and import of the session profiles. The file is a magic header, a 16-byte salt,
 * a 12-byte nonce and the AES-GCM ciphertext made by CredentialVault's cipher; the plain text holds
 * one line per profile with its seven fields joined by tabs, as in sessions.properties.
 */
final class SessionBackup {
    private static final byte[] MAGIC = "BNSBAK01".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT = 16, NONCE = 12;

    private SessionBackup() {}

    static void exportProfiles(List<Main.SessionProfile> profiles, Path file, char[] password) throws Exception {
        StringBuilder plain = new StringBuilder();
        for (Main.SessionProfile p : profiles) plain.append(String.join("\t", p.name(), p.host(), p.user(), String.valueOf(p.port()), p.group(), p.privateKey(), p.jumpHost())).append('\n');
        // Each export draws its own salt and nonce, so two backups of the same profiles differ
        // byte for byte.
        byte[] salt = new byte[SALT], nonce = new byte[NONCE]; SecureRandom random = new SecureRandom(); random.nextBytes(salt); random.nextBytes(nonce);
        byte[] ct = CredentialVault.cipher(Cipher.ENCRYPT_MODE, password, salt, nonce).doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[MAGIC.length + SALT + NONCE + ct.length];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length); System.arraycopy(salt, 0, out, MAGIC.length, SALT); System.arraycopy(nonce, 0, out, MAGIC.length + SALT, NONCE); System.arraycopy(ct, 0, out, MAGIC.length + SALT + NONCE, ct.length);
        Files.write(file, out);
    }

    static List<Main.SessionProfile> importProfiles(Path file, char[] password) throws Exception {
        // With the 8-byte header this puts head at 36: the salt occupies bytes 8 to 23 and the
        // nonce bytes 24 to 35.
        byte[] b = Files.readAllBytes(file); int head = MAGIC.length + SALT + NONCE;
        // A file shorter than head plus 16 bytes, or one without the magic prefix, is refused
        // before any decryption is tried.
        if (b.length < head + 16 || !Arrays.equals(Arrays.copyOf(b, MAGIC.length), MAGIC)) throw new IOException("Not a BelneNo session backup");
        byte[] plain;
        // A failed tag check covers both a wrong password and a changed file, so both give the
        // same message.
        try { plain = CredentialVault.cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOfRange(b, MAGIC.length, MAGIC.length + SALT), Arrays.copyOfRange(b, MAGIC.length + SALT, head)).doFinal(b, head, b.length - head); }
        catch (javax.crypto.AEADBadTagException error) { throw new IOException("Wrong backup password or damaged backup file"); }
        List<Main.SessionProfile> out = new ArrayList<>();
        for (String line : new String(plain, StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so a line that ends in two tabs still
            // splits into 7 parts.
            String[] p = line.split("\\t", -1);
            if (p.length != 7) throw new IOException("Damaged backup entry");
            out.add(new Main.SessionProfile(p[0], p[1], p[2], Integer.parseInt(p[3]), p[4], p[5], p[6]));
        }
        return out;
    }
}
