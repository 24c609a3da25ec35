/*
 * Single shared factory that creates SysTrace records stamped with the caller's source file name
 * and line number, which LogDataTools finds by scanning the current stack trace.
 */
package ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage;

public class LogDataFactory
{
	private LogDataFactory(){
	}
	
	public static LogDataFactory getInstance() {
		return m_instance;
	}
	
	public SysTrace createSysTrace() {
		SysTrace sysTrace = new SysTrace();
		updateInternalInfo(sysTrace);
		return sysTrace;
	}
	
	private void updateInternalInfo(AbstractLogData ald) {
		ald.setFilename(LogDataTools.findFilename());
		ald.setLineNumber(LogDataTools.findLineNumber());
	}

	private static final LogDataFactory m_instance = new LogDataFactory();

}
