package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.util.EinSs7Command;
import ericsson.ein.ss7.commonparts.util.EinSs7CommandThread;
import ericsson.ein.ss7.commonparts.util.Tools;

/**
 * Fires CP exceptions for CP provider.
 */
class CpExceptionThread {

	/**
	 * Equipped CP provider.
	 */
	private CpMessageProvider m_provider;
	
	/**
	 * Used to decide, when there is too much recursive
	 * calls to <code>CpExceptionThread.fireCpException(...)</code>.
	 */
	private int m_recursiveFireCpExCount = 0;
	
	/**
	 * Thread that fires exceptions to CP listeners.
	 */
	private EinSs7CommandThread m_fireCpExThread;
	
	/**
	 * Creates CpExceptionThread instance for the CP provider.
	 * 
	 * @param provider	CP MessageProvider that uses the thread.
	 * 					The provider is used only to get information
	 * 					about proxy listeners and port owners.
	 * 
	 * 	@exception		NullPointerException thrown if <code>provider</code> is null.	
	 */ 	
	public CpExceptionThread(CpMessageProvider provider) { 
		// The provider is dereferenced at once to name the thread, so a null provider fails here.
		// The thread is only created; nothing runs until start().
		m_provider = provider;
		m_fireCpExThread = 
			new EinSs7CommandThread("CpExceptionThread_" + m_provider.getProviderName());
	}	
	
	/**
	 * Stores CpUserErrorCommand into the queue of the exception thread.
	 * 
	 * @param cmd		command to fire
	 */
	void addUserCommand(CpUserErrorCommand cmd) { 
		if (LogConst.LOG_ON) IPCLOG( "(addUserCommand) " + cmd);
		m_fireCpExThread.storeCommand(cmd);
	}

	/**
	 * Starts the CP exception thread.
	 */
	void start() {
		if (LogConst.LOG_ON) IPCLOG( "(start) starting exception thread...");
		m_fireCpExThread.start();
	}
	
	/**
	 * Stops the CP exception thread.
	 * Clears commands before stop.
	 */
	void stop() { 
		if (LogConst.LOG_ON) IPCLOG( "(stop) stopping exception thread...");
		// Queued deliveries are discarded before stopping, so exceptions still waiting in the
		// queue are never handed to their listeners.
		m_fireCpExThread.clearCommands();
		m_fireCpExThread.stop();
	}

	/**
	 * Fires excpetion to CP listeners using command threads.
	 * 
	 * @param cpE		CP exception to fire
	 * 
	 * @throws CpException if the exception carries no provider information
	 * @throws RuntimeException if unsupported exception context detected
	 * or user and port owner IDs differ.
	 */
	void routeCpException(CpException cpE) throws CpException {
		CpMessageProvider provider = cpE.getProvider();
		if (provider == null) {
			throw new CpException("Sorry, this is a bug: " + 
					"Could not fire error, no provider information (see stacked exception).", 
					ErrorEx.MAJOR,
				    CpConst.MSG_ERR,
				    cpE);			
		}
		
		// An exception that belongs to another provider is only logged and dropped, not rethrown,
		// so the caller carries on normally.
		if (provider != m_provider) {
			if (LogConst.LOG_ON) IPCLOG("(routeCpException) warning! exception for another provider: " + provider +
					". Ignore exception!");
			return;
		}
		
		// ProxyHandler holds all registered Proxy Listeners 
		ProxyHandler proxyHandler = m_provider.getProxyHandler();
		Object context = cpE.getContext();
		if (LogConst.LOG_ON) IPCLOG("(routeCpException) handle exception context: " + context);

		if (context instanceof CpMessage) {
			ProxyListener proxyListener = proxyHandler.getProxyListener((CpMessage) context);
			
			// The cast assumes that every CpMessage context is a CpMessageImpl. Any other
			// implementation fails here with a ClassCastException.
			if (proxyListener instanceof RemoteProxyListener) {
				// use the local listener of the message sender instead of the remote proxy
				proxyListener = proxyHandler.getLocalListener(((CpMessageImpl) context).getSender());
			}
			
			// No port owner is passed, so a message context never triggers heartbeat deactivation
			// or connection cleanup.
			fireCpException(cpE, proxyListener, null);
		} else if (context instanceof CpMessageUser) {
			CpMessageUser mmu = (CpMessageUser) context;
			int msgUserPortOwnerId = mmu.getUserId();
			int portOwnerId = mmu.getPortOwnerId();
			
			// Only a port owner itself may appear as the context: its user ID must equal its owner
			// ID, otherwise the call fails.
			if (msgUserPortOwnerId != portOwnerId) {
				if (LogConst.LOG_ON) IPCLOG("(routeCpException) Error! Expected the same IDs, but got User " + 
						msgUserPortOwnerId + ", Owner " + portOwnerId);
				throw new RuntimeException("Bug detected: must be MP owner.");
			}
			
			// MPP should send connection broken error only for connected MP owners
			CpPortOwner owner = mmu.getPortOwner();

			if (LogConst.CONN_LOG_ON) IPCLOG( "(routeCpException) check connection to " + 
					owner + " for all its local proxies.");
			proxyHandler.printProxyDebug();
			int nLsn = proxyHandler.numberOfLocalListeners();
			// Counting down keeps the lower indices that are still to be visited unchanged if the
			// body removes listeners at or above the current one. Broken connections lead to
			// cleanAllConnectionsToOwner being called inside the loop. Null entries are skipped.
			for (int i = nLsn - 1; i >= 0; i--) {
				LocalProxyListener lpl = proxyHandler.getLocalListener(i);
				if (lpl != null && lpl.isConnectedToOwner(mmu)) {
					if (LogConst.CONN_LOG_ON) IPCLOG("(routeCpException) fire exception to connected proxy: " + lpl);
					// Each connected proxy gets its own call, so cleanup for the same owner can
					// run once per connected listener.
					fireCpException(cpE, lpl, owner);
				} 
			}
			
		} else if (context == null) {
			if (LogConst.LOG_ON) IPCLOG("(routeCpException) warning! ignore exception since there is no listener, hat can handle this exception");
		} else if (context instanceof String && 
				((String) context).equalsIgnoreCase("Context not available.")) {
				// ignore exception without available context
		} else {
			// Any other context type is treated as a programming error and ends the call with a
			// RuntimeException.
			cpE.printStackTrace(); // this exception should never be reported to ErrorHandler
			throw new RuntimeException("BUG in JCP exception thread. Invalid context: " + context);
		}	
	}
	
	/**
	 * Fires CP exception to the proxy listener.
	 * If port owner is not null and the error indicates a broken
	 * connection, heartbeats and connections towards it are cleaned
	 * up first. The delivery itself is stored into the CP exception thread.
	 * 
	 * @see CpExceptionThread#handleBrokenConnection(CpPortOwner, CpException)
	 * 
	 * @param cpE				CP exception instance
	 * @param listener			proxy listener that must handle exception
	 * @param portOwner			port owner that generates the exception
	 * 							
	 * @throws RuntimeException if <code>listener</code> is null and 
	 * <code>m_provider</code> is not in closed state
	 */
	private void fireCpException(final CpException cpE, final CpMessageListener listener, CpPortOwner portOwner)  
	throws CpException {
		// A missing listener is tolerated only while the provider is closed. An open provider
		// fails with a RuntimeException.
		if (listener == null) {
			if (m_provider.isClosed()) {
				if (LogConst.LOG_ON) 
					IPCLOG( "(fireCpException) Warning! listener is null! Failed to deliver an exception\n" 
						+ Tools.getStackTrace(cpE));
			} else {
				throw new RuntimeException("Failed to find listener to deliver exception:\n" + Tools.getStackTrace(cpE));
			}
			
			return;
		}
		if (LogConst.LOG_ON) 
			IPCLOG( "(fireCpException) \n\n Destination: " + listener +
				"\n Context: " + cpE.getContext() + 
				"\n Exception itself:\n " + Tools.getStackTrace(cpE));
		
		// Cleanup runs on the calling thread before the delivery is queued. By the time the
		// listener runs on the command thread, heartbeats are off and the connections are cleaned.
		handleBrokenConnection(portOwner, cpE);
		
		EinSs7Command c = new EinSs7Command() { 
			public void execute() {
				try {
					listener.processCpException(cpE);
				} catch (RuntimeException rte) {
					if (LogConst.LOG_ON) IPCLOG("(fireCpException) unexpected error!" + 
							Tools.getStackTrace(rte));
					// processed using error handler 
					ErrorHandler.getInstance().handleRuntimeExInThread(rte);
				}
			}
		};
		
		// Command is stored if controller thread not equals to the current one.
		// This is not required, but to protect them CP error handler against
		// recursive calls we check the count of calls.
		
		// Note! This is actually another reason for fireCpEx thread since fireCpEx can be called
		// inside send() method.
		if (m_fireCpExThread.isCommandThread() && ++m_recursiveFireCpExCount > 1) {
			// This reset is necessary because otherwise command will never be executed
			m_recursiveFireCpExCount = 0; 
		} else {
			// A CpException from this logging call propagates to the caller, and the command is
			// then never stored.
			m_provider.logInformation("(fireCpException) error queue status: " + m_fireCpExThread.toString());
			// ... so store exception instead 
			m_fireCpExThread.storeCommand(c); // no blocking
			m_recursiveFireCpExCount = 0; // reset count at the end
		}
	}

	/**
	 * Switches off the heartbeats for the port owner
	 * that has a broken connection or lost heartbeats, and cleans
	 * all connections to that owner unless it is the CpManagerClient owner.
	 * 
	 * @see ProxyHandler#cleanAllConnectionsToOwner(CpPortOwner)
	 * 
	 * @param portOwner		port owner that is disconnected
	 * @param cpE			exception that leads to the disconnection state
	 */
	private void handleBrokenConnection(CpPortOwner portOwner, CpException cpE) { 
		if (portOwner != null) {
			// Only these two error codes trigger heartbeat deactivation and cleanup. Every other
			// error is delivered without touching connections.
			if (cpE.getError() == CpConst.MSG_BROKEN_CONNECTION ||
					cpE.getError() == CpConst.MSG_CONNECTION_CLOSED) {
				// deactivate heartbeats for the port owner due to broken connection error 
				try {
					if (LogConst.CONN_LOG_ON) IPCLOG("(handleBrokenConnection) deativate heartbeats for " + 
							portOwner + " due to broken connection error.");
					// A failed deactivation is only logged. Connection cleanup below still runs.
					m_provider.deactivateHeartbeat(portOwner);
				} catch (CpException e) {
					if (LogConst.CONN_LOG_ON) IPCLOG("(handleBrokenConnection) unexpected error!\n" + 
							Tools.getStackTrace(e));
				}
				
				// clean connections for specified owner except the CpManagerClient owner,
				// which cleans up by itself
				if (portOwner.getPortOwnerId() != CpConst.CP_MANAGER_ID) {
					if (LogConst.CONN_LOG_ON) IPCLOG( "(fireCpException) clean all connections" + 
							" to " + portOwner);

					m_provider.getProxyHandler().cleanAllConnectionsToOwner(portOwner);
				} else {
					if (LogConst.CONN_LOG_ON) IPCLOG( "(fireCpException) CpManagerClient cleans up by itself during exception handling");
				}
			}
		}
	}
	
	/**
	 * IPC LOG. Add this before the string to be printed. 
	 * @param s string to be printed on log
	 */
	private void IPCLOG(String s) {
		// Logging failures go to stderr instead of being thrown, so logging through this method
		// never aborts the caller.
		try {
			m_provider.logInformation(this + ": " + s);
		} catch (CpException e) {
			// Cannot process like that, do nothing
			e.printStackTrace(); // print unexpected exception on stderr
		}
	}	
}
