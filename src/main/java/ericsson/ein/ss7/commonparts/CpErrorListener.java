package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEvent;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorListener;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.IOException;

/**
 * This class is responsible for providing logging capability
 * of error messages. The messages can be thrown by client
 * as well as server/daemon code.
 */
final class CpErrorListener implements ErrorListener
{
	/**
	 * Used for logging, for the provider name and for the READY state check in processError.
	 */
	private CpMessageProvider m_provider;

	/**
	 * Owned by this listener; it is set to null by stop().
	 */
	private CpExceptionThread m_exThread;	

	/**
	 * Creates the listener and starts its exception thread.
	 * @param provider the provider whose errors are handled
	 */
	public CpErrorListener(CpMessageProvider provider)
	{
		m_provider = provider;

		// Create and start the exception thread
		m_exThread = new CpExceptionThread(provider);
		// The thread is started in the constructor, so it runs as soon as the listener exists, and
		// it keeps running until stop() is called.
		m_exThread.start();
	}

	//==========================================
	// Implementation of ErrorListener interface
	//==========================================

	/** Handles all errorEvents happening */
	public void processError(ErrorEvent event)
	{
		// Only IOException and CpException are caught here; any other exception thrown by logging
		// or routing reaches the caller of processError.
		try
		{
			// Pass events down to stream/file loggers
			m_provider.getProviderData().getCpLogProtocol().log(event, m_provider.getProviderName());
			
			// Handle any CpExceptions in a separate thread
			Object error = event.getError();
			// Errors of any other type are only logged, never routed to the exception thread.
			if(error instanceof CpException)
			{
				int filtLevel = event.getFilterLevel();
				// Only filter levels of at least 40 are routed.
				if(filtLevel >= ErrorListener.ERROREX)
				{
					// Throws NullPointerException if called after stop(), because m_exThread is
					// then null.
					m_exThread.routeCpException((CpException)error);
				}
			}
		}
		catch (IOException e)
		{
			if(LogConst.LOG_ON)
			{
				IPCLOG("(processError) unexpected IO error diring error event processing: " + event + ", continue executing.\n" 
						+ Tools.getStackTrace(e));
			}
		}
		catch(CpException ex)
		{
			if(LogConst.LOG_ON)
			{
				IPCLOG("(processError) unexpected error diring error event processing: " + event + ".\n" 
				  	  + Tools.getStackTrace(ex));	
			}
			
			// Provider state 2: print the trace as well
			if(m_provider.getProviderStateId() == ProviderState.READY)
			{	
				// This is printed to standard error in addition to the log entry, and only when
				// the provider is READY.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returning ALL lets every event reach processError; the ERROREX check there is the only
	 * filter applied before routing.
	 */
	public int getFilterLevel()
	{
		return ErrorListener.ALL;
	}
	
	/**
	 * Dumps out the information held by this ErrorListener.
	 */
	public String toString()
	{
		return "CpErrorlistener[" + m_provider.getProviderName() + "; filtering level "
					+ getFilterLevel() + "]";
	}
	//=============================
	// Package and private methods
	//=============================

	/*
	 * Passes a user error command on to the exception thread.
	 */
	void addUserCommand(CpUserErrorCommand cpErrorCommand)
	{
		// Must not be called after stop(), since m_exThread is null from then on.
		m_exThread.addUserCommand(cpErrorCommand);
	}

	void stop()
	{
		if(LogConst.LOG_ON)
		{
			IPCLOG("(stop) stop error listener!");
		}
		// The reference is dropped right after stopping, so a second stop() call throws
		// NullPointerException.
		m_exThread.stop();
		m_exThread = null;
	}

	private void IPCLOG(String s)
	{
		try
		{
			// Each entry is prefixed with toString(), which gives the provider name and filter
			// level.
			m_provider.logInformation(this + ": " + s);
		}
		catch (CpException e)
		{
			// Failures to log are only printed to standard error and never propagated, so IPCLOG
			// cannot throw CpException.
			e.printStackTrace();
		}
	}
	
}
