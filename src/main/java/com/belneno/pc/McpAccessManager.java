package com.belneno.pc;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BiPredicate;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/** Owns the loopback-only Streamable HTTP MCP server. */
final class McpAccessManager implements AutoCloseable {
    /**
     * Service name under which the bearer token is kept in the OS keychain; start and rotateToken
     * both write to it with the account "belneno".
     */
    static final String KEYCHAIN_TARGET = "BelneNo MCP local server token";

    /**
     * Used when timeoutSeconds is absent or is not a number.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;
    /**
     * Requested timeouts outside 1 to 120 seconds are rejected with invalid_timeout rather than
     * clamped.
     */
    private static final int MAX_TIMEOUT_SECONDS = 120;
    /**
     * Measured with String.length, so it counts UTF-16 chars, not bytes.
     */
    private static final int MAX_COMMAND_LENGTH = 8192;
    /**
     * 262144 bytes, passed to executeCommand as its output limit; the result reports truncation
     * separately for stdout and stderr.
     */
    private static final int MAX_OUTPUT_BYTES = 256 * 1024;

    private final SshSessionRegistry registry;
    /**
     * Asked once per ssh_exec command, after a slot is taken; false means the command is denied
     * and audited as "denied".
     */
    private final BiPredicate<SshSessionRegistry.Entry, String> approval;
    /**
     * Caps ssh_exec calls that are waiting for approval or running at four. tryAcquire does not
     * block, so a fifth concurrent call fails at once with too_many_commands.
     */
    private final Semaphore commandSlots = new Semaphore(4);

    /**
     * Set only after Jetty has started successfully, so a non-null value here means a server was
     * started.
     */
    private volatile Server jetty;
    private volatile McpSyncServer mcpServer;
    /**
     * Volatile because Jetty threads read it through the filter's supplier. While null, every
     * request gets 401.
     */
    private volatile String token;
    /**
     * Holds 0 before a successful start and after close; the filter uses it to check the Host and
     * Origin ports.
     */
    private volatile int port;
    private volatile boolean executionEnabled;

    McpAccessManager(SshSessionRegistry registry,
                     BiPredicate<SshSessionRegistry.Entry, String> approval) {
        this.registry = registry;
        this.approval = approval;
    }

    /** Starts the loopback listener if needed and returns the bearer token. */
    synchronized String start(boolean enableExecute) throws Exception {
        // Already running: only the execution switch changes, and the existing token is returned
        // without touching the keychain.
        if (jetty != null && jetty.isStarted()) {
            executionEnabled = enableExecute;
            return token;
        }
        // Reusing the stored token keeps earlier client configurations valid across restarts; a
        // new token is made only when none is stored or it is blank.
        token = OsKeychain.load(KEYCHAIN_TARGET, "belneno");
        if (token == null || token.isBlank()) {
            token = newToken();
            // The token must be persisted before the server starts; on failure the field is
            // cleared so nothing is left half set.
            if (!OsKeychain.save(KEYCHAIN_TARGET, "belneno", token)) {
                token = null;
                throw new IOException("BelneNo cannot save the MCP token in the system keychain on this computer.");
            }
        }
        executionEnabled = enableExecute;

        // The endpoint path must match the servlet mapping below; request bodies are limited to 1
        // MiB.
        HttpServletStreamableServerTransportProvider transport =
                HttpServletStreamableServerTransportProvider.builder()
                        .jsonMapper(McpJsonDefaults.getMapper())
                        .mcpEndpoint("/mcp")
                        .maxRequestSize(1024 * 1024)
                        .build();
        // The instructions and tool descriptions are text for the client; the real limits come
        // from the checks in the tool handlers.
        mcpServer = McpServer.sync(transport)
                .serverInfo("belneno-pc", Main.VERSION)
                .instructions("Use only SSH sessions explicitly shared by the user in BelneNo. "
                        + "ssh_exec runs a new command channel on the existing SSH connection; it does not reuse the visible shell state. "
                        + "Commands follow BelneNo's configured approval policy.")
                .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
                .validateToolInputs(true)
                .tools(sessionListTool(), sessionInfoTool(), sshExecTool())
                .build();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binding to the IPv4 loopback address keeps the listener off every external interface.
        connector.setHost("127.0.0.1");
        Preferences preferences = Preferences.userRoot().node("belneno");
        // Port 0 asks for an ephemeral port. The saved port keeps the endpoint stable between
        // runs; if that port is taken, start fails and the catch below resets state and forgets
        // the port, so the next start picks a free one.
        connector.setPort(preferences.getInt("mcpPort", 0));
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        // Mapped to every path for REQUEST dispatches, so it runs before the SDK servlet. The
        // lambdas read the current fields, so a rotated token applies on the very next request.
        context.addFilter(new McpAuthFilter(() -> token, () -> port), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(transport), "/mcp");
        server.setHandler(context);
        try {
            server.start();
            // getLocalPort returns the real port when 0 was requested. For example, a first run
            // asks for 0, gets 51234 and saves it, and the next run binds 51234 again.
            port = connector.getLocalPort();
            preferences.putInt("mcpPort", port);
            // Assigned only after a successful start, so the early-return path and isRunning never
            // see a server that failed to start.
            jetty = server;
            return token;
        } catch (Exception e) {
            // Failure cleanup: each step swallows its own exception so the original start error is
            // the one rethrown.
            try {
                mcpServer.close();
            } catch (Exception ignored) {
            }
            try {
                server.stop();
            } catch (Exception ignored) {
            }
            mcpServer = null;
            jetty = null;
            // Only the in-memory copy is cleared; the keychain entry stays, so the next start
            // reloads the same token.
            token = null;
            preferences.remove("mcpPort");
            throw e;
        }
    }

    /**
     * The keychain write comes first, and the field changes only if it succeeds. The old token
     * stops working on the next request, and this works even while the server is stopped.
     */
    synchronized String rotateToken() throws Exception {
        String replacement = newToken();
        if (!OsKeychain.save(KEYCHAIN_TARGET, "belneno", replacement)) {
            throw new IOException("BelneNo could not save the new MCP token in the system keychain.");
        }
        token = replacement;
        return replacement;
    }

    synchronized void setExecutionEnabled(boolean enabled) {
        executionEnabled = enabled;
    }

    /**
     * Not synchronized; the volatile field gives readers the latest value.
     */
    boolean isExecutionEnabled() {
        return executionEnabled;
    }

    boolean isRunning() {
        Server server = jetty;
        return server != null && server.isStarted();
    }

    int port() {
        return port;
    }

    /**
     * Before start or after close this reports port 0.
     */
    String endpoint() {
        return "http://127.0.0.1:" + port + "/mcp";
    }

    String currentToken() {
        return token;
    }

    @Override
    public synchronized void close() {
        Server server = jetty;
        jetty = null;
        port = 0;
        executionEnabled = false;
        McpSyncServer sdk = mcpServer;
        mcpServer = null;
        if (sdk != null) {
            try {
                sdk.close();
            } catch (Exception ignored) {
            }
        }
        if (server != null) {
            try {
                server.stop();
            } catch (Exception ignored) {
            }
        }
        token = null;
    }

    private McpServerFeatures.SyncToolSpecification sessionListTool() {
        // Takes no arguments: an empty property map with additionalProperties false.
        Map<String, Object> schema = objectSchema(Map.of(), List.of());
        McpSchema.Tool tool = McpSchema.Tool.builder("list_ssh_sessions")
                .description("List SSH connections that the user explicitly shared from open BelneNo tabs. Does not return credentials.")
                .inputSchema(schema)
                .annotations(McpSchema.ToolAnnotations.builder().readOnlyHint(true).openWorldHint(false).build())
                .build();
        return McpServerFeatures.SyncToolSpecification.builder().tool(tool).callHandler((exchange, request) -> {
            // The count goes into the text content and the full list into the structured content.
            List<Map<String, Object>> sessions = registry.listShared().stream()
                    .map(this::sessionSummary)
                    .toList();
            return result("Shared SSH sessions: " + sessions.size(), Map.of("sessions", sessions));
        }).build();
    }

    private McpServerFeatures.SyncToolSpecification sessionInfoTool() {
        McpSchema.Tool tool = McpSchema.Tool.builder("get_ssh_session")
                .description("Get metadata for one SSH connection shared by the user in BelneNo. No credentials or terminal scrollback are returned.")
                .inputSchema(objectSchema(Map.of("sessionId", stringSchema("Opaque session ID returned by list_ssh_sessions")),
                        List.of("sessionId")))
                .annotations(McpSchema.ToolAnnotations.builder().readOnlyHint(true).openWorldHint(false).build())
                .build();
        return McpServerFeatures.SyncToolSpecification.builder().tool(tool).callHandler((exchange, request) -> {
            // stringArg throws if the argument is missing or not a string, and the exception
            // leaves the handler.
            String sessionId = stringArg(request, "sessionId");
            SshSessionRegistry.Entry entry = registry.getShared(sessionId);
            if (entry == null) {
                return error("session_not_available", "The SSH session is not connected or has not been shared in BelneNo.");
            }
            // sessionSummary returns a new mutable map, so the extra keys can be added here.
            Map<String, Object> metadata = sessionSummary(entry);
            metadata.put("availableTools", List.of("get_ssh_session", "ssh_exec"));
            metadata.put("commandExecutionEnabled", executionEnabled);
            return result("SSH session is connected and shared.", metadata);
        }).build();
    }

    private McpServerFeatures.SyncToolSpecification sshExecTool() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("sessionId", stringSchema("Opaque session ID returned by list_ssh_sessions"));
        properties.put("command", stringSchema("Command to execute verbatim on the remote host"));
        properties.put("timeoutSeconds", Map.of("type", "integer", "description", "Timeout in seconds (1-120); defaults to 30"));
        McpSchema.Tool tool = McpSchema.Tool.builder("ssh_exec")
                .description("Run a command on a user-shared SSH connection using a separate exec channel. The command does not inherit the visible terminal's cwd or shell variables. BelneNo either asks before each command or auto-approves commands when explicitly enabled in its MCP settings.")
                .inputSchema(objectSchema(properties, List.of("sessionId", "command")))
                .annotations(McpSchema.ToolAnnotations.builder().readOnlyHint(false).destructiveHint(true).openWorldHint(false).build())
                .build();
        return McpServerFeatures.SyncToolSpecification.builder().tool(tool).callHandler((exchange, request) -> {
            String sessionId = stringArg(request, "sessionId");
            String command = stringArg(request, "command");
            // A missing or non-numeric value falls back to 30. Fractions are cut off by intValue:
            // 2.9 becomes 2, and 0.5 becomes 0, which the range check then rejects.
            int timeout = request.arguments().get("timeoutSeconds") instanceof Number number
                    ? number.intValue() : DEFAULT_TIMEOUT_SECONDS;
            // Cheap argument checks come first, then the switch, the session lookup and the slot.
            // A bad request never takes a slot or reaches the approval prompt.
            if (command.isBlank() || command.length() > MAX_COMMAND_LENGTH) {
                return error("invalid_command", "Command must contain 1 to " + MAX_COMMAND_LENGTH + " characters.");
            }
            if (timeout < 1 || timeout > MAX_TIMEOUT_SECONDS) {
                return error("invalid_timeout", "timeoutSeconds must be between 1 and " + MAX_TIMEOUT_SECONDS + '.');
            }
            if (!executionEnabled) {
                return error("execution_disabled", "Command execution is disabled in BelneNo MCP settings.");
            }
            SshSessionRegistry.Entry entry = registry.getShared(sessionId);
            if (entry == null) {
                return error("session_not_available", "The SSH session is not connected or has not been shared in BelneNo.");
            }
            // The slot is taken before approval, so pending approval prompts count against the
            // limit of four.
            if (!commandSlots.tryAcquire()) {
                return error("too_many_commands", "BelneNo is already handling the maximum number of MCP SSH commands.");
            }
            try {
                // Used only for the audit record; "unknown" when the client sent no info.
                String client = exchange.getClientInfo() == null ? "unknown" : exchange.getClientInfo().name();
                if (!approval.test(entry, command)) {
                    audit(client, entry, "denied", 0, "");
                    return error("command_denied", "The command was not approved in BelneNo.");
                }
                try {
                    NativeSshConnection.CommandResult outcome =
                            entry.connection().executeCommand(command, timeout, MAX_OUTPUT_BYTES);
                    // The audit status is "timeout" or "completed", with a blank exit code when
                    // the outcome has none.
                    audit(client, entry, outcome.timedOut() ? "timeout" : "completed",
                            outcome.durationMillis(), outcome.exitCode() == null ? "" : String.valueOf(outcome.exitCode()));
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("sessionId", entry.id());
                    data.put("stdout", outcome.stdout());
                    data.put("stderr", outcome.stderr());
                    data.put("exitCode", outcome.exitCode());
                    data.put("timedOut", outcome.timedOut());
                    data.put("stdoutTruncated", outcome.stdoutTruncated());
                    data.put("stderrTruncated", outcome.stderrTruncated());
                    data.put("durationMillis", outcome.durationMillis());
                    return result("SSH command finished" + (outcome.timedOut() ? " (timed out)" : ""), data);
                } catch (Exception e) {
                    audit(client, entry, "failed", 0, "");
                    return error("ssh_exec_failed", e.getMessage() == null ? "SSH command failed." : e.getMessage());
                }
            } finally {
                // Runs on every path after the slot was taken, including denial and exceptions, so
                // slots are never lost.
                commandSlots.release();
            }
        }).build();
    }

    /**
     * Holds only identifying fields, with no credentials. "connected" is always true because
     * callers pass only entries the registry returned as shared.
     */
    private Map<String, Object> sessionSummary(SshSessionRegistry.Entry entry) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("sessionId", entry.id());
        summary.put("name", entry.name());
        summary.put("host", entry.host());
        summary.put("user", entry.user());
        summary.put("port", entry.port());
        summary.put("connected", true);
        return summary;
    }

    private static String stringArg(McpSchema.CallToolRequest request, String name) {
        // The pattern match rejects absent, null and non-string values alike.
        if (request.arguments().get(name) instanceof String value) return value;
        throw new IllegalArgumentException("Missing or invalid " + name + ".");
    }

    private static Map<String, Object> stringSchema(String description) {
        return Map.of("type", "string", "description", description);
    }

    private static Map<String, Object> objectSchema(Map<String, Object> properties, List<String> required) {
        // additionalProperties false makes the schema forbid arguments beyond the listed
        // properties.
        return Map.of("type", "object", "properties", properties, "required", required, "additionalProperties", false);
    }

    private static McpSchema.CallToolResult result(String text, Object data) {
        return McpSchema.CallToolResult.builder().addTextContent(text).structuredContent(data).build();
    }

    /**
     * Errors are returned as results marked isError rather than thrown. The code appears both in
     * the text and in the structured content.
     */
    private static McpSchema.CallToolResult error(String code, String message) {
        return McpSchema.CallToolResult.builder().addTextContent(code + ": " + message).isError(true)
                .structuredContent(Map.of("error", code, "message", message)).build();
    }

    /**
     * Appends one tab-separated line: time, client, session id, name, result, duration, exit code.
     * Tabs and line breaks in the name and client become spaces, so each record stays on one line.
     */
    private static void audit(String client, SshSessionRegistry.Entry entry, String result,
                              long durationMillis, String exitCode) {
        try {
            Path file = Paths.get(System.getProperty("user.home"), ".belneno", "mcp-audit.log");
            Files.createDirectories(file.getParent());
            String safeName = entry.name().replaceAll("[\\r\\n\\t]", " ");
            String safeClient = client == null ? "unknown" : client.replaceAll("[\\r\\n\\t]", " ");
            String line = Instant.now() + "\t" + safeClient + '\t' + entry.id() + '\t'
                    + safeName + '\t' + result + '\t' + durationMillis + '\t' + exitCode + System.lineSeparator();
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Auditing must not interrupt the SSH operation.
        }
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 chars without padding, which fit in a Bearer
     * header as they are.
     */
    private static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Rejects DNS-rebinding and cross-site attempts before the MCP SDK parses input. */
    private static final class McpAuthFilter implements Filter {
        private final Supplier<String> tokenSupplier;
        private final IntSupplier portSupplier;

        private McpAuthFilter(Supplier<String> tokenSupplier, IntSupplier portSupplier) {
            this.tokenSupplier = tokenSupplier;
            this.portSupplier = portSupplier;
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            // The origin checks run first (403), then the token check (401), so requests from
            // outside the allowed origins learn nothing about the token.
            if (!validateLoopbackRequest(request)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            String expectedToken = tokenSupplier.get();
            String authorization = request.getHeader("Authorization");
            // Without an Authorization header, or one that does not begin with "Bearer "
            // (case-sensitive), the supplied token is empty and will not match.
            String suppliedToken = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : "";
            // MessageDigest.isEqual does not stop at the first differing byte, so timing does not
            // show how much of a guess matched. A null expected token rejects every request.
            if (expectedToken == null || !MessageDigest.isEqual(
                    expectedToken.getBytes(StandardCharsets.UTF_8),
                    suppliedToken.getBytes(StandardCharsets.UTF_8))) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            chain.doFilter(servletRequest, servletResponse);
        }

        private boolean validateLoopbackRequest(HttpServletRequest request) {
            try {
                int currentPort = portSupplier.getAsInt();
                // The address is numeric, so getByName parses it without a DNS lookup.
                if (!InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
                    return false;
                }
                String hostHeader = request.getHeader("Host");
                if (hostHeader == null) {
                    return false;
                }
                String host = hostHeader.toLowerCase(Locale.ROOT);
                // Only these four forms pass, compared in lower case. With port 51234,
                // "LOCALHOST:51234" passes, but "localhost:8080" or any other host name is
                // rejected, which blocks DNS rebinding.
                if (!host.equals("127.0.0.1:" + currentPort)
                        && !host.equals("localhost:" + currentPort)
                        && !host.equals("127.0.0.1")
                        && !host.equals("localhost")) {
                    return false;
                }
                String origin = request.getHeader("Origin");
                // Clients that send no Origin, which is usual outside browsers, pass this step.
                if (origin == null || origin.isBlank()) return true;
                URI uri = URI.create(origin);
                return "http".equalsIgnoreCase(uri.getScheme())
                        && ("127.0.0.1".equals(uri.getHost()) || "localhost".equalsIgnoreCase(uri.getHost()))
                        && (uri.getPort() == -1 || uri.getPort() == currentPort)
                        && (uri.getRawPath() == null || uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()));
            } catch (Exception e) {
                // Any parse failure, such as a malformed Origin that makes URI.create throw, ends
                // as 403.
                return false;
            }
        }
    }
}
