// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.terminal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen, a fixed number of rows that scroll into the history. Printable characters, CR, LF,
 * backspace and tab are applied; escape sequences (CSI, OSC and the rest) are read and dropped.
 * LF also returns to the first column, since a local shell without a PTY sends bare LFs.
 */
public final class TerminalTextBuffer {
    private static final int TEXT = 0, ESCAPE = 1, CSI = 2, OSC = 3, OSC_ESCAPE = 4;

    /** The lines that scrolled off the top of the screen. */
    public final class History {
        private final List<String> lines = new ArrayList<>();

        /** Each line followed by a line break. */
        public String getLines() {
            synchronized (TerminalTextBuffer.this) {
                StringBuilder out = new StringBuilder();
                lines.forEach(line -> out.append(line).append('\n'));
                return out.toString();
            }
        }
    }

    private final History history = new History();
    private final List<StringBuilder> screen = new ArrayList<>();
    private int columns, rows, row, column, state;

    public TerminalTextBuffer(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        clear();
    }

    public History getHistoryBuffer() {
        return history;
    }

    /** Each screen row followed by a line break. */
    public synchronized String getScreenLines() {
        StringBuilder out = new StringBuilder();
        screen.forEach(line -> out.append(line).append('\n'));
        return out.toString();
    }

    /** History and screen lines together, the first screen line at index getHistorySize(). */
    public synchronized List<String> getAllLines() {
        List<String> all = new ArrayList<>(history.lines);
        screen.forEach(line -> all.add(line.toString()));
        return all;
    }

    public synchronized int getHistorySize() {
        return history.lines.size();
    }

    public synchronized int getRows() {
        return rows;
    }

    public synchronized int getCursorRow() {
        return row;
    }

    public synchronized int getCursorColumn() {
        return column;
    }

    public synchronized void clear() {
        history.lines.clear();
        screen.clear();
        for (int i = 0; i < rows; i++)
            screen.add(new StringBuilder());
        row = column = 0;
        state = TEXT;
    }

    /** Shrinking pushes the top rows into the history while the cursor is below them. */
    public synchronized void resize(int columns, int rows) {
        this.columns = columns;
        while (screen.size() > rows) {
            if (row > 0) {
                history.lines.add(screen.remove(0).toString());
                row--;
            } else
                screen.remove(screen.size() - 1);
        }
        while (screen.size() < rows)
            screen.add(new StringBuilder());
        this.rows = rows;
        column = Math.min(column, columns - 1);
    }

    public synchronized void process(char[] chars, int count) {
        for (int i = 0; i < count; i++) {
            char c = chars[i];
            switch (state) {
                // Intermediate bytes (space to '/') keep the sequence open until its final byte.
                case ESCAPE -> state = c == '[' ? CSI : c == ']' ? OSC : c >= ' ' && c <= '/' ? ESCAPE : TEXT;
                case CSI -> state = c >= '@' && c <= '~' ? TEXT : CSI;
                case OSC -> state = c == '\u0007' ? TEXT : c == '\u001b' ? OSC_ESCAPE : OSC;
                case OSC_ESCAPE -> state = c == '\\' ? TEXT : OSC;
                default -> apply(c);
            }
        }
    }

    private void apply(char c) {
        if (c == '\u001b')
            state = ESCAPE;
        else if (c == '\r')
            column = 0;
        else if (c == '\n') {
            column = 0;
            lineFeed();
        } else if (c == '\b')
            column = Math.max(0, column - 1);
        else if (c == '\t')
            column = Math.min(columns - 1, (column / 8 + 1) * 8);
        else if (c >= ' ' && c != '\u007f') {
            if (column >= columns) {
                column = 0;
                lineFeed();
            }
            StringBuilder line = screen.get(row);
            while (line.length() < column)
                line.append(' ');
            if (column < line.length())
                line.setCharAt(column, c);
            else
                line.append(c);
            column++;
        }
    }

    private void lineFeed() {
        if (++row < rows)
            return;
        history.lines.add(screen.remove(0).toString());
        screen.add(new StringBuilder());
        row = rows - 1;
    }
}
