package com.belneno.pc;

import static com.belneno.pc.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Command snippets, the Guide and About dialogs, and the ANSI text pane. */
class ToolsTest {
    Main.BelneNoFrame frame;

    @BeforeEach void open() throws Exception { resetHome(); frame = frame(); }
    @AfterEach void closeFrame() throws Exception { close(frame); }

    void menu(String text) throws Exception {
        later(() -> { for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) for (int j = 0; j < frame.getJMenuBar().getMenu(i).getItemCount(); j++) {
            JMenuItem item = frame.getJMenuBar().getMenu(i).getItem(j);
            if (item != null && item.getText().equals(text)) { item.doClick(); return; }
        } });
    }

    void addSnippet(String name, String command) throws Exception {
        click(dialog("Command snippets"), "Add");
        answer("New snippet", "OK", name, command);
    }

    @Test void snippetsAreSavedInOrderAndRunInTheTab() throws Exception {
        menu("Command snippets");
        answer("Snippets", "OK");
        run(frame::openLocal);
        Main.TerminalPanel panel = edt(frame::currentTerminal);
        // Ctrl+Shift+P in the terminal opens the dialog through the menu item's shortcut.
        later(() -> panel.output.dispatchEvent(new KeyEvent(panel.output, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_P, KeyEvent.CHAR_UNDEFINED)));
        addSnippet("Greet", "echo snip-$((6*7))");
        addSnippet("Date", "date");
        addSnippet("  ", "ignored");
        JDialog first = dialog("Command snippets");
        run(first::dispose);
        assertEquals(List.of(new SnippetStore.Snippet("Greet", "echo snip-$((6*7))"), new SnippetStore.Snippet("Date", "date")), new SnippetStore().load());

        menu("Command snippets");
        JDialog dialog = dialog("Command snippets");
        @SuppressWarnings("unchecked") JList<SnippetStore.Snippet> list = find(dialog, JList.class, l -> true);
        assertEquals(2, edt(() -> list.getModel().getSize()));
        run(() -> list.setSelectedIndex(1));
        click(dialog, "Remove");
        assertEquals(List.of(new SnippetStore.Snippet("Greet", "echo snip-$((6*7))")), new SnippetStore().load());
        run(() -> list.setSelectedIndex(0));
        click(dialog, "Run");
        waitFor("snippet output", () -> panel.terminalText().contains("snip-42"));
    }

    @Test void guideAndAbout() throws Exception {
        menu("Getting started and session setup");
        JDialog guide = dialog("BelneNo Guide");
        assertTrue(edt(() -> find(guide, JEditorPane.class, p -> true).getText()).contains("Create your first SSH connection"));
        click(guide, "Close");
        menu("About BelneNo");
        assertTrue(message("About").startsWith("BelneNo 0.1.16"));
    }

    @Test void ansiTextPaneAppliesColoursCarriageReturnsAndCursorMoves() throws Exception {
        AnsiTextPane pane = edt(AnsiTextPane::new);
        run(() -> pane.append("plain \u001b[31mred\u001b[0m\r\nloading...\rdone\u001b[K\nab\u001b[1Dc\u001b]0;title\u0007\tz\n"));
        assertEquals("plain red\ndone\nac    z\n", edt(pane::getText));
        Color red = edt(() -> StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(7).getAttributes()));
        assertEquals(Color.RED, red);
        assertEquals(Main.TERMINAL_TEXT, edt(() -> StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(1).getAttributes())));
        // Cursor up: n lines up at the same column, stopping at the first line.
        AnsiTextPane up = edt(AnsiTextPane::new);
        run(() -> up.append("line-a\r\nline-b\r\n\u001b[2AL"));
        assertEquals("Line-a\nline-b\n", edt(up::getText));
        AnsiTextPane top = edt(AnsiTextPane::new);
        run(() -> top.append("top\r\n\u001b[1AT"));
        assertEquals("Top\n", edt(top::getText));
        // A bare reset ends bold and colour; a return applies before the erase that follows it.
        AnsiTextPane reset = edt(AnsiTextPane::new);
        run(() -> reset.append("\u001b[1;31mBold\u001b[mn\r\u001b[Kok"));
        assertEquals("ok", edt(reset::getText));
        assertFalse(edt(() -> StyleConstants.isBold(reset.getStyledDocument().getCharacterElement(0).getAttributes())));
        assertEquals(Main.TERMINAL_TEXT, edt(() -> StyleConstants.getForeground(reset.getStyledDocument().getCharacterElement(0).getAttributes())));
    }
}
