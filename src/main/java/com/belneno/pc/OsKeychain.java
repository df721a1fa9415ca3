package com.belneno.pc;

import com.github.javakeyring.Keyring;

/**
 * The operating system's keychain: the Windows Credential Manager, the macOS Keychain or, on
 * Linux, the Secret Service. Any keychain failure reads as "not saved" or "nothing stored", so
 * callers fall back to the credential vault.
 */
final class OsKeychain {
    private OsKeychain() {}

    static boolean save(String target, String user, String secret) {
        try (Keyring keyring = Keyring.create()) { keyring.setPassword(target, user, secret); return true; }
        catch (Exception error) { return false; }
    }

    static String load(String target, String user) {
        try (Keyring keyring = Keyring.create()) { return keyring.getPassword(target, user); }
        catch (Exception error) { return null; }
    }
}
