/*
 * Runs local and remote port forwarding end to end against an in-process SSH server and a loopback
 * service that upper-cases each line. Each test opens a new main window with one profile for that
 * server selected and answers the forwarding prompt. It reads the bound port from the forwarding
 * window's status label and sends "ping" through the tunnel, expecting "PING". It then stops the
 * tunnel from the Tunnel manager and checks that the port no longer answers.
 */
package com.belneno.pc;

import static com.belneno.pc.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Local and remote port forwarding, and the Tunnel manager that stops them. */
class ForwardingTest {
    static TestSshServer server;
    /** The target service: answers each line in upper case. */
    static ServerSocket service;
    Main.BelneNoFrame frame;

    @BeforeAll static void start() throws Exception {
        server = new TestSshServer();
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the service off other
        // interfaces.
        service = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        // The accept loop ends when close() in stop() makes accept throw; each connection gets its
        // own thread, so one client cannot hold up the next.
        Thread thread = new Thread(() -> { while (true) try {
            Socket s = service.accept();
            new Thread(() -> { try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) { PrintWriter out = new PrintWriter(s.getOutputStream(), true); for (String l; (l = in.readLine()) != null; ) out.println(l.toUpperCase(Locale.ROOT)); } catch (Exception ignored) {} }).start();
        } catch (Exception e) { return; } });
        // As a daemon thread it does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }
    @AfterAll static void stop() throws Exception { service.close(); server.close(); }
    @BeforeEach void open() throws Exception {
        // Each test starts from an empty home, with the server's host key trusted and its password
        // stored, so connecting needs no prompts.
        resetHome(); server.trustHostKey(); server.savePassword();
        frame = frame();
        Main.SessionProfile profile = server.profile("fwd");
        run(() -> { frame.profiles.add(profile); frame.refreshSessions(); frame.sessions.setSelectedValue(profile, false); });
    }
    @AfterEach void closeFrame() throws Exception { close(frame); }

    /**
     * Connects, sends one line and returns the single line the far end answers, giving up after 10
     * seconds of silence instead of hanging.
     */
    static String roundTrip(int port) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10_000);
            new PrintWriter(s.getOutputStream(), true).println("ping");
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    String activeStatus(String title, String prefix) throws Exception {
        JDialog window = dialog(title);
        // The label is matched by any of its possible texts, so it is found whether the connection
        // is still pending, has failed or is already up.
        JLabel status = edt(() -> find(window, JLabel.class, l -> l.getText().startsWith("Connecting") || l.getText().contains("Error") || l.getText().startsWith("Active")));
        waitFor("active forward", () -> status.getText().startsWith(prefix));
        // The shell's prompt and any later output must not start the forward again.
        Thread.sleep(1500);
        assertTrue(edt(status::getText).startsWith(prefix), edt(status::getText));
        assertEquals(1, TunnelRegistry.list().size());
        // Returns the text after the prefix; for example "Active on server port 40123" with that
        // prefix gives "40123".
        return edt(status::getText).substring(prefix.length());
    }

    /** Tools → Tunnel manager lists the one tunnel; Stop selected removes it. */
    void stopInTunnelManager() throws Exception {
        run(() -> new TunnelManagerWindow(frame).setVisible(true));
        JDialog manager = dialog("Tunnel manager");
        @SuppressWarnings("unchecked") JList<TunnelRegistry.Tunnel> list = find(manager, JList.class, l -> true);
        assertEquals(1, edt(() -> list.getModel().getSize()));
        run(() -> list.setSelectedIndex(0));
        click(manager, "Stop selected");
        assertEquals(0, edt(() -> list.getModel().getSize()));
        assertTrue(TunnelRegistry.list().isEmpty());
        run(manager::dispose);
    }

    @Test void localForwardStartsOnceAndStopsFromTheTunnelManager() throws Exception {
        later(frame::openForwarding);
        // The fields fill in the order bind port, target host, target port; a bind port of 0 lets
        // the local side choose, and the chosen port is read back from the status.
        answer("Local SSH forwarding", "OK", "0", "127.0.0.1", String.valueOf(service.getLocalPort()));
        int port = Integer.parseInt(activeStatus("Port forwarding · fwd", "Active on 127.0.0.1:"));
        assertEquals("PING", roundTrip(port));
        // Bound on 127.0.0.1 alone: another address does not reach the tunnel.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", port).close());
        stopInTunnelManager();
        // Once the tunnel is stopped nothing listens on the port, so the connection is refused.
        assertThrows(ConnectException.class, () -> roundTrip(port));
    }

    @Test void remoteForwardReachesTheLocalService() throws Exception {
        int bind;
        // The socket is closed at once; it only serves to find a port number that is free for the
        // server to bind.
        try (ServerSocket free = new ServerSocket(0)) { bind = free.getLocalPort(); }
        later(frame::openRemoteForwarding);
        answer("Remote SSH forwarding", "OK", String.valueOf(bind), "127.0.0.1", String.valueOf(service.getLocalPort()));
        assertEquals(String.valueOf(bind), activeStatus("Remote forwarding · fwd", "Active on server port "));
        assertEquals("PING", roundTrip(bind));
        stopInTunnelManager();
        // The server-side listener can close after the stop returns, so the test polls until a
        // round trip fails.
        waitFor("remote port closed", () -> { try { roundTrip(bind); return false; } catch (Exception e) { return true; } });
    }

    @Test void portsMustBeNumbers() throws Exception {
        later(frame::openRemoteForwarding);
        answer("Remote SSH forwarding", "OK", "http");
        assertEquals("Ports must be numbers.", message("Port forwarding"));
    }
}
