/*
 * Runs one transport's blocking open on its own thread and reports the outcome to the controller.
 * The controller gets onTransportOpened only if the open succeeded and close was not called
 * meanwhile, and onTransportFailed for any exception. The volatile closed flag, set by close from
 * another thread, links the two paths.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.transport.CpTransport;
import ericsson.ein.ss7.commonparts.util.Tools;

/**
 * This thread is used for running <code>Transport.open()</code> which may take quite some time.
 */
class ConnectThread extends Thread {
	private final TransportCtrl m_control;
	private final CpTransport m_transport;
    //set to true on close
    private volatile boolean m_closed = false;
	/**
	 * Used only for logging.
	 */
	private CpMessageProvider m_provider;

	public ConnectThread(CpTransport trans,TransportCtrl ctrl,CpMessageProvider provider) {
        m_provider = provider;
		m_transport = trans;
		m_control = ctrl;
	}

    public void run() {
        try {
			if(LogConst.CONN_LOG_ON) IPCLOG("(run) connection thread started. Try to open transport: " + m_transport);
            m_transport.open();
    	    // Checking the flag keeps a transport closed during a slow open from being reported as
    	    // opened.
    	    if (!m_closed && m_transport.isOpen()) {
      			if(LogConst.CONN_LOG_ON) IPCLOG("(run) transport successfully opened. Notify controller.");
                m_control.onTransportOpened(m_transport);
            }
        } catch(RuntimeException ex) {
            // Runtime exceptions also go to the error handler before the failure report. This
            // catch must come before the Exception catch to be reached.
            if(LogConst.CONN_LOG_ON) IPCLOG("(run) RunTimerException in connect thread" +"\n"+ Tools.getStackTrace(ex));
            ErrorHandler handler = ErrorHandler.getInstance();
            handler.handleRuntimeExInThread(ex);
            m_control.onTransportFailed(m_transport);
        } catch (Exception ex) {
            if(LogConst.CONN_LOG_ON) IPCLOG("(run) Failed to open transport. report error. " + "\n"+ Tools.getStackTrace(ex));
            m_control.onTransportFailed(m_transport);
        }
		if(LogConst.CONN_LOG_ON) IPCLOG("(run) connect thread is returning from run.");
    }

    public void close() {
        if(LogConst.CONN_LOG_ON) IPCLOG("(close) stop thread and close "+m_transport);

        try {
            // The flag is set before closing, so a concurrent run sees it even if close throws.
            m_closed = true;
            m_transport.close();
        } catch (Exception ex) {
            // Close errors are only logged, never thrown to the caller.
            if(LogConst.CONN_LOG_ON) IPCLOG("(close) Exception during transport close." + "\n" + Tools.getStackTrace(ex));
        }
    }

    public String toString()
    {
    return "CpConnectThread[" + m_transport + "]";
    }
    
    /**
     * Logging errors are printed rather than thrown, so a logging problem cannot stop run or
     * close.
     */
    private void IPCLOG(String msg){
      try {
        m_provider.logInformation(this + ": " + msg);
      } catch (CpException e) {
        e.printStackTrace();
      }
    }
}
