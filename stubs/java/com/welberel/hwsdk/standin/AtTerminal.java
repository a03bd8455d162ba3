package com.welberel.hwsdk.standin;

import com.welberel.hwsdk.CardType;
import com.welberel.hwsdk.HwLibrary;
import com.welberel.hwsdk.WelberelFPTerminal;

/**
 * STAND-IN, not the vendor's code: what a person does at a Welberel terminal, for tests and tries.
 * The natives are in stubs/nkhwsdkjava.c; each makes the event that the terminal would send and
 * hands it to the connected WelberelFPTerminal.
 */
public class AtTerminal {
    static {
        HwLibrary.load();
    }

    private AtTerminal() {}

    /** Keys typed on the keypad, cut to the edit area's size when one is set. */
    public static native void typeKeys(WelberelFPTerminal t, String text);

    public static native void touchIButton(WelberelFPTerminal t, String id);

    /** Returns the application's answer, or -1 when the terminal is Offline and decides alone. */
    public static native int showCard(WelberelFPTerminal t, byte[] uid, CardType type);

    /** An image event while image events are active, then a template event. */
    public static native void placeFinger(WelberelFPTerminal t, byte[] image, int width, int height, byte[] template);

    /** Turns a sensor input on or off; a change that the monitor masks watch sends an event. */
    public static native void setSensor(WelberelFPTerminal t, int index, boolean on);

    /** A passage through the turnstile, 1 entry or 2 exit; without a running unlock it is unauthorized. */
    public static native void passTurnstile(WelberelFPTerminal t, int direction);
}
