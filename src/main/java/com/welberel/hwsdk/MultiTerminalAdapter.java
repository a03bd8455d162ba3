/*
 * Gives an empty body to every MultiTerminalListener callback, including error and
 * offlineEventArrived. A subclass can then override only the events it cares about. Every event it
 * does not override is simply ignored.
 */
package com.welberel.hwsdk;

public class MultiTerminalAdapter implements MultiTerminalListener {
    @Override
    public void error(TerminalEvent e) {}
    @Override
    public void cardEntered(TerminalEvent e) {}
    @Override
    public void heartbeatTimeout(TerminalEvent e) {}
    @Override
    public void iButtonEntered(TerminalEvent e) {}
    @Override
    public void imageArrived(TerminalEvent e) {}
    @Override
    public void keyboardEntered(TerminalEvent e) {}
    @Override
    public void sensorChanged(TerminalEvent e) {}
    @Override
    public void templateArrived(TerminalEvent e) {}
    @Override
    public void turnstileAction(TerminalEvent e) {}
    @Override
    public void transferring(TerminalEvent e) {}

    @Override
    public void offlineEventArrived(TerminalEvent e) {

    }
}
