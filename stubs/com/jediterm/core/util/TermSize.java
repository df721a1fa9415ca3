// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.core.util;

/** A terminal size in character cells. */
public final class TermSize {
    private final int columns, rows;

    public TermSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
