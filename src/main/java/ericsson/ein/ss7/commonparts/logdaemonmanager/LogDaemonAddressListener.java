package ericsson.ein.ss7.commonparts.logdaemonmanager;

import ericsson.ein.ss7.commonparts.CpAddress;
import ericsson.ein.ss7.commonparts.CpException;

/**
 * Used for notification about LOG_DAEMON address.
 * 
 * @see CpLogDaemonManager
 */
public interface LogDaemonAddressListener {

	/**
	 * Provides logger with updated LOG_DAEMON address.
	 * <p>
	 * 
	 * @param address
	 *            the address provided for update by appropriate subsystem.
	 * @throws CpException
	 *             thrown if new address is corrupted.
	 */
	void processLogDaemonAddressUpdate(CpAddress address)
			throws CpException;
	
}
