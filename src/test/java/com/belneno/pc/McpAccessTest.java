/*
 * Drives MCP access the way a user and an agent would. The settings dialog turns the loopback
 * server and its options on, then JSON-RPC requests over HTTP list, inspect and run commands on a
 * shared SSH tab. Requests carry the current bearer token and, after initialize, the
 * Mcp-Session-Id the server returned. Calls that raise an approval dialog are sent asynchronously,
 * so the test thread can answer the dialog while the request waits.
 */
package com.belneno.pc;

import static com.belneno.pc.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/** Settings → Configure MCP access, then an MCP client over HTTP on loopback. */
class McpAccessTest {
    final HttpClient http = HttpClient.newHttpClient();
    Main.BelneNoFrame frame;
    String sessionHeader;
    /**
     * JSON-RPC request id, raised before each tool call, so calls get 1, 2, 3 and so on while
     * initialize keeps 0.
     */
    int id;

    HttpResponse<String> post(String token, String origin, String body) throws Exception {
        return postAsync(token, origin, body).get();
    }

    CompletableFuture<HttpResponse<String>> postAsync(String token, String origin, String body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(frame.mcpAccess.endpoint())).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream");
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (origin != null) request.header("Origin", origin);
        // Sent once initialize has recorded it; it is null before that and during initialize
        // itself.
        if (sessionHeader != null) request.header("Mcp-Session-Id", sessionHeader);
        return http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    void initialize() throws Exception {
        // Cleared first, so the initialize request itself goes out without a session header.
        sessionHeader = null;
        HttpResponse<String> response = post(frame.mcpAccess.currentToken(), null, "{\"jsonrpc\":\"2.0\",\"id\":0,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test-agent\",\"version\":\"1\"}}}");
        assertEquals(200, response.statusCode(), response.body());
        sessionHeader = response.headers().firstValue("Mcp-Session-Id").orElse(null);
        // A notification carries no id, as JSON-RPC defines it, and its response is not checked.
        post(frame.mcpAccess.currentToken(), null, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
    }

    String call(String tool, String arguments) throws Exception {
        return callAsync(tool, arguments).get().body();
    }

    CompletableFuture<HttpResponse<String>> callAsync(String tool, String arguments) {
        return postAsync(frame.mcpAccess.currentToken(), null, "{\"jsonrpc\":\"2.0\",\"id\":" + (++id) + ",\"method\":\"tools/call\",\"params\":{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}}");
    }

    /** Opens the MCP dialog, sets the check boxes whose text starts with each key, and applies. */
    void configure(String... checked) throws Exception {
        later(frame::settings);
        JDialog settings = dialog("BelneNo settings");
        click(settings, "Configure MCP access for AI agents…");
        JDialog dialog = dialog("MCP access for AI agents");
        // Arguments come in pairs of a check box text prefix and true or false, for example "Allow
        // ssh_exec", "true".
        for (int i = 0; i < checked.length; i += 2) {
            String text = checked[i]; boolean on = Boolean.parseBoolean(checked[i + 1]);
            // A box is clicked only when its state differs, so asking for the state it already has
            // changes nothing.
            run(() -> { JCheckBox box = find(dialog, JCheckBox.class, b -> b.getText().startsWith(text)); if (box.isSelected() != on) box.doClick(); });
        }
        click(dialog, "Apply");
        answer("MCP settings applied", "OK");
        run(dialog::dispose);
        // The settings dialog is left with Cancel; the MCP choices were already applied in their
        // own dialog.
        answer("BelneNo settings", "Cancel");
    }

    @Test void sharedSessionOverMcp() throws Exception {
        resetHome();
        try (TestSshServer server = new TestSshServer()) {
            server.trustHostKey(); server.savePassword();
            frame = frame();
            Main.SessionProfile profile = server.profile("agent-box");
            run(() -> { frame.profiles.add(profile); frame.refreshSessions(); frame.sessions.setSelectedValue(profile, false); frame.connectSelected(); });
            Main.TerminalPanel panel = edt(frame::currentTerminal);
            // Waits until the connected tab has an MCP session id, which the later calls are
            // compared against.
            waitFor("shareable tab", () -> panel.mcpSessionId != null);
            configure("Enable local MCP server", "true", "Allow ssh_exec", "true", "agent-box", "true");
            String token = frame.mcpAccess.currentToken();
            // The token is also saved in the OS keychain under the manager's target, with the user
            // name "belneno".
            assertEquals(token, OsKeychain.load(McpAccessManager.KEYCHAIN_TARGET, "belneno"));

            // A request with no token gives 401, and a valid token sent with a foreign Origin
            // gives 403.
            assertEquals(401, post(null, null, "{}").statusCode());
            assertEquals(403, post(token, "http://evil.example", "{}").statusCode());
            initialize();
            String list = call("list_ssh_sessions", "{}");
            // Takes the first sessionId in the JSON text; only one tab is open.
            Matcher match = Pattern.compile("\"sessionId\":\"([^\"]+)\"").matcher(list);
            assertTrue(match.find(), list);
            String sessionId = match.group(1);
            assertEquals(panel.mcpSessionId, sessionId);
            assertTrue(list.contains("\"name\":\"agent-box\""), list);
            assertTrue(call("get_ssh_session", "{\"sessionId\":\"" + sessionId + "\"}").contains("\"commandExecutionEnabled\":true"));
            assertTrue(call("get_ssh_session", "{\"sessionId\":\"other\"}").contains("session_not_available"));

            // Sent asynchronously because the reply waits on the approval dialog; $((6*7)) is
            // shell arithmetic, so "mcp-42" appears only if a shell ran the command.
            CompletableFuture<HttpResponse<String>> exec = callAsync("ssh_exec", "{\"sessionId\":\"" + sessionId + "\",\"command\":\"echo mcp-$((6*7))\"}");
            answer("Approve MCP SSH command", "Yes");
            assertTrue(exec.get().body().contains("mcp-42"), exec.get().body());
            exec = callAsync("ssh_exec", "{\"sessionId\":\"" + sessionId + "\",\"command\":\"echo never\"}");
            answer("Approve MCP SSH command", "No");
            assertTrue(exec.get().body().contains("command_denied"));
            String audit = read(home().resolve("mcp-audit.log"));
            // Audit lines are tab-separated, with client name, session id, profile name and
            // outcome, here completed and denied.
            assertTrue(audit.contains("\ttest-agent\t" + sessionId + "\tagent-box\tcompleted\t") && audit.contains("\tagent-box\tdenied\t"), audit);

            configure("Auto-approve ssh_exec", "true");
            // With auto-approve on, no dialog opens, so a blocking call is enough.
            assertTrue(call("ssh_exec", "{\"sessionId\":\"" + sessionId + "\",\"command\":\"echo auto-$((6*7))\"}").contains("auto-42"));
            // A command that overruns its timeout returns what it printed, timed out and with no exit code.
            String slow = call("ssh_exec", "{\"sessionId\":\"" + sessionId + "\",\"command\":\"echo started; sleep 8\",\"timeoutSeconds\":1}");
            assertTrue(slow.contains("\"timedOut\":true") && slow.contains("\"exitCode\":null") && slow.contains("started"), slow);
            // The overrunning command is audited with the outcome timeout.
            assertTrue(read(home().resolve("mcp-audit.log")).contains("\tagent-box\ttimeout\t"));
            // The share flag is kept per profile: the reconnected tab is shared again under a new id.
            run(frame::reconnectCurrent);
            waitFor("re-registered", () -> panel.mcpSessionId != null && !panel.mcpSessionId.equals(sessionId));
            assertTrue(frame.mcpSessions.isShared(panel.mcpSessionId));
            String newId = panel.mcpSessionId;
            configure("agent-box", "false");
            // Unsharing the profile hides its tab from agents even though ssh_exec is still
            // allowed.
            assertTrue(call("ssh_exec", "{\"sessionId\":\"" + newId + "\",\"command\":\"echo x\"}").contains("session_not_available"));
            configure("Allow ssh_exec", "false");
            // The stale id gives execution_disabled rather than session_not_available, so the
            // disabled check answers first.
            assertTrue(call("ssh_exec", "{\"sessionId\":\"" + sessionId + "\",\"command\":\"echo x\"}").contains("execution_disabled"));

            // The token survives a stop and start; rotating it revokes the old one.
            run(frame.mcpAccess::close);
            // start(false) comes back with the same token, showing that it was kept across the
            // stop.
            assertEquals(token, frame.mcpAccess.start(false));
            String rotated = frame.mcpAccess.rotateToken();
            assertNotEquals(token, rotated);
            // The old token is rejected at once after rotation.
            assertEquals(401, post(token, null, "{}").statusCode());
            // File → Exit takes the close button's path (DISPOSE_ON_CLOSE keeps the test JVM alive).
            run(() -> { frame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE); javax.swing.JMenu file = frame.getJMenuBar().getMenu(0); file.getItem(file.getItemCount() - 1).doClick(); });
            // Exit stopped the MCP server and dropped the tab's SSH connection.
            assertFalse(frame.mcpAccess.isRunning());
            assertNull(panel.nativeConnection);
            // Enabled in the settings, the server starts with the next window.
            frame = frame();
            waitFor("auto-start", frame.mcpAccess::isRunning);
            // The new window reads the rotated token back, not the first one.
            assertEquals(rotated, frame.mcpAccess.currentToken());
            close(frame);
        }
    }
}
