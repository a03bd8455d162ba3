package com.welberel.hwsdk;

/**
 * This interface supersedes the previous definition of {@link TerminalListener}.<br>
 * It has the same methods.<br>
 * It remains as a separated interface to allow the addTerminalListeners method to deliver which Listener interface it is using.<p>
 */
public interface TerminalListener2 extends TerminalListener {

	@Override
	public void offlineEventArrived(TerminalEvent event);
}
