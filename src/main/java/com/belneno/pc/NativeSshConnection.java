/*
 * Opens SSH connections with sshj, optionally hopping through a jump host, and exposes each one as
 * an interactive shell, an SFTP client, one-off commands with bounded output, a Linux metrics
 * probe and local or remote port forwards. connectTerminal and connect do their work on a new
 * thread, while connectSftp runs on the caller's thread. All three fill the shared fields client,
 * bastionClient, session and shell, and any failed step calls close and then reports or rethrows
 * the exception. Unknown host keys and missing passwords are resolved through modal Swing dialogs.
 * The connected flag is set only after authentication succeeds and the shell or SFTP client has
 * started; close clears it before tearing everything down.
 */
package com.belneno.pc;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.Channel;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Parameters;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.Signal;
import net.schmizz.sshj.connection.channel.forwarded.ConnectListener;
import net.schmizz.sshj.connection.channel.forwarded.RemotePortForwarder;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;

final class NativeSshConnection implements Closeable {
  /**
   * Samples the aggregate cpu line of /proc/stat twice, 0.35 s apart, and takes busy time as a
   * share of the jiffies that elapsed: if the total rises by 1000 and idle plus iowait by 250, CPU
   * is (1000-250)*100/1000 = 75. RAM is (MemTotal-MemAvailable)/MemTotal, swap is
   * (SwapTotal-SwapFree)/SwapTotal, and disk is the use percentage of / from df. Each ratio prints
   * 0 when its denominator is 0, so a host without swap reports 0. The \\n in the text block
   * reaches the shell as \n, and the script prints one line of four numbers.
   */
  private static final String SERVER_METRICS_COMMAND = """
export LC_ALL=C
cpu_sample() { awk '/^cpu / { total=0; for (i=2; i<=NF; i++) total += $i; idle=$5+$6; printf "%.0f %.0f\\n", total, idle; exit }' /proc/stat; }
set -- $(cpu_sample); total1=$1; idle1=$2
sleep 0.35
set -- $(cpu_sample); total2=$1; idle2=$2
cpu=$(awk -v t1="$total1" -v i1="$idle1" -v t2="$total2" -v i2="$idle2" 'BEGIN { dt=t2-t1; di=i2-i1; if (dt>0) printf "%.0f", (dt-di)*100/dt; else print 0 }')
ram=$(awk '/MemTotal:/ {t=$2} /MemAvailable:/ {a=$2} END {if (t>0) printf "%.0f", (t-a)*100/t; else print 0}' /proc/meminfo)
swap=$(awk '/SwapTotal:/ {t=$2} /SwapFree:/ {f=$2} END {if (t>0) printf "%.0f", (t-f)*100/t; else print 0}' /proc/meminfo)
disk=$(df -P / | awk 'NR==2 {gsub(/%/,"",$5); print $5}')
printf '%s %s %s %s\\n' "$cpu" "$ram" "$swap" "${disk:-0}"
""";

  /**
   * Connection to the target host; each connect method replaces it, and close closes it.
   */
  private SSHClient client;
  /**
   * Set only when the profile names a jump host; the client's transport then runs over a channel
   * of this connection.
   */
  private SSHClient bastionClient;
  private Session session;
  private Session.Shell shell;
  /**
   * Volatile because connect threads write it while UI, command and forwarding callers read it.
   */
  private volatile boolean connected;
  /**
   * Makes the connected check plus startSession in executeCommand atomic with respect to close, so
   * no exec session can start after close has swept execSessions.
   */
  private final Object lifecycleLock = new Object();
  /**
   * Sessions of executeCommand calls still running, so that close can end them.
   */
  private final Set<Session> execSessions = ConcurrentHashMap.newKeySet();
  private final NativeHostKeyStore hostKeys = new NativeHostKeyStore();
  /**
   * Keyed by the port the listener actually bound, which differs from the requested port when 0
   * was requested.
   */
  private final ConcurrentHashMap<Integer, LocalPortForwarder> forwards = new ConcurrentHashMap<>();
  /**
   * Maps each bound remote forward to the forwarder that can cancel it with the server.
   */
  private final ConcurrentHashMap<RemotePortForwarder.Forward, RemotePortForwarder> remoteForwards = new ConcurrentHashMap<>();

  /**
   * Runs synchronously on the caller's thread, so the host-key and password dialogs go through
   * confirm, which blocks on the event thread. Progress messages go to no-op consumers. No shell
   * is opened, so isReady stays false for this connection.
   */
  SFTPClient connectSftp(Main.SessionProfile profile, java.awt.Component component) throws IOException {
    try {
      client = newClient(component, message -> {
      });
      if (profile.jumpHost().isBlank()) {
        client.connect(profile.host(), profile.port());
      } else {
        connectThroughBastion(profile, component, message -> {
        });
      }
      authenticate(client, profile, component, message -> {
      });
      // The SFTP client is created before the flag is set, so a failure here leaves connected
      // false and close runs.
      SFTPClient sftp = client.newSFTPClient();
      connected = true;
      return sftp;
    } catch (IOException | RuntimeException ex) {
      close();
      throw ex;
    }
  }

  /**
   * On a background thread, opens a shell with an xterm-256color PTY of 120 by 40 and hands a
   * terminal connector to the connected callback. Exceptions close everything and go to failed.
   */
  void connectTerminal(Main.SessionProfile profile, Consumer<TtyConnector> connected, Consumer<Exception> failed,
                       java.awt.Component component) {
    Thread thread = new Thread(() -> {
      try {
        client = newClient(component, message -> {
        });
        if (profile.jumpHost().isBlank()) {
          client.connect(profile.host(), profile.port());
        } else {
          connectThroughBastion(profile, component, message -> {
          });
        }
        authenticate(client, profile, component, message -> {
        });
        session = client.startSession();
        session.allocatePTY("xterm-256color", 120, 40, 0, 0, Collections.emptyMap());
        shell = session.startShell();
        // The parameter named connected is the callback, so the field must be qualified here.
        this.connected = true;
        // The connector must be built after shell is assigned, because its field initializers read
        // shell's streams.
        connected.accept(new SshTtyConnector());
      } catch (Exception ex) {
        close();
        failed.accept(ex);
      }
    }, "belneno-native-ssh");
    thread.start();
  }

  /**
   * Streams shell output as text to the output consumer until end of stream, with bracketed status
   * lines before each stage. End of stream leaves the loop without calling close or failed; an
   * exception during setup or reading does both.
   */
  void connect(Main.SessionProfile profile, Consumer<String> output, Consumer<Exception> failed, java.awt.Component component) {
    Thread thread = new Thread(() -> {
      try {
        output.accept("[Connecting to " + profile.host() + ":" + profile.port() + "]\n");
        client = newClient(component, output);
        if (profile.jumpHost().isBlank()) {
          client.connect(profile.host(), profile.port());
        } else {
          output.accept("[Connecting through jump host]\n");
          connectThroughBastion(profile, component, output);
        }
        output.accept("[SSH transport established; checking authentication]\n");
        authenticate(client, profile, component, output);
        session = client.startSession();
        session.allocateDefaultPTY();
        shell = session.startShell();
        connected = true;
        output.accept("[Native SSH connected]\n");
        // A UTF-8 Reader keeps multibyte characters that are split across network reads intact;
        // each chunk passed on is at most 2048 chars.
        char[] buffer = new char[2048];
        Reader reader = new InputStreamReader(shell.getInputStream(), StandardCharsets.UTF_8);
        int read;
        while ((read = reader.read(buffer)) != -1) {
          output.accept(new String(buffer, 0, read));
        }
      } catch (Exception ex) {
        close();
        failed.accept(ex);
      }
    }, "belneno-native-ssh-stream");
    thread.start();
  }

  /**
   * Builds a client with a 10 s connect timeout and a host-key check. A fingerprint already stored
   * for host and port passes silently. Otherwise the user is asked, and Yes stores it so later
   * connections pass. No, or closing the dialog, returns false, and sshj then refuses the host.
   */
  private SSHClient newClient(java.awt.Component component, Consumer<String> output) {
    SSHClient ssh = new SSHClient();
    ssh.setConnectTimeout(10000);
    ssh.addHostKeyVerifier(new HostKeyVerifier() {
      @Override
      public boolean verify(String host, int port, PublicKey key) {
        String fingerprint = hostKeys.fingerprint(key);
        if (hostKeys.trusted(host, port, fingerprint)) return true;
        output.accept("[Waiting for host-key confirmation]\n");
        // confirm returns CLOSED_OPTION when the dialog is dismissed, so dismissal counts as a
        // rejection.
        boolean trust = confirm(component, "Unknown SSH host key:\n\n" + host + ":" + port + "\n"
            + fingerprint + "\n\nTrust this key?", "SSH host verification",
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
        if (trust) hostKeys.trust(host, port, fingerprint);
        return trust;
      }

      @Override
      public List<String> findExistingAlgorithms(String host, int port) {
        // No host-key algorithms are reported as already known for any host.
        return Collections.emptyList();
      }
    });
    return ssh;
  }

  /**
   * Connects the bastion first, authenticates it, then opens a direct channel from it to the
   * target and runs the client's SSH transport over that channel. Example: "ops@gate:2222" gives
   * user ops, host gate, port 2222; "gate" gives the profile user and port 22. The bastion uses
   * the profile's private key, or a password prompt when that is blank, and never the keychain or
   * vault.
   */
  private void connectThroughBastion(Main.SessionProfile profile, java.awt.Component component,
                                     Consumer<String> output) throws IOException {
    Jump jump = Jump.parse(profile.jumpHost(), profile.user());
    bastionClient = newClient(component, output);
    bastionClient.connect(jump.host, jump.port);
    authenticate(bastionClient, jump.user, profile.privateKey(), component);
    client.connectVia(bastionClient.newDirectConnection(profile.host(), profile.port()));
  }

  /**
   * With a private key set, key authentication is used and nothing else is tried. Otherwise the
   * password comes, in order, from the OS keychain, then the credential vault after a
   * master-password prompt (Cancel skips it), then a prompt. Cancelling that last prompt throws.
   * Only a prompted password is offered for saving; if the keychain save fails, the vault is used
   * under a newly entered master password. Master arrays are zeroed after use.
   */
  private void authenticate(SSHClient ssh, Main.SessionProfile profile,
                            java.awt.Component component, Consumer<String> output) throws IOException {
    if (!profile.privateKey().isBlank()) {
      output.accept("[Authenticating with private key]\n");
      authenticate(ssh, profile.user(), profile.privateKey(), component);
      return;
    }
    String target = profile.user() + "@" + profile.host() + ":" + profile.port();
    output.accept("[Loading saved SSH password]\n");
    String password = OsKeychain.load(target, profile.user());
    // The vault is consulted only when the keychain had nothing and a vault exists.
    if (password == null && CredentialVault.exists()) {
      output.accept("[Credential vault password required]\n");
      char[] master = promptSecret(component, "Vault master password (Cancel to enter SSH password):");
      if (master != null) {
        password = CredentialVault.load(target, master);
        Arrays.fill(master, '\0');
      }
    }
    if (password == null) {
      output.accept("[SSH password required]\n");
      password = prompt(component, "SSH password for " + profile.user() + ":", true);
      if (password == null) throw new IOException("Authentication cancelled");
      if (confirm(component, "Save this password in the system keychain?", "Credential storage",
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION
          && !OsKeychain.save(target, profile.user(), password)) {
        char[] master = promptSecret(component, "System keychain unavailable. Set vault master password:");
        if (master != null) {
          CredentialVault.save(target, password, master);
          Arrays.fill(master, '\0');
        }
      }
    }
    ssh.authPassword(profile.user(), password);
  }

  /**
   * Used for the bastion and for key login. A cancelled passphrase prompt becomes an empty
   * passphrase, while a cancelled password prompt throws.
   */
  private void authenticate(SSHClient ssh, String user, String privateKey, java.awt.Component component) throws IOException {
    if (privateKey != null && !privateKey.isBlank()) {
      String passphrase = prompt(component, "Private key passphrase (leave blank if none):", true);
      ssh.authPublickey(user, ssh.loadKeys(privateKey, passphrase == null ? "" : passphrase));
    } else {
      String password = prompt(component, "SSH password for " + user + ":", true);
      if (password == null) throw new IOException("Authentication cancelled");
      ssh.authPassword(user, password);
    }
  }

  /**
   * Shows an always-on-top modal option dialog and returns the chosen option. Off the event
   * thread, invokeAndWait blocks the caller until the user answers; on it, the dialog runs
   * directly. The one-element array carries the answer out of the lambda. A closed dialog, or any
   * exception while showing it, yields CLOSED_OPTION, which every caller treats as No or Cancel.
   */
  private int confirm(java.awt.Component component, Object message, String title, int options, int type) {
    final int[] result = {JOptionPane.CLOSED_OPTION};
    Runnable show = () -> {
      JOptionPane pane = new JOptionPane(message, type, options);
      JDialog dialog = pane.createDialog(component, title);
      dialog.setAlwaysOnTop(true);
      dialog.setModal(true);
      dialog.setVisible(true);
      Object value = pane.getValue();
      if (value instanceof Integer integer) result[0] = integer;
      dialog.dispose();
    };
    try {
      if (javax.swing.SwingUtilities.isEventDispatchThread()) show.run();
      else javax.swing.SwingUtilities.invokeAndWait(show);
    } catch (Exception ignored) {}
    return result[0];
  }

  /**
   * Returns a char array so callers can zero it, or null unless OK was pressed.
   */
  private char[] promptSecret(java.awt.Component component, String message) {
    JPasswordField field = new JPasswordField();
    int result = confirm(component, field, message, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    return result == JOptionPane.OK_OPTION ? field.getPassword() : null;
  }

  /**
   * Returns null unless OK was pressed; OK with an empty field returns "".
   */
  private String prompt(java.awt.Component component, String message, boolean secret) {
    JTextField field = secret ? new JPasswordField() : new JTextField();
    int result = confirm(component, field, message, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    return result != JOptionPane.OK_OPTION ? null : field instanceof JPasswordField password
        ? new String(password.getPassword()) : field.getText();
  }

  /**
   * Also requires an open shell, so it can be true only after connect or connectTerminal.
   */
  boolean isReady() {
    return connected && client != null && client.isConnected() && client.isAuthenticated() && shell != null && shell.isOpen();
  }

  /**
   * exitCode is null when the command timed out; the truncated flags report per stream whether
   * output beyond the byte limit was dropped.
   */
  record CommandResult(String stdout, String stderr, Integer exitCode, boolean timedOut,
                       boolean stdoutTruncated, boolean stderrTruncated, long durationMillis) {
  }

  /**
   * Each call runs in its own session on the existing connection, so commands can run beside the
   * shell. Two daemon threads drain stdout and stderr into bounded buffers while the caller waits,
   * so a full pipe cannot stall the remote command. The finally block closes the command and
   * session, unregisters it and interrupts readers still running.
   */
  CommandResult executeCommand(String command, int timeoutSeconds, int maxBytesPerStream) throws IOException {
    Session exec;
    // Under the lock, close either finds this session in the set or has already cleared connected,
    // so the check below fails.
    synchronized (lifecycleLock) {
      SSHClient ssh = client;
      if (!connected || ssh == null || !ssh.isConnected() || !ssh.isAuthenticated()) {
        throw new IOException("SSH session is not connected");
      }
      exec = ssh.startSession();
      execSessions.add(exec);
    }

    long start = System.nanoTime();
    Session.Command process = null;
    BoundedCapture stdout = new BoundedCapture(maxBytesPerStream);
    BoundedCapture stderr = new BoundedCapture(maxBytesPerStream);
    Thread stdoutThread = null;
    Thread stderrThread = null;
    boolean timedOut = false;
    Integer exitCode = null;
    try {
      process = exec.exec(command);
      stdoutThread = captureThread("belneno-mcp-stdout", process.getInputStream(), stdout);
      stderrThread = captureThread("belneno-mcp-stderr", process.getErrorStream(), stderr);
      stdoutThread.start();
      stderrThread.start();
      // A channel still open after the join means the timeout elapsed. The exit status is read
      // only when the command finished. Each reader join can then add up to 1.5 s, so a call can
      // run about 3 s past timeoutSeconds. sshj reports the expired wait as a ConnectionException.
      try {
        process.join(timeoutSeconds, TimeUnit.SECONDS);
      } catch (ConnectionException expired) {
        if (!(expired.getCause() instanceof TimeoutException)) throw expired;
      }
      timedOut = process.isOpen();
      if (timedOut) {
        // Killing then closing ends the remote process and its channel; errors are ignored because
        // the channel may already be gone.
        try { process.signal(Signal.KILL); process.close(); } catch (Exception ignored) {}
      } else {
        exitCode = process.getExitStatus();
      }
      joinReader(stdoutThread);
      joinReader(stderrThread);
      return new CommandResult(stdout.text(), stderr.text(), exitCode, timedOut, stdout.truncated(),
          stderr.truncated(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    } finally {
      if (process != null) {
        try { process.close(); } catch (Exception ignored) {}
      }
      try { exec.close(); } catch (Exception ignored) {}
      execSessions.remove(exec);
      if (stdoutThread != null && stdoutThread.isAlive()) stdoutThread.interrupt();
      if (stderrThread != null && stderrThread.isAlive()) stderrThread.interrupt();
    }
  }

  /**
   * Daemon threads do not keep the JVM alive if a stream never ends. A read error ends the thread
   * quietly with what was captured so far.
   */
  private static Thread captureThread(String name, InputStream stream, BoundedCapture capture) {
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[8192];
      try {
        int read;
        while ((read = stream.read(buffer)) >= 0) {
          if (read > 0) capture.write(buffer, read);
        }
      } catch (IOException ignored) {
      }
    }, name);
    thread.setDaemon(true);
    return thread;
  }

  /**
   * Waits at most 1.5 s. On interrupt it restores the flag and returns, so the caller still gets
   * the output captured so far.
   */
  private static void joinReader(Thread thread) {
    if (thread == null) return;
    try {
      thread.join(1500);
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Keeps the first limit bytes of a stream and drops the rest. Example with limit 10: writes of 6
   * and then 6 bytes keep 6, then 4 of the second, and set truncated. A negative limit becomes 0,
   * so any non-empty write only sets the flag. Methods are synchronized because a reader thread
   * may still be writing when the caller reads text after a timed-out join.
   */
  private static final class BoundedCapture {
    private final int limit;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private boolean truncated;

    private BoundedCapture(int limit) {
      this.limit = Math.max(0, limit);
    }

    synchronized void write(byte[] buffer, int count) {
      int capacity = Math.max(limit - bytes.size(), 0);
      int accepted = Math.min(capacity, count);
      if (accepted > 0) bytes.write(buffer, 0, accepted);
      if (accepted < count) truncated = true;
    }

    /**
     * Bytes cut in the middle of a UTF-8 character decode to a replacement character.
     */
    synchronized String text() {
      return bytes.toString(StandardCharsets.UTF_8);
    }

    synchronized boolean truncated() {
      return truncated;
    }
  }

  /**
   * Runs the metrics script in a fresh session and waits up to 8 s. A missing or non-zero exit
   * status raises an IOException carrying stderr when stderr has text. Otherwise the single stdout
   * line must split into exactly four numbers: CPU, RAM, swap and disk percentages.
   */
  Main.ServerMetrics readServerMetrics() throws IOException {
    SSHClient ssh = client;
    if (!connected || ssh == null || !ssh.isConnected() || !ssh.isAuthenticated()) {
      throw new IOException("SSH is not connected");
    }
    try (Session metricsSession = ssh.startSession()) {
      Session.Command metricsCommand = metricsSession.exec(SERVER_METRICS_COMMAND);
      metricsCommand.join(8, TimeUnit.SECONDS);
      if (metricsCommand.isOpen()) {
        metricsCommand.close();
        throw new IOException("Timed out while reading server metrics");
      }
      String line = new String(metricsCommand.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      Integer exit = metricsCommand.getExitStatus();
      // Comparing through Integer.valueOf(0).equals treats a null exit status as a failure rather
      // than unboxing it.
      if (!Integer.valueOf(0).equals(exit)) {
        String error = new String(metricsCommand.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        throw new IOException(error.isBlank() ? "Unable to read Linux server metrics" : error);
      }
      String[] parts = line.split("\\s+");
      if (parts.length != 4) throw new IOException("Unexpected server metrics response");
      return new Main.ServerMetrics(metricPercent(parts[0]), metricPercent(parts[1]),
          metricPercent(parts[2]), metricPercent(parts[3]));
    }
  }

  /**
   * Rounds, then clamps to 0..100; "100.6" gives 101 and then 100. Text that does not parse raises
   * an IOException.
   */
  private int metricPercent(String value) throws IOException {
    try {
      double number = Double.parseDouble(value);
      return Math.max(0, Math.min(100, (int) Math.round(number)));
    } catch (NumberFormatException e) {
      throw new IOException("Invalid server metrics value", e);
    }
  }

  /**
   * Converts line endings to the carriage return a terminal expects for Enter: "ls\r\n" becomes
   * "ls\r", and "a\nb" becomes "a\rb". Returns false instead of throwing when there is no shell or
   * the write fails.
   */
  boolean send(String text) {
    if (!connected || shell == null) return false;
    try {
      String normalized = text.replace("\r\n", "\r").replace('\n', '\r');
      shell.getOutputStream().write(normalized.getBytes(StandardCharsets.UTF_8));
      shell.getOutputStream().flush();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Clamps to at least 40 columns and 8 rows, so 20x5 becomes 40x8. Before a shell exists this
   * does nothing, and server errors are ignored.
   */
  void resizePty(int columns, int rows) {
    try {
      if (shell != null) shell.changeWindowDimensions(Math.max(40, columns), Math.max(8, rows), 0, 0);
    } catch (Exception ignored) {
    }
  }

  /**
   * Adapts the shell to JediTerm. Its streams are captured from shell at construction, so it stays
   * bound to that shell. Both write overloads flush at once so keystrokes reach the server
   * immediately. waitFor returns 0 whatever the remote exit status. close shuts down the whole
   * connection, forwards included.
   */
  private final class SshTtyConnector implements TtyConnector {
    private final Reader reader = new InputStreamReader(shell.getInputStream(), StandardCharsets.UTF_8);
    private final OutputStream writer = shell.getOutputStream();

    @Override public int read(char[] buffer, int offset, int length) throws IOException {
      return reader.read(buffer, offset, length);
    }

    @Override public void write(byte[] bytes) throws IOException {
      writer.write(bytes);
      writer.flush();
    }

    @Override public void write(String string) throws IOException {
      writer.write(string.getBytes(StandardCharsets.UTF_8));
      writer.flush();
    }

    @Override public boolean isConnected() {
      return NativeSshConnection.this.connected && client != null && client.isConnected()
          && shell != null && shell.isOpen();
    }

    @Override public void resize(TermSize termSize) {
      resizePty(termSize.getColumns(), termSize.getRows());
    }

    @Override public int waitFor() throws InterruptedException {
      try {
        shell.join();
      } catch (Exception ignored) {
      }
      return 0;
    }

    /**
     * Reports whether bytes are already buffered, without blocking.
     */
    @Override public boolean ready() throws IOException {
      return shell.getInputStream().available() > 0;
    }

    @Override public String getName() {
      return "BelneNo SSH";
    }

    @Override public void close() {
      NativeSshConnection.this.close();
    }
  }

  /**
   * Checks only the client's state, not the connected flag. Each call opens a new SFTP subsystem,
   * which the caller must close.
   */
  SFTPClient openSftp() throws IOException {
    if (client == null || !client.isConnected() || !client.isAuthenticated()) {
      throw new IOException("SSH is not connected");
    }
    return client.newSFTPClient();
  }

  /**
   * Each forward runs a listener thread until the forwarder is closed by stopForwards or fails.
   * The finally block removes its map entry, so the map holds only live listeners.
   */
  int startLocalForward(int requestedPort, String remoteHost, int remotePort) throws IOException {
    if (!connected || client == null) throw new IOException("SSH is not connected");
    // A requested port of 0 lets the OS choose, and the actual bound port is returned and used as
    // the map key. The listener binds on loopback alone, like the 127.0.0.1 the tunnel reports.
    ServerSocket server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
    int localPort = server.getLocalPort();
    LocalPortForwarder forwarder = client.newLocalPortForwarder(
        new Parameters("127.0.0.1", localPort, remoteHost, remotePort), server);
    forwards.put(localPort, forwarder);
    Thread thread = new Thread(() -> {
      try {
        forwarder.listen();
      } catch (IOException ignored) {
      } finally {
        forwards.remove(localPort);
      }
    }, "belneno-forward-" + localPort);
    thread.start();
    return localPort;
  }

  /**
   * Asks the server to listen on all its interfaces at remotePort and to send each connection back
   * over SSH to localHost:localPort. Bind failures are wrapped in an IOException. The return value
   * is the port held by the Forward.
   */
  int startRemoteForward(int remotePort, String localHost, int localPort) throws IOException {
    if (!connected || client == null) throw new IOException("SSH is not connected");
    RemotePortForwarder remoteForwarder = client.getRemotePortForwarder();
    RemotePortForwarder.Forward forward = new RemotePortForwarder.Forward("0.0.0.0", remotePort);
    try {
      remoteForwarder.bind(forward, new ConnectListener() {
        @Override
        public void gotConnect(Channel.Forwarded channel) throws IOException {
          try {
            // Each incoming remote connection gets a new local socket and one relay thread per
            // direction. The channel is confirmed to the server once the socket is open. If the
            // local connect fails, only that channel is closed.
            Socket local = new Socket(localHost, localPort);
            channel.confirm();
            Thread first = new Thread(() -> relayChannelToSocket(channel, local), "belneno-remote-a");
            Thread second = new Thread(() -> relaySocketToChannel(local, channel), "belneno-remote-b");
            first.start();
            second.start();
          } catch (IOException error) {
            channel.close();
          }
        }
      });
    } catch (Exception error) {
      throw new IOException("Unable to bind remote port", error);
    }
    // Registered only after a successful bind, so stopForwards cancels only forwards the server
    // accepted.
    remoteForwards.put(forward, remoteForwarder);
    return forward.getPort();
  }

  /**
   * Copies server-to-local bytes until the channel ends. Closing the socket's output stream closes
   * the socket as well, which also ends the other direction.
   */
  private void relayChannelToSocket(Channel.Forwarded channel, Socket local) {
    try (InputStream in = channel.getInputStream(); OutputStream out = local.getOutputStream()) {
      in.transferTo(out);
      out.flush();
    } catch (IOException ignored) {
    }
  }

  /**
   * Closing the channel's output stream at the end of the local stream ends the server side of
   * this direction.
   */
  private void relaySocketToChannel(Socket local, Channel.Forwarded channel) {
    try (InputStream in = local.getInputStream(); OutputStream out = channel.getOutputStream()) {
      // The channel's stream holds data until a flush, so each chunk is flushed as it arrives;
      // otherwise an answer waits until the local service closes its socket.
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) >= 0; ) {
        out.write(buffer, 0, read);
        out.flush();
      }
    } catch (IOException ignored) {
    }
  }

  private void relay(InputStream in, OutputStream socketOut, Closeable socket, Closeable channel) {
    try {
      in.transferTo(socketOut);
      socketOut.flush();
    } catch (IOException ignored) {
    } finally {
      try { socket.close(); } catch (Exception ignored) {}
      try { channel.close(); } catch (Exception ignored) {}
    }
  }

  /**
   * Closes every local listener and asks the server to cancel every remote forward. Individual
   * failures are ignored so the rest still stop.
   */
  void stopForwards() {
    forwards.values().forEach(forwarder -> {
      try { forwarder.close(); } catch (IOException ignored) {}
    });
    forwards.clear();
    remoteForwards.forEach((forward, forwarder) -> {
      try { forwarder.cancel(forward); } catch (Exception ignored) {}
    });
    remoteForwards.clear();
  }

  /**
   * Can be called repeatedly, since each step checks for null or ignores errors. The flag is
   * cleared and exec sessions closed under the lock first. Then come forwards, shell, session and
   * client, and the bastion last, because the client's transport runs through it. Fields are not
   * nulled, so readiness checks rely on the connected flag.
   */
  @Override public void close() {
    synchronized (lifecycleLock) {
      connected = false;
      for (Session open : execSessions) {
        try { open.close(); } catch (Exception ignored) {}
      }
    }
    stopForwards();
    try {
      if (shell != null) shell.close();
    } catch (Exception ignored) {
    }
    try {
      if (session != null) session.close();
    } catch (Exception ignored) {
    }
    try {
      if (client != null) client.close();
    } catch (Exception ignored) {
    }
    try {
      if (bastionClient != null) bastionClient.close();
    } catch (Exception ignored) {
    }
  }

  /**
   * Parses [user@]host[:port]. Only the last colon is used, and only when it is past index 0 and
   * followed by digits. "gate:ssh" stays host "gate:ssh" on port 22, while digits too large for an
   * int make parseInt throw.
   */
  private record Jump(String user, String host, int port) {
    static Jump parse(String text, String defaultUser) {
      String user = defaultUser;
      String endpoint = text;
      int at = text.indexOf('@');
      if (at >= 0) {
        user = text.substring(0, at);
        endpoint = text.substring(at + 1);
      }
      int port = 22;
      int colon = endpoint.lastIndexOf(':');
      if (colon > 0 && endpoint.substring(colon + 1).matches("\\d+")) {
        port = Integer.parseInt(endpoint.substring(colon + 1));
        endpoint = endpoint.substring(0, colon);
      }
      return new Jump(user, endpoint, port);
    }
  }
}
