// Stand-in for the JediTerm terminal widget, which no reachable registry serves: written from
// BelneNo's own calls, with only the members BelneNo uses (see README.md).
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;

import java.io.IOException;

/** The other end of a terminal: a process or a remote shell. */
public interface TtyConnector {
    int read(char[] buffer, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(String string) throws IOException;

    boolean isConnected();

    int waitFor() throws InterruptedException;

    boolean ready() throws IOException;

    String getName();

    void close();

    /** Called when the widget's size in cells changes; a connector without a PTY ignores it. */
    default void resize(TermSize termSize) {
    }
}
