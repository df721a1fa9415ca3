// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.terminal;

public final class TextStyle {
    private final TerminalColor foreground, background;

    public TextStyle(TerminalColor foreground, TerminalColor background) {
        this.foreground = foreground;
        this.background = background;
    }

    public TerminalColor getForeground() {
        return foreground;
    }

    public TerminalColor getBackground() {
        return background;
    }
}
