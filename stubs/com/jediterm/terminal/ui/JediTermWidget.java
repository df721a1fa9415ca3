// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.terminal.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;

/**
 * A terminal: start() reads the connector on a daemon thread into the buffer, typed keys go to the
 * connector, and a change of the panel's size in cells reaches the connector's resize.
 */
public class JediTermWidget extends JPanel {
    private final TerminalTextBuffer buffer;
    private final TerminalPanel panel;
    private volatile TtyConnector connector;
    private volatile Thread reader;
    private int sentColumns, sentRows;

    public JediTermWidget(int columns, int lines, DefaultSettingsProvider settings) {
        super(new BorderLayout());
        buffer = new TerminalTextBuffer(columns, lines);
        JScrollBar scrollBar = createScrollBar();
        panel = new TerminalPanel(settings, buffer, scrollBar);
        add(panel, BorderLayout.CENTER);
        add(scrollBar, BorderLayout.EAST);
        // Tab goes to the shell, not to focus traversal.
        setFocusTraversalKeysEnabled(false);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                String keys = pressedKeys(event);
                if (keys != null) {
                    send(keys);
                    event.consume();
                }
            }

            @Override
            public void keyTyped(KeyEvent event) {
                char c = event.getKeyChar();
                if (c >= ' ' && c != '\u007f' && c != KeyEvent.CHAR_UNDEFINED && !event.isControlDown() && !event.isMetaDown())
                    send(String.valueOf(c));
            }
        });
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                requestFocusInWindow();
            }
        });
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                sendSize();
            }
        });
    }

    protected JScrollBar createScrollBar() {
        return new JScrollBar(JScrollBar.VERTICAL);
    }

    public void setTtyConnector(TtyConnector connector) {
        this.connector = connector;
    }

    public TtyConnector getTtyConnector() {
        return connector;
    }

    public TerminalTextBuffer getTerminalTextBuffer() {
        return buffer;
    }

    public TerminalPanel getTerminalPanel() {
        return panel;
    }

    /** Reads the current connector until stop(), or until its stream ends; may run again later. */
    public void start() {
        TtyConnector source = connector;
        Thread thread = new Thread(() -> {
            char[] chars = new char[4096];
            try {
                for (int count; (count = source.read(chars, 0, chars.length)) >= 0 && reader == Thread.currentThread(); ) {
                    buffer.process(chars, count);
                    panel.changed();
                }
            } catch (IOException ignored) {
            }
        }, "terminal-reader");
        thread.setDaemon(true);
        reader = thread;
        thread.start();
        sentColumns = sentRows = 0;
        sendSize();
    }

    public void stop() {
        reader = null;
    }

    /**
     * Enter is sent as LF, which a PTY and a plain local shell both take as the end of a line.
     * Ctrl+V sends the clipboard's text and Ctrl+Shift+C copies the selection. Any other
     * Ctrl+letter gives its control code unless the window binds it as a shortcut.
     */
    private String pressedKeys(KeyEvent event) {
        int modifiers = event.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        int code = event.getKeyCode();
        if (modifiers == InputEvent.CTRL_DOWN_MASK && code == KeyEvent.VK_V) {
            try {
                return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            } catch (Exception noText) {
                return null;
            }
        }
        if (modifiers == (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK) && code == KeyEvent.VK_C) {
            String selected = panel.selectedText();
            if (!selected.isEmpty())
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selected), null);
            return null;
        }
        if (modifiers == InputEvent.CTRL_DOWN_MASK && code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
            JRootPane root = getRootPane();
            return root != null && root.getInputMap(WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStrokeForEvent(event)) != null ? null : String.valueOf((char) (code - KeyEvent.VK_A + 1));
        }
        if ((modifiers & ~InputEvent.SHIFT_DOWN_MASK) != 0)
            return null;
        return switch (code) {
            case KeyEvent.VK_ENTER -> "\n";
            case KeyEvent.VK_BACK_SPACE -> "\u007f";
            case KeyEvent.VK_TAB -> "\t";
            case KeyEvent.VK_ESCAPE -> "\u001b";
            case KeyEvent.VK_UP -> "\u001b[A";
            case KeyEvent.VK_DOWN -> "\u001b[B";
            case KeyEvent.VK_RIGHT -> "\u001b[C";
            case KeyEvent.VK_LEFT -> "\u001b[D";
            default -> null;
        };
    }

    private void send(String keys) {
        TtyConnector target = connector;
        try {
            if (target != null)
                target.write(keys);
        } catch (IOException ignored) {
        }
    }

    private void sendSize() {
        TtyConnector target = connector;
        TermSize size = panel.termSize();
        if (target == null || size == null || size.getColumns() == sentColumns && size.getRows() == sentRows)
            return;
        sentColumns = size.getColumns();
        sentRows = size.getRows();
        buffer.resize(sentColumns, sentRows);
        panel.changed();
        target.resize(size);
    }
}
