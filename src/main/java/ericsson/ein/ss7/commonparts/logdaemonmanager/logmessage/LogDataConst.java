package ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage;

/** Constants for log data. */
public class LogDataConst
{
	/**
	 * Written as the first byte of every SysTrace byte array.
	 */
	public static final int LOG_DATA_ID = 10;

	/** Name of the JCP logger. */
	public static final String JCP_LOGGER_NAME = "JCP";
	
	private LogDataConst() {
	}
	
	// message marker written into the log data header
	public static final byte[] LMSG = new byte[] {'L', 'M', 'S', 'G'};
}
