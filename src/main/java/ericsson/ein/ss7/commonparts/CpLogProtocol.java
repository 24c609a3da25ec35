package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEvent;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.FileLog;
import ericsson.ein.ss7.commonparts.util.ObjectFile;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Logging protocol for CP message. This class allows logging in
 * following formats:<br>
 * - Text<br>- Binary<br>
 * <br>
 * <br>
 * Following (with constructor) properties can be set: <br>
 * -Logging directory <br>
 * -Rename of the logfile <br>
 * -Removal of the logfile <br>
 * 
 * In order for the properties to be updated, the instance must
 * be recreated.<br>
 */
public class CpLogProtocol extends OutputStream {
	private static final String SENT = "SENT";
	private static final String RECV = "RECEIVED";
	static final String DATE_FORMAT = "yyyy MMM dd  HH:mm:ss:SSS z";
	/**
	 * END_1 ends each hex row and a message; END_2 ends a user, error or exception entry.
	 * getBytes() uses the platform default charset, as do all the headers below.
	 */
	private final byte[] END_1 = ("\n").getBytes();
	private final byte[] END_2 = ("\n\n").getBytes();

	/**
	 * Logging directory. Used for storing the log for Trace
	 */
	protected final String m_logDir;

	/**
	 * Time parameter for renaming the log.
	 */
	protected final String m_timeRename;

	/**
	 * Time parameter for removal of the log.
	 */
	protected final String m_timeRemove;

	/**
	 * Length parameter for renaming the log.
	 */
	protected final String m_lengthRename;

	/**
	 * Set enabled/disabled configured logging.
	 */
	private volatile boolean m_cpMessageTrace;

	/**
	 * Read outside the lock in initOutputIOEx. It is set only after m_textLogFile and
	 * m_printStream are assigned, so a thread that sees true also sees both.
	 */
	protected volatile boolean m_logFileIsAssigned;

	/**
	 * Null until the first initOutputIOEx. It is a FileLogRedirect when there is no log directory.
	 */
	protected FileLog m_textLogFile;

	/**
	 * Set only when m_logDir is null. From then on setTraceType ignores changes.
	 */
	private boolean m_logToStandardOut;

	/** Stores type of trace: 0 = Text, 1=binary, otherwise Text. */
	private int m_traceType;

	/** Counts messages. For internal use */
	private int m_msgCount = 0;

	/** For storing CpLogEntry objects */
	private ObjectFile m_objectLogFile;

	/**
	 * Wraps this stream itself, so stack traces printed to it come back through write(byte[]) into
	 * m_textLogFile.
	 */
	private PrintStream m_printStream;

	/** Set while fatalError prints to the log */
	private boolean m_inFatalError;

	/**
	 * Creates a CpLogProtocol instance in which logging can be done (if
	 * not turned off).<br>
	 * <br>
	 * <br>
	 * Note that usually CpLogProtocolManager class is used for creating
	 * this instance.
	 * 
	 * @param logDir The logDir is the directory in which logging
	 *            is done.
	 * @throws CpException
	 */
	public CpLogProtocol(String logDir) throws CpException {
		// All three file settings are passed on to FileLog as the string "-1".
		this(logDir, "-1", "-1", "-1");
	}

	/**
	 * Creates a CpLogProtocol instance in which logging can be done.<br>
	 * 
	 * Note that it is usually better to use CpLogProtocolManager class for
	 * creating this instance.
	 * 
	 * @param m_logDir The directory in which
	 *            logging is done. If this is null, standard-out will be
	 *            used.
	 * @param m_timeRename Tells when the
	 *            logs should be renamed.
	 * @param m_lengthRename Tells when
	 *            the log should be renamed.
	 * @param m_timeRemove Tells when the logs
	 *            should be removed.
	 * @throws CpException
	 */
	public CpLogProtocol(String m_logDir, String m_timeRename,
	                     String m_lengthRename, String m_timeRemove) throws CpException {
		this.m_logDir = m_logDir;

		m_traceType = LogConst.TEXT_LOG; // textual trace. Default

		m_cpMessageTrace = false; // default false
		
		this.m_timeRename = m_timeRename;
		this.m_timeRemove = m_timeRemove;
		this.m_lengthRename = m_lengthRename;
	}

	/**
	 * CP message logging. Can be saved in binary format
	 * or text format.
	 * 
	 * @param cpMessage contains the message to be logged
	 * @param internalId internal: entity department ID
	 * @param messageDirection identifies the message direction
	 * @throws CpException
	 */
	public void log(CpMessage cpMessage, String internalId,
	                int messageDirection) throws CpException {
		// Runs before the trace check, so the log files are created even while message trace is
		// off.
		initOutputCpEx(internalId);
		// If trace is enabled, then save to file.
		if (m_cpMessageTrace) {
			Date date = new Date();
			// Avoid writing to logfile while updating sw, changing of file
			// names etc.
			synchronized (this) {
				// m_msgCount is only incremented under this lock, so counters are unique and
				// follow write order. OBJECT_LOG can only be set when there is a log directory,
				// because setTraceType refuses changes otherwise, so m_objectLogFile is assigned
				// whenever this branch runs.
				try {
					// For text trace, messages are dumped as hex rows of 20 bytes.
					if (m_traceType == LogConst.OBJECT_LOG) {
						// for binary trace
						CpLogEntry cpLogObj = new CpLogEntry(cpMessage,
						                                     date, ++m_msgCount, internalId);
						m_objectLogFile.writeObject(cpLogObj);
					} else {
						// for text trace
						formattedTextWrite(cpMessage, date, ++m_msgCount,
						                   internalId, messageDirection, m_textLogFile, 20);
					}
				} catch (IOException ex) {
					// Wrap excpetion
					throw new CpException("Error logging to file",
					                      ErrorEx.MINOR, 0, ex);
				}

			}
		}
	}

	/**
	 * Log a user object or Throwable.
	 * 
	 * @param user the object to log
	 * @param internalId internal: entity department ID
	 * @throws CpException
	 */
	public void log(Object user, String internalId) throws CpException {
		// User objects are written whether or not message trace is enabled.
		initOutputCpEx(internalId);
		try {
			formattedUserTextWrite(user, internalId);
		} catch (IOException ex) {
			// Wrap excpetion
			throw new CpException("Error logging to file",
			                      ErrorEx.MINOR, 0, ex);
		}
	}

	/**
	 * Logging an error event
	 * 
	 * @param err stores the error 
	 * @param internalId internal: entity department ID
	 */
	public void log(ErrorEvent err, String internalId) throws IOException {
		initOutputIOEx(internalId);
		formattedTextWrite(err, internalId);
	}

	/**
	 * Logging any exception
	 * 
	 * @param internalId internal: entity department ID
	 */
	public void log(CpException e, String internalId) throws IOException {
		initOutputIOEx(internalId);
		formattedTextWrite(e, internalId);
	}

	/**
	 * Trace is normally set true.
	 * 
	 * @param set
	 */
	public void setCpMessageTrace(boolean set) {
		m_cpMessageTrace = set;
	}

	/**
	 * Set type of trace
	 * 
	 * @param traceType
	 *            the mode after which
	 *            traces (0 = text, 1 = binary)
	 */
	public synchronized void setTraceType(int traceType) {
		// With no directory there is no object file, so the trace type stays text.
		if (m_logToStandardOut || m_logDir == null) {
			return;
		}
		m_traceType = traceType;
	}

	public synchronized void flush() throws IOException {
		m_textLogFile.flush();
	}

	/**
	 * Always refused. The manager hands one instance to every provider that uses the same
	 * directory.
	 */
	public void close() throws IOException {
		throw new IOException("Not possible to close.");
	}

	/*-----------------StdOut stream---------------------------*/

	public void write(byte[] data) throws IOException {
		// Write failures are not thrown; they go to fatalError, which prints to stderr.
		try {
			m_textLogFile.write(data);
		} catch (IOException e) {
			fatalError(e);
		}
	}

	public void write(byte[] data, int offset, int length) throws IOException {
		try {
			// Copies the slice because only whole arrays are passed on to FileLog. An offset or
			// length outside the array throws a RuntimeException, and the write is then dropped.
			byte[] toWrite = java.util.Arrays.copyOfRange(data, offset, offset + length);
			write(toWrite);
		} catch (RuntimeException ex) { // ignore if no memory
		}
	}

	/**
	 * Only the low 8 bits of c are written, as the OutputStream contract requires.
	 */
	public void write(int c) throws IOException {
		try {
			write(new byte[] { (byte) c });
		} catch (RuntimeException ex) { // ignore if no memory
		}
	}

	/* --------------------------------------------------------- */

	/** Help methods for adding CpMessages to LogFile. */

	public static byte[] getMsgDataRow(CpMessage cpMessage, int row,
	                                   int n, byte[] msgHex) {
		// Returns row "row" of n bytes as hex, or null once the rows are used up. Example with n =
		// 20 and size 45: rows 0 and 1 cover bytes 0-19 and 20-39, row 2 covers the tail 40-44,
		// and row 3 returns null. Full rows may reuse msgHex as the buffer; the tail row never
		// does.
		int msgSize = 0;
		try {
			msgSize = ((CpMessageImpl) cpMessage).getSize();
		} catch (NullPointerException e) {
			new ErrorEx("Unexpected error", ErrorEx.WARNING, e).printStackTrace();
		}
		byte[] data = ((CpMessageImpl) cpMessage).getData();
		byte[] byteArr = null;
		// Example: n = 20, row = 2 gives offset 40.
		int offset = n * row; // 0 20 40 60..

		if (n < 1) {
			// invalid row length
		} else if (row > (msgSize / n)) {
			// past the last row
		} else if (row < (msgSize / n)) {
			// print row n
			byteArr = Tools.bytesToHex(data, offset, offset+n, msgHex, 44);
		} else {
			// print last data parts row
			byteArr = Tools.bytesToHex(data, msgSize - (msgSize % n),
			                           msgSize, null, 44);
		}
		return byteArr;
	}

	public static String getMsgHeader(CpMessage cpMessage, Date date) {
		// Decode sender
		String s = ModuleIdConverter
		                            .convert((((CpMessageImpl) cpMessage).getSender()));
		if (s == null) {
			s = "Unknown USER_ID="
			    + (((CpMessageImpl) cpMessage).getSender());
		} else {
			// Drops the last three characters of the converted name. A name shorter than three
			// characters throws StringIndexOutOfBoundsException.
			s = s.substring(0, s.length() - 3);
		}

		// Decode receiver
		String r = ModuleIdConverter
		                            .convert((((CpMessageImpl) cpMessage).getReceiver()));
		if (r == null) {
			r = "Unknown USER_ID="
			    + (((CpMessageImpl) cpMessage).getReceiver());
		} else {
			r = r.substring(0, r.length() - 3);
		}

		int sinId = ((CpMessageImpl) cpMessage).getSInstanceId();
		int rinId = ((CpMessageImpl) cpMessage).getRInstanceId();

		// A new formatter on each call, because SimpleDateFormat is not thread-safe and this
		// method is static.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
		                                                      "yyyy MMM dd  HH:mm:ss:SSS z");
		// A null date leaves the header starting with a bare newline.
		String datetime = "";
		if (date != null) {
			datetime = dateFormatter.format(date);
		}
		datetime = datetime + "\n" + "Sender:    " + s + ":" + sinId + "\n";
		datetime = datetime + "Receiver:  " + r + ":" + rinId + "\n";

		// get primitive
		datetime = datetime + "Primitive: "
		           + ((CpMessageImpl) cpMessage).getPrimitive() + "\n";

		// get size
		int msgSize = 0;
		try {
			msgSize = ((CpMessageImpl) cpMessage).getSize();
		} catch (NullPointerException e) {
			new ErrorEx("Unexpected error", ErrorEx.WARNING, e).printStackTrace();
		}

		// get metadata

		if (((CpMessageImpl) cpMessage).isMetaDataAdded()) {
			int metaDataSize = ((CpMessageImpl) cpMessage).getMetaDataSize();
			datetime += "MD size:   " + metaDataSize + "\n";
			if (metaDataSize > 0) {
				byte[] metaData = ((CpMessageImpl) cpMessage).getMetaData();
				byte[] datetimeBuffer = Tools.bytesToHex(metaData, 0, metaData.length);
				datetime += (new String(datetimeBuffer)) + "\n";
			}
		}

		datetime = datetime + "Size:      " + msgSize + "\n";

		return datetime;
	}

	public String getLogDir() {
		return m_logDir;
	}

	/* --------------------------------------------------------- */

	/**
	 * Initializes the log output.
	 * 
	 * @throws CpException
	 */
	protected void initOutputCpEx(String internalId) throws CpException {
		try {
			initOutputIOEx(internalId);
		} catch (IOException e) {
			throw new CpException("Cannot create logfiles.",
			                      ErrorEx.MAJOR, this, CpConst.MSG_LOG_IO_ERR, e);
		}
	}

	/**
	 * Initializes the log output (standard out if no log directory).
	 * 
	 * @throws IOException
	 */
	protected void initOutputIOEx(String internalId) throws IOException {
		// Double-checked initialisation. The unlocked fast path relies on m_logFileIsAssigned
		// being volatile.
		if (m_logFileIsAssigned) {
			return;
		}
		synchronized (this) {
			if (m_logFileIsAssigned) {
				return; // assigned by another thread
			}
			if (m_logDir == null) {
				m_logToStandardOut = true;
				m_textLogFile = new FileLogRedirect();
			} else {
				try {
					// A NumberFormatException is reported on stderr and rethrown.
					// m_logFileIsAssigned stays false, so the next log call tries again.
					m_textLogFile = new FileLog(m_logDir, "einjcptrace",
					                            internalId, m_timeRename, m_lengthRename,
					                            m_timeRemove);
					m_objectLogFile = new ObjectFile(m_logDir, "einjcptrace.sob");
				} catch (NumberFormatException ex) {
					System.err
					          .println("Incorrect logging parameter! Module can malfunction.");
					throw ex;
				}
			}
			// Must come after the files are assigned, since this print stream writes back into
			// m_textLogFile. The flag is set last.
			m_printStream = new PrintStream(this);
			m_logFileIsAssigned = true;
		}
	}

	/**
	 * Helper method. Print user objects
	 */
	private void formattedUserTextWrite(Object user, String internalId)
	        throws IOException {
		Calendar time = Calendar.getInstance();
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		// The header is built outside the lock to keep the locked section short.
		byte[] header = ("\n\nJCP API log: " + internalId + " " + Thread.currentThread()
		                 + " " + "\nTimeOfLogging: " + dateFormatter.format(time.getTime())
		                 + "\n").getBytes();

		// The lock keeps header, body and trailer together in the file. flush runs even if the
		// body fails.
		synchronized (this) {
			try {
				// Include syncronization
				write(header);
				writeObjectStack(user);
				write(END_2);
			} catch (RuntimeException ex) {
				// ignore if no memory
			} finally {
				flush();
			}
		}
	}

	/**
	 * Printing to m_printStream calls write, which calls this method again if the file keeps
	 * failing. m_inFatalError stops that recursion after one level.
	 */
	void fatalError(Throwable e) {
		e.printStackTrace(System.err); // last resort
		if (m_inFatalError) {
			return; // the print stream writes back here: the log itself fails
		}
		m_inFatalError = true;
		try {
			e.printStackTrace(m_printStream);
		} catch (Exception ex) {
			// ignore (e.g. OOM)
		} finally {
			m_inFatalError = false;
		}
	}

	void formattedTextWrite(CpMessage cpMessage, Date date,
	                        int counter, String providerId, FileLog textWriter, int n)
	        throws IOException {
		// for text trace
		try {
			// Direction -1 is passed. The SENT/RECEIVED label comes from the message itself, not
			// from this argument.
			formattedTextWrite(cpMessage, date, counter, providerId, -1,
			                   textWriter, n);
		} finally {
			textWriter.flush();
		}
	}

	/**
	 * Helper method. Used for printing messages to text file
	 */
	void formattedTextWrite(CpMessage cpMessage, Date date,
	                        int counter, String providerId, int messageDirection,
	                        FileLog textWriter, int n) throws IOException {
		// The header and all hex rows are built outside the lock. Only the three writes are
		// locked, so entries from different threads never interleave.
		byte[] msgLog = null; // stores the MsgHeader for logging.
		msgLog = (new StringBuilder()).append("\n _ProviderId:")
		                              .append(providerId).append("\n")
		                              .append(" ").append(Thread.currentThread())
		                              .append(" ").append(" _Internal message counter ")
		                              .append(counter).append("\n")
		                              .append(getLogMsgHeader(cpMessage, date))
		                              .toString().getBytes();

		byte[] msgDataRow = null;
		int row = 0; // stores int for defining which row to process.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Each row is passed back in as the reuse buffer. ByteArrayOutputStream.write copies it
		// first, so reuse cannot corrupt earlier rows.
		while ((msgDataRow = getMsgDataRow(cpMessage, row++, n,
		                                   msgDataRow)) != null) {
			bos.write(msgDataRow);
			bos.write(END_1);
		}
		byte[] msgDataLog = bos.toByteArray();

		synchronized (this) {
			// Synch because the following bytes need to stick together
			try {
				textWriter.write(msgLog);
				textWriter.write(msgDataLog);
				textWriter.write(END_1); // finalize message
			} catch (RuntimeException ex) {
				// ignore if no memory
			} finally {
				textWriter.flush();
			}
		}// end of sync
	}

	static String getLogMsgHeader(CpMessage cpMessage, Date date) {
		// The label comes from isMsgSent().
		String arrow = ((CpMessageImpl) cpMessage).isMsgSent() ? SENT : RECV;
		return arrow + ":  " + getMsgHeader(cpMessage, date);
	}

	private void formattedTextWrite(ErrorEvent err, String internalId)
	        throws IOException {
		Calendar time = Calendar.getInstance();
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		Object e = err.getError();
		byte[] header = ("\n\nErrorEvent\n Ident: " + err.getIdent() + "_" + internalId + "\n"
		                 + " FilterLevel: " + err.getFilterLevel() + "\n"
		                 + " Source: " + err.getSource() + "\n"
		                 + " TimeOfLogging: " + dateFormatter.format(time.getTime()) + "\n").getBytes();
		synchronized (this) {
			try {
				// Include syncronization
				write(header);
				writeObjectStack(e);
				write(END_2);
			} catch (RuntimeException ex) { // ignore if no memory
			} finally {
				flush();
			}
		}
	}

	private void formattedTextWrite(CpException ex, String internalId)
	        throws IOException {
		Calendar time = Calendar.getInstance();
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
		                                                      "yyyy MMM dd  HH:mm:ss:SSS z");
		byte[] header = ("\n\nCpException\n TimeOfLogging:  "
		                 + Thread.currentThread() + " " + dateFormatter
		                                                              .format(time.getTime()) + "\n").getBytes();

		synchronized (this) {
			try {
				write(header); // Include syncronization
				writeObjectStack(ex);
				write(END_2);
			} catch (RuntimeException e) { // ignore if no memory
			} finally {
				flush();
			}
		}

	}

	/**
	 * Throwables go through m_printStream, which writes back into this stream; other objects are
	 * written using toString(). A null o throws NullPointerException, which the callers'
	 * RuntimeException handlers swallow.
	 */
	private void writeObjectStack(Object o) throws IOException {
		if (o instanceof Throwable) {
			((Throwable) o).printStackTrace(m_printStream);
		} else {
			write(o.toString().getBytes());
		}
	}
}
