package com.belneno.pc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Command snippets, one tab-separated name and command per line, kept like the session profiles. */
final class SnippetStore {
    record Snippet(String name, String command) {}

    private final Path file = Paths.get(System.getProperty("user.home"), ".belneno", "snippets.properties");

    /**
     * A missing or unreadable file gives an empty list. Lines without a tab are skipped, and a
     * command keeps any tabs after the first one.
     */
    List<Snippet> load() {
        List<Snippet> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line; while ((line = reader.readLine()) != null) { String[] p = line.split("\\t", 2); if (p.length == 2) out.add(new Snippet(p[0], p[1])); }
        } catch (Exception ignored) {}
        return out;
    }

    /** The whole file is rewritten on each save, and IO errors are dropped without notice. */
    void save(List<Snippet> snippets) {
        try { Files.createDirectories(file.getParent()); try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            for (Snippet s : snippets) writer.write(s.name() + "\t" + s.command() + "\n");
        } } catch (IOException ignored) {}
    }
}
