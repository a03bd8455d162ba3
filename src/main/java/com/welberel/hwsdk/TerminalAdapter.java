package com.welberel.hwsdk;

/**
 * 
 * The TerminalAdapter class is kept for backward compatibility with the previous TerminalListener interface.
 * It implements every method of TerminalListener2 with an empty body, so subclasses only need to
 * override the notifications they are interested in.
 *
 */
public class TerminalAdapter implements TerminalListener2 {

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#iButtonEntered(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void iButtonEntered(TerminalEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#cardEntered(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void cardEntered(TerminalEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#imageArrived(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void imageArrived(TerminalEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#sensorChanged(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void sensorChanged(TerminalEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#heartbeatTimeout(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void heartbeatTimeout(TerminalEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#turnstileAction(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void turnstileAction(TerminalEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#templateArrived(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void templateArrived(TerminalEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#transferring(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void transferring(TerminalEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#keyboardEntered(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void keyboardEntered(TerminalEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.welberel.hwsdk.TerminalListener2#offlineEventArrived(com.welberel.hwsdk.TerminalEvent)
	 */
	@Override
	public void offlineEventArrived(TerminalEvent event) {
	}

}
