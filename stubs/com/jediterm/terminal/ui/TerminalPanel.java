// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.terminal.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Paints the buffer's lines from the scroll bar's position, in the settings' font and default
 * style, both read at paint time.
 */
public final class TerminalPanel extends JComponent {
    private final DefaultSettingsProvider settings;
    private final TerminalTextBuffer buffer;
    private final JScrollBar scrollBar;

    TerminalPanel(DefaultSettingsProvider settings, TerminalTextBuffer buffer, JScrollBar scrollBar) {
        this.settings = settings;
        this.buffer = buffer;
        this.scrollBar = scrollBar;
        scrollBar.addAdjustmentListener(event -> repaint());
    }

    /** Empties the screen and the history. */
    public void clearBuffer() {
        buffer.clear();
        changed();
    }

    /** Follows new output with the scroll bar unless the user has scrolled back. */
    void changed() {
        SwingUtilities.invokeLater(() -> {
            int history = buffer.getHistorySize();
            boolean atEnd = scrollBar.getValue() + scrollBar.getVisibleAmount() >= scrollBar.getMaximum();
            scrollBar.setValues(atEnd ? history : Math.min(scrollBar.getValue(), history), buffer.getRows(), 0, history + buffer.getRows());
            repaint();
        });
    }

    private Font font() {
        return settings.getTerminalFont().deriveFont(settings.getTerminalFontSize());
    }

    /** The size in cells that fits the panel, or null before it is laid out. */
    TermSize termSize() {
        if (getWidth() <= 0 || getHeight() <= 0)
            return null;
        FontMetrics metrics = getFontMetrics(font());
        return new TermSize(Math.max(1, getWidth() / metrics.charWidth('W')), Math.max(1, getHeight() / metrics.getHeight()));
    }

    @Override
    protected void paintComponent(Graphics g) {
        TextStyle style = settings.getDefaultStyle();
        g.setColor(style.getBackground().toAwtColor());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font());
        FontMetrics metrics = g.getFontMetrics();
        int height = metrics.getHeight(), width = metrics.charWidth('W'), first = scrollBar.getValue();
        List<String> lines = buffer.getAllLines();
        g.setColor(style.getForeground().toAwtColor());
        for (int i = first, y = 0; i < lines.size() && y < getHeight(); i++, y += height)
            g.drawString(lines.get(i), 0, y + metrics.getAscent());
        g.drawRect(buffer.getCursorColumn() * width, (buffer.getHistorySize() + buffer.getCursorRow() - first) * height, width - 1, height - 1);
    }
}
