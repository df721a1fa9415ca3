// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.terminal.emulator;

import com.jediterm.core.Color;

/** The sixteen indexed ANSI colours. */
public abstract class ColorPalette {
    protected abstract Color getForegroundByColorIndex(int index);

    protected abstract Color getBackgroundByColorIndex(int index);
}
