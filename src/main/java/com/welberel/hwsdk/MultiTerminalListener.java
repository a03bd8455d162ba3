/*
 * Adds an error callback to the events of a terminal listener.
 */
package com.welberel.hwsdk;

public interface MultiTerminalListener extends TerminalListener {
    void error(TerminalEvent e);
}
