package com.belneno.pc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InvertedShell;
import org.apache.sshd.server.shell.ProcessShell;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The SSH server the tests connect to: MINA SSHD on 127.0.0.1 at a free port, user "tester" with
 * password "secret" or the key in keyFile, shell /bin/sh -i (its prompt on stdout, as through a
 * PTY), exec through /bin/sh -c, SFTP rooted in sftpRoot, forwarding allowed.
 */
final class TestSshServer implements AutoCloseable {
    static final String USER = "tester", PASSWORD = "secret";
    final SshServer sshd = SshServer.setUpDefaultServer();
    final Path dir = Files.createTempDirectory("belneno-sshd"), sftpRoot = Files.createDirectories(dir.resolve("root")), keyFile = dir.resolve("id_rsa");
    final int port;
    /** The environments of the shells opened, whose COLUMNS follow the client's PTY size. */
    final List<Environment> shells = new CopyOnWriteArrayList<>();
    private final PublicKey hostKey;

    TestSshServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair userKey = generator.generateKeyPair();
        try (OutputStream out = Files.newOutputStream(keyFile)) { OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(userKey, "test", null, out); }
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(dir.resolve("host.key"));
        hostKeys.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        hostKey = hostKeys.loadKeys(null).iterator().next().getPublic();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(hostKeys);
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && KeyUtils.compareKeys(key, userKey.getPublic()));
        sshd.setShellFactory(new ProcessShellFactory("exec /bin/sh -i 2>&1", "/bin/sh", "-i") {
            @Override protected InvertedShell createInvertedShell(ChannelSession channel) {
                return new ProcessShell(resolveEffectiveCommand(channel, getCommand(), getElements())) {
                    @Override public void start(ChannelSession session, Environment env) throws IOException { shells.add(env); super.start(session, env); }
                };
            }
        });
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        port = sshd.getPort();
    }

    Main.SessionProfile profile(String name) {
        return new Main.SessionProfile(name, "127.0.0.1", USER, port, "Test");
    }

    /** Seeds known-hosts with this server's key, so no Trust prompt shows. */
    void trustHostKey() {
        trustHostKey("127.0.0.1");
    }

    void trustHostKey(String host) {
        NativeHostKeyStore store = new NativeHostKeyStore();
        store.trust(host, port, store.fingerprint(hostKey));
    }

    /** Seeds the keychain with the password, as a profile saved with it would. */
    void savePassword() {
        if (!OsKeychain.save(USER + "@127.0.0.1:" + port, USER, PASSWORD)) throw new IllegalStateException("No keychain: run the tests inside a D-Bus session with gnome-keyring");
    }

    @Override
    public void close() throws Exception {
        sshd.stop(true);
    }
}
