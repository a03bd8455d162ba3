package com.welberel.hwsdk;

import java.util.EventListener;

/**
 *<P>
 * This interface defines the type of event notifications that a WelberelFPTerminal can send.<br>
 * In order to receive notifications from a Terminal, just implement this interface in an object. <br>
 * Then register that object with the method {@link WelberelFPTerminal#addTerminalListener(TerminalListener)}<br>
 *</p>	
 *
 */
public interface TerminalListener extends EventListener {

	/**
	 * Input has been entered on the device keyboard.
	 * 
	 * @param event An instance of TerminalEvent describing the input
	 */
    public void keyboardEntered(TerminalEvent event);

	/**
	 * An image has arrived from the fingerprint reader.
	 * 
	 * See also: {@link #templateArrived(TerminalEvent)}   
	 * 
	 * @param event An instance of TerminalEvent containing the image arrived
	 */
    public void imageArrived(TerminalEvent event);

    /**
	 * An iButton has been read.
	 * 
	 * @param event An instance of TerminalEvent describing the iButton
	 */
    public void iButtonEntered(TerminalEvent event);

    public void cardEntered(TerminalEvent event);

    public void templateArrived(TerminalEvent event);

    public void sensorChanged(TerminalEvent event);
    
    public void turnstileAction(TerminalEvent event);
    
    public void heartbeatTimeout(TerminalEvent event);

    public void transferring(TerminalEvent event);

    /**
     * This method represents an event that has been stored in the log of the device and is delivered later.
  
     * @param event
     */
    public void offlineEventArrived(TerminalEvent event);
}
