/*
 * Defines the callbacks that CpManagerEventHandler invokes, one per dispatched CP Manager
 * primitive. Each receives the message stream positioned after the primitive byte and may throw
 * CpException, which the handler reports rather than propagates.
 */
package ericsson.ein.ss7.commonparts;

import java.io.InputStream;

/**
 * Interface to process different CP Manager events.
 * 
 */
interface CpManagerEventListener {
	
	public void processMsgEnd(InputStream bisConfig) throws CpException;

	public void processRedirTable(InputStream bisConfig) throws CpException;

	public void processMsgClose(InputStream bisConfig) throws CpException;

	public void processDestroyMessage(InputStream bisConfig) throws CpException;

	public void processMsgOpen(InputStream bisConfig) throws CpException;
	
	public void processStaticAddr(InputStream bisConfig) throws CpException;

	public void processStaticConfig(InputStream bisConfig) throws CpException;
	
	public void processLogDaemonAddressUpdate(InputStream bisConfig) throws CpException;
}
