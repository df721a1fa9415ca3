// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.Font;

/** The look of the terminal; the widget reads it at every paint. */
public class DefaultSettingsProvider {
    public Font getTerminalFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, 14);
    }

    public float getTerminalFontSize() {
        return 14;
    }

    public TextStyle getDefaultStyle() {
        return new TextStyle(new TerminalColor(0, 0, 0), new TerminalColor(255, 255, 255));
    }

    public TextStyle getSelectionColor() {
        return new TextStyle(new TerminalColor(255, 255, 255), new TerminalColor(0, 0, 255));
    }
}
