// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.terminal;

public final class TerminalColor {
    private final java.awt.Color color;

    public TerminalColor(int red, int green, int blue) {
        color = new java.awt.Color(red, green, blue);
    }

    public java.awt.Color toAwtColor() {
        return color;
    }
}
