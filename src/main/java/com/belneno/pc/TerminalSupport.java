/*
 * Supplies the appearance and local-process plumbing for a JediTerm terminal. It provides a
 * sixteen-colour dark palette and settings that take the font and size from Main. It also defines
 * a widget subclass with a slim, buttonless scroll bar and a TtyConnector that bridges a child
 * process's streams. The widget draws through Settings, and the connector moves text between the
 * terminal and the process as UTF-8 in both directions.
 */
package com.belneno.pc;

import com.jediterm.core.Color;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;

import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicScrollBarUI;

final class TerminalSupport
{
    private TerminalSupport()
    {
    }

    private static final ColorPalette DARK_PALETTE = new ColorPalette()
    {
        // Sixteen entries indexed 0 to 15; any other index throws ArrayIndexOutOfBoundsException.
        private final Color[] colors =
        {
                new Color(0x0C111B), new Color(0xFF616E), new Color(0x73D994), new Color(0xE8C66A),
                new Color(0x4DB8FF), new Color(0xC897F5), new Color(0x59D5DB), new Color(0xDCE2EE),
                new Color(0x8490A3), new Color(0xFF8590), new Color(0x96EBAD), new Color(0xF5DB8E),
                new Color(0x82CEFF), new Color(0xDEB5FF), new Color(0x8AE7EB), new Color(0xFFFFFF)
        };

        // Foreground and background read the same table, so an index yields the same colour in
        // either role.
        protected Color getForegroundByColorIndex(int index) { return colors[index]; }
        protected Color getBackgroundByColorIndex(int index) { return colors[index]; }
    };

    static final class Settings extends DefaultSettingsProvider
    {
        /**
         * The background here equals palette entry 0, since 0x0C111B splits into 12, 17, 27; the
         * scroll bar track below uses the same values.
         */
        private static final TextStyle DEFAULT_STYLE = new TextStyle(
                new TerminalColor(232, 236, 245), new TerminalColor(12, 17, 27));

        public Font getTerminalFont()
        {
            // Font and size are read from Main on each call rather than cached in the settings
            // object.
            return Main.mono();
        }

        public float getTerminalFontSize()
        {
            return Main.terminalFontSize;
        }

        public TextStyle getDefaultStyle()
        {
            return DEFAULT_STYLE;
        }

        public ColorPalette getTerminalColorPalette()
        {
            return DARK_PALETTE;
        }

        public TextStyle getSelectionColor()
        {
            // A new style object is built on every call.
            return new TextStyle(new TerminalColor(255, 255, 255), new TerminalColor(105, 82, 153));
        }

        public boolean useInverseSelectionColor()
        {
            // With false, selected cells use the explicit colours above instead of swapping each
            // cell's own foreground and background.
            return false;
        }
    }

    static final class Widget extends JediTermWidget
    {
        Widget()
        {
            // Starts with a grid of 120 columns by 40 rows and the settings defined in this file.
            super(120, 40, new Settings());
        }

        protected JScrollBar createScrollBar()
        {
            JScrollBar bar = new JScrollBar(JScrollBar.VERTICAL);
            // Only the 8-pixel width matters; the layout decides the height of a vertical bar.
            bar.setPreferredSize(new Dimension(8, 0));
            bar.setOpaque(false);
            bar.setUI(new BasicScrollBarUI()
            {
                @Override
                protected JButton createDecreaseButton(int orientation)
                {
                    // Both arrow buttons are zero-sized, so the bar shows only its track and
                    // thumb.
                    return blankButton();
                }

                @Override
                protected JButton createIncreaseButton(int orientation)
                {
                    return blankButton();
                }

                private JButton blankButton()
                {
                    JButton button = new JButton();
                    button.setPreferredSize(new Dimension(0, 0));
                    button.setMinimumSize(new Dimension(0, 0));
                    button.setMaximumSize(new Dimension(0, 0));
                    return button;
                }

                @Override
                protected void configureScrollBarColors()
                {
                    // Every thumb shade gets one colour so the thumb draws flat, and the track
                    // matches the terminal background.
                    thumbColor = new java.awt.Color(89, 91, 105);
                    thumbHighlightColor = thumbColor;
                    thumbDarkShadowColor = thumbColor;
                    thumbLightShadowColor = thumbColor;
                    trackColor = new java.awt.Color(12, 17, 27);
                }
            });
            return bar;
        }
    }

    static final class ProcessConnector implements TtyConnector
    {
        private final Process process;
        private final Reader reader;
        private final OutputStream writer;

        ProcessConnector(Process process)
        {
            this.process = process;
            // Output is decoded as UTF-8, the same encoding both write methods use.
            this.reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            this.writer = process.getOutputStream();
        }

        public int read(char[] buf, int offset, int length) throws IOException
        {
            // Returns -1 at end of stream, as Reader.read does.
            return reader.read(buf, offset, length);
        }

        public void write(byte[] bytes) throws IOException
        {
            writer.write(bytes);
            // Flushing after each write pushes input to the process at once instead of leaving it
            // in the stream's buffer.
            writer.flush();
        }

        @Override
        public void write(String string) throws IOException
        {
            writer.write(string.getBytes(StandardCharsets.UTF_8));
            writer.flush();
        }

        public boolean isConnected()
        {
            // Connection state follows whether the process is alive, not the state of its streams.
            return process.isAlive();
        }

        public int waitFor() throws InterruptedException
        {
            return process.waitFor();
        }

        public boolean ready() throws IOException
        {
            // True only when the reader can return characters without blocking.
            return reader.ready();
        }

        public String getName()
        {
            return "BelneNo local";
        }

        public void close()
        {
            // Ends the child process with destroy and returns without waiting for it to exit.
            process.destroy();
        }
    }
}
