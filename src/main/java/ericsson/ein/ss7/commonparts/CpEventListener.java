package ericsson.ein.ss7.commonparts;

/**
 * Listener for events in the Connection Protocol (CP).
 * 
 */
public interface CpEventListener extends CpMessageListener
{
	/**
	 * Called when a CpEvent is forwarded by CP to the client, e.g. for
	 * timer functionality. The user implements this interface and
	 * registers its own callback instance in CP.
	 * 
	 * @param event the event to process.
	 */
	public void processCpEvent(CpEvent event);
}
