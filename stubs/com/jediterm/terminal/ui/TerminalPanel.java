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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Paints the buffer's lines from the scroll bar's position, in the settings' font and default
 * style, both read at paint time. A mouse drag selects the text between the press and the
 * release, painted in the settings' selection colours.
 */
public final class TerminalPanel extends JComponent {
    private final DefaultSettingsProvider settings;
    private final TerminalTextBuffer buffer;
    private final JScrollBar scrollBar;
    /** The press and the drag point: a line of getAllLines() and a column boundary. */
    private int anchorLine, anchorColumn, dragLine, dragColumn;

    TerminalPanel(DefaultSettingsProvider settings, TerminalTextBuffer buffer, JScrollBar scrollBar) {
        this.settings = settings;
        this.buffer = buffer;
        this.scrollBar = scrollBar;
        scrollBar.addAdjustmentListener(event -> repaint());
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                anchorLine = dragLine = line(event);
                anchorColumn = dragColumn = column(event);
                repaint();
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                dragLine = line(event);
                dragColumn = column(event);
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private int line(MouseEvent event) {
        return scrollBar.getValue() + Math.max(0, event.getY()) / getFontMetrics(font()).getHeight();
    }

    private int column(MouseEvent event) {
        int width = getFontMetrics(font()).charWidth('W');
        return Math.max(0, event.getX() + width / 2) / width;
    }

    /** The selection's first line and column, then its last line and end column. */
    private int[] selection() {
        boolean forward = anchorLine < dragLine || anchorLine == dragLine && anchorColumn <= dragColumn;
        return forward ? new int[] {anchorLine, anchorColumn, dragLine, dragColumn} : new int[] {dragLine, dragColumn, anchorLine, anchorColumn};
    }

    /** The selected columns of line i, within its text. */
    private static int[] selected(int i, String line, int[] selection) {
        if (i < selection[0] || i > selection[2])
            return new int[] {0, 0};
        int to = Math.min(line.length(), i == selection[2] ? selection[3] : line.length());
        return new int[] {Math.min(to, i == selection[0] ? selection[1] : 0), to};
    }

    /** The selected text, its lines joined by line breaks. */
    String selectedText() {
        int[] selection = selection();
        List<String> lines = buffer.getAllLines();
        StringBuilder text = new StringBuilder();
        for (int i = selection[0]; i <= selection[2] && i < lines.size(); i++) {
            int[] range = selected(i, lines.get(i), selection);
            text.append(i > selection[0] ? "\n" : "").append(lines.get(i), range[0], range[1]);
        }
        return text.toString();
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
        TextStyle selectionStyle = settings.getSelectionColor();
        int[] selection = selection();
        for (int i = first, y = 0; i < lines.size() && y < getHeight(); i++, y += height) {
            String line = lines.get(i);
            int[] range = selected(i, line, selection);
            g.setColor(style.getForeground().toAwtColor());
            g.drawString(line, 0, y + metrics.getAscent());
            if (range[0] == range[1])
                continue;
            g.setColor(selectionStyle.getBackground().toAwtColor());
            g.fillRect(range[0] * width, y, (range[1] - range[0]) * width, height);
            g.setColor(selectionStyle.getForeground().toAwtColor());
            g.drawString(line.substring(range[0], range[1]), range[0] * width, y + metrics.getAscent());
        }
        g.setColor(style.getForeground().toAwtColor());
        g.drawRect(buffer.getCursorColumn() * width, (buffer.getHistorySize() + buffer.getCursorRow() - first) * height, width - 1, height - 1);
    }
}
