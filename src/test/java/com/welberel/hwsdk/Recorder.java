/*
 * Collects terminal notifications for tests in a queue that a test reads in order, with a timeout.
 * Each entry is {kind, event, whether it arrived on the AWT dispatch thread}, so a test can check
 * both what came and on which thread.
 */
package com.welberel.hwsdk;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A caller's listener that keeps each notification, named by its method, in arrival order. */
class Recorder extends TerminalAdapter implements MultiTerminalListener {
    /**
     * Filled on the event thread and read by the test thread; the blocking queue hands the entries
     * from one to the other.
     */
    final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
    /**
     * The result code handed back to the terminal for each card. It is volatile because the test
     * thread sets it and the event thread reads it.
     */
    volatile int answer;

    private void got(String kind, TerminalEvent e) {
        got.add(new Object[] {kind, e, EventQueue.isDispatchThread()});
    }

    /** The next notification, which must be of that kind. */
    TerminalEvent next(String kind) throws InterruptedException {
        return (TerminalEvent) nextRaw(kind)[1];
    }

    Object[] nextRaw(String kind) throws InterruptedException {
        // Waits up to five seconds and fails with the kind that didn't arrive; a notification of a
        // different kind arriving first also fails.
        Object[] g = got.poll(5, TimeUnit.SECONDS);
        assertNotNull(g, "no " + kind + " notification");
        assertEquals(kind, g[0]);
        return g;
    }

    void nothingMore() throws InterruptedException {
        // Waits 300 ms for anything. The message lambda, and so its read of g, runs only when an
        // entry did arrive.
        Object[] g = got.poll(300, TimeUnit.MILLISECONDS);
        assertNull(g, () -> "unexpected " + g[0]);
    }

    @Override public void keyboardEntered(TerminalEvent e) { got("keyboard", e); }
    @Override public void iButtonEntered(TerminalEvent e) { got("iButton", e); }
    /**
     * Sets the answer before queueing, so resultCode is in place when the listener returns.
     */
    @Override public void cardEntered(TerminalEvent e) { e.resultCode = answer; got("card", e); }
    @Override public void imageArrived(TerminalEvent e) { got("image", e); }
    @Override public void templateArrived(TerminalEvent e) { got("template", e); }
    @Override public void sensorChanged(TerminalEvent e) { got("sensor", e); }
    @Override public void turnstileAction(TerminalEvent e) { got("turnstile", e); }
    @Override public void heartbeatTimeout(TerminalEvent e) { got("heartbeatTimeout", e); }
    @Override public void transferring(TerminalEvent e) { got("transferring", e); }
    @Override public void offlineEventArrived(TerminalEvent e) { got("offline", e); }
    @Override public void error(TerminalEvent e) { got("error", e); }
}
