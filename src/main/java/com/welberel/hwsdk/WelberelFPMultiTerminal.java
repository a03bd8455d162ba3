/*
 * Keeps an ordered list of terminals and drives them as a group; terminals come from native
 * discovery or are added by serial number and IP address. Each added terminal gets one shared
 * inner listener that passes its events on to every registered MultiTerminalListener. Each
 * terminal also takes this collection's image-event and thread-event settings. A terminal's
 * itemIndex must equal its list position, so every removal and sort renumbers the list. Errors
 * raised in activateAll go to the listeners' error callbacks and are then rethrown, unless
 * continueOnError is set.
 */
package com.welberel.hwsdk;

import java.awt.EventQueue;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class WelberelFPMultiTerminal implements Iterable<WelberelFPTerminal> {
    /**
     * No Java method in this class reads or writes it.
     */
    private long nativeData = 0;
    private Vector<WelberelFPTerminal> terminalList = new Vector<WelberelFPTerminal>();
    /**
     * A single instance shared by all added terminals; it passes their events on to listenerList.
     */
    private MultiplexListener multiplexListener = new MultiplexListener();
    private Vector<MultiTerminalListener> listenerList = new Vector<MultiTerminalListener>();
    /**
     * When true, activateAll reports a failing terminal to the listeners and moves on to the next
     * one instead of rethrowing.
     */
    private boolean continueOnError = false;
    /**
     * Copied into each terminal as it is added; setImageEventActive also pushes a change to
     * terminals already in the list.
     */
    private boolean imageEventActive;
    /**
     * Applied only at activation and only when true; setting it false never turns monitoring off
     * on a terminal.
     */
    private boolean monitorHeartbeat;
    /**
     * Copied into terminals; when false, fireError posts error callbacks to the AWT event thread
     * unless it is already running on that thread.
     */
    private boolean threadEvent = true;

    static {
        // Runs once, when the class is initialized, before any native method such as discoverAllN
        // can be called.
        HwLibrary.load();
    }

    public void setMonitorHeartbeat(boolean value) {
        this.monitorHeartbeat = value;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    public void setContinueOnError(boolean value) {
        this.continueOnError = value;
    }

    @Override
    protected void finalize() throws Throwable {
        // The finally block makes sure super.finalize still runs if a setActive(false) call
        // throws.
        try {
            for (WelberelFPTerminal t : this)
                t.setActive(false);
        } finally {
            super.finalize();
        }
    }

    /**
     * Always appends a new terminal, even when one with the same serial number exists. itemIndex
     * is the list size before the append, so a fourth terminal added to a list of three gets index
     * 3.
     */
    public WelberelFPTerminal add(String serialNumber, String ipAddress) {
        WelberelFPTerminal t = new WelberelFPTerminal();
        t.setSerialNumber(serialNumber);
        t.setIPAddress(ipAddress);
        t.addTerminalListener(multiplexListener);
        t.setImageEventActive(imageEventActive);
        t.setThreadEvent(threadEvent);
        t.itemIndex = terminalList.size();
        terminalList.add(t);
        return t;
    }

    /**
     * The serial number lookup ignores case; if a terminal is found, its IP address is left as it
     * was.
     */
    public WelberelFPTerminal addOrGet(String serialNumber, String ipAddress) {
        WelberelFPTerminal t = findTerminal(serialNumber);
        if (t == null)
            t = add(serialNumber, ipAddress);
        return t;
    }

    /**
     * Matches serial numbers case-sensitively, unlike findTerminal, and removes only the first
     * match. The break stops iteration over the list that was just changed. If nothing matches,
     * index ends at the list size and the renumbering does nothing.
     */
    public void remove(String serialNumber) {
        int index = 0;
        for (WelberelFPTerminal terminal : terminalList) {
            if (terminal.getSerialNumber().equals(serialNumber)) {
                terminalList.remove(index);
                break;
            }
            index++;
        }
        // Example: removing position 1 of four terminals moves the old positions 2 and 3 down, and
        // they get itemIndex 1 and 2.
        for (; index < terminalList.size(); index++)
            terminalList.get(index).itemIndex = index;
    }

    public void removeAt(int index) {
        // An index out of range is ignored without any error.
        if (index < 0 || index >= terminalList.size())
            return;
        terminalList.remove(index);
        for (; index < terminalList.size(); index++)
            terminalList.get(index).itemIndex = index;
    }

    /**
     * Returns the first terminal in list order whose serial number matches, ignoring case, or null
     * if none matches.
     */
    public WelberelFPTerminal findTerminal(String serialNumber) {
        for (WelberelFPTerminal terminal : terminalList) {
            String sn = terminal.getSerialNumber();
            if (sn.equalsIgnoreCase(serialNumber))
                return terminal;
        }
        return null;
    }

    public int count() {
        return terminalList.size();
    }

    public int countActive() {
        int result = 0;
        for (WelberelFPTerminal terminal : terminalList) {
            if (terminal.isActive())
                result++;
        }
        return result;
    }

    /**
     * No range check here, unlike removeAt; Vector.get throws for a bad index.
     */
    public WelberelFPTerminal terminalAt(int index) { return terminalList.get(index); }

    /**
     * A failure is reported through fireError first, so listeners see the error even when it is
     * then rethrown.
     */
    public void activateAll() {
        for (WelberelFPTerminal terminal : terminalList) {
            try {
                activate(terminal, true);
            }
            catch(WelberelHwException e) {
                fireError(terminal, e, "activateAll");
                if (!continueOnError)
                    throw (e);
            }
        }
    }

    public void deactivateAll() {
        // There is no error handling, so an exception stops the loop and later terminals are not
        // deactivated.
        for (WelberelFPTerminal terminal : terminalList)
            activate(terminal, false);
    }

    public void clear() {
        // If deactivation throws, the list is left unchanged.
        deactivateAll();
        terminalList.clear();
    }

    /**
     * Matches by reference, not by serial number; an object that is not in the list changes
     * nothing.
     */
    public void setTerminalActive(Object obj, boolean active) {
        for (WelberelFPTerminal terminal : terminalList) {
            if (terminal == obj)
                activate(terminal, active);
        }
    }

    private void activate(WelberelFPTerminal terminal, boolean active) {
        terminal.setActive(active);
        // The version query and heartbeat setup happen only after activation; deactivation only
        // calls setActive(false).
        if (active) {
            terminal.queryVersion();
            if (monitorHeartbeat)
                terminal.setMonitorHeartbeat(true);
        }
    }

    public void setCardFormatAll(CardFormat format) {
        for (WelberelFPTerminal terminal : terminalList)
            terminal.setCardFormat(format);
    }

    @Override
    public Iterator<WelberelFPTerminal> iterator() {
        return terminalList.iterator();
    }

    public int discoverAll() {
        // Drops the current terminals without deactivating them, runs native discovery, sorts by
        // serial number and returns the resulting count.
        terminalList.clear();
        discoverAllN();
        sortBySerialNumber();
        return terminalList.size();
    }

    public native void discoverAllN();

    /**
     * Synchronized on this collection, and goes through addOrGet so a serial number seen twice
     * gives one entry.
     */
    private synchronized void addInternal(String serialNumber, String ipAddress) {
        addOrGet(serialNumber, ipAddress);
    }

    public void sortBySerialNumber() {
        // Uses the parsed serial numbers when both terminals have one, otherwise compares the
        // serial strings.
        Collections.sort(terminalList, new Comparator<WelberelFPTerminal>() {
            @Override
            public int compare(WelberelFPTerminal o1, WelberelFPTerminal o2) {
                SerialNumber s1 = o1.getSerialNumberStruct();
                SerialNumber s2 = o2.getSerialNumberStruct();
                if (s1 != null && s2 != null)
                    return s1.compareTo(s2);
                else {
                    String sn1 = o1.getSerialNumber();
                    String sn2 = o2.getSerialNumber();
                    return sn1.compareTo(sn2);
                }
            }
        });
        adjustItemIndexes();
    }

    /**
     * getByName may need a name lookup for host names; if either address fails to resolve, the
     * pair counts as equal.
     */
    public void sortByIPAddress() {
        Collections.sort(terminalList, new Comparator<WelberelFPTerminal>() {
            @Override
            public int compare(WelberelFPTerminal o1, WelberelFPTerminal o2) {
                InetAddress ip1, ip2;
                try {
                    ip1 = InetAddress.getByName(o1.getIPAddress());
                    ip2 = InetAddress.getByName(o2.getIPAddress());
                } catch (UnknownHostException e) {
                    return 0;
                }
                byte[] address1 = ip1.getAddress();
                byte[] address2 = ip2.getAddress();

                // compare octets as unsigned values
                for (int i = 0; i < 4; i++) {
                    int r = (address1[i] & 0xFF) - (address2[i] & 0xFF);
                    if (r != 0)
                        return r;
                }
                return 0;
            }
        });
        adjustItemIndexes();
    }

    /**
     * Restores the rule that itemIndex equals the list position after a reorder.
     */
    private void adjustItemIndexes() {
        for (int i = 0; i < terminalList.size(); i++)
            terminalList.get(i).itemIndex = i;
    }

    public boolean isThreadEvent() {
        return threadEvent;
    }

    public void setThreadEvent(boolean value) {
        // Stored for terminals added later and also pushed to the current ones.
        threadEvent = value;
        for (WelberelFPTerminal terminal : terminalList)
            terminal.setThreadEvent(value);
    }

    public boolean isImageEventActive() {
        return imageEventActive;
    }

    public void setImageEventActive(boolean value) {
        imageEventActive = value;
        for (WelberelFPTerminal terminal : terminalList)
            terminal.setImageEventActive(value);
    }

    /**
     * Duplicates are allowed, so a listener added twice gets every event twice; remove takes out
     * one occurrence.
     */
    public void addTerminalListener(MultiTerminalListener listener) { listenerList.add(listener); }

    public void removeTerminalListener(MultiTerminalListener listener) { listenerList.remove(listener); }

    /**
     * Builds one event holding the exception message and the routine name. When threadEvent is
     * true or the caller is already on the AWT event thread, listeners are called directly.
     * Otherwise each call is queued with invokeLater and runs after this method returns, possibly
     * after activateAll has rethrown.
     */
    private void fireError(WelberelFPTerminal terminal, Exception exc, String routine) {
        final TerminalEvent e = new TerminalEvent(terminal);
        e.errorMessage = exc.getMessage();
        e.errorRoutine = routine;
        for (final MultiTerminalListener listener : listenerList) {
            if (threadEvent || EventQueue.isDispatchThread()) {
                listener.error(e);
            } else {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        listener.error(e);
                    }
                });
            }
        }
    }

    /**
     * Each callback passes the terminal's event on unchanged to the listeners, in registration
     * order, on the same thread the terminal used. Errors do not pass through here; they reach
     * listeners only through fireError.
     */
    private class MultiplexListener implements TerminalListener2 {
        @Override
        public void cardEntered(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.cardEntered(e);
        }

        @Override
        public void iButtonEntered(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.iButtonEntered(e);
        }

        @Override
        public void imageArrived(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.imageArrived(e);
        }

        @Override
        public void keyboardEntered(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.keyboardEntered(e);
        }

        @Override
        public void sensorChanged(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.sensorChanged(e);
        }

        @Override
        public void heartbeatTimeout(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.heartbeatTimeout(e);
        }

        @Override
        public void turnstileAction(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.turnstileAction(e);
        }

        @Override
        public void templateArrived(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.templateArrived(e);
        }

        @Override
        public void transferring(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.transferring(e);
        }

        @Override
        public void offlineEventArrived(TerminalEvent e) {
            for (MultiTerminalListener listener : listenerList)
                listener.offlineEventArrived(e);
        }
    }
}
