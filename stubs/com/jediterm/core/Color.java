// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.core;

/** An RGB colour of the terminal's palette. */
public final class Color {
    private final int rgb;

    public Color(int rgb) {
        this.rgb = rgb;
    }
}
