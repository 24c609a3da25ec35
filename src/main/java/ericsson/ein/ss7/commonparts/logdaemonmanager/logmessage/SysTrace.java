/*
 * A system trace log record whose fields are set one by one and then, through toBytes, checked and
 * packed into a binary message. The message carries a message ID, two length fields, an "LMSG"
 * marker, a timestamp, numeric fields, and then the host name, file name and trace text as
 * NUL-terminated strings. The package-private constructor means instances come from
 * LogDataFactory, which stamps the file name and line number used in the header. Several numeric
 * fields start at -1, so validate rejects a record until each of them is set to a non-negative
 * value.
 */
package ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage;

import ericsson.ein.ss7.commonparts.exception.InvalidLogDataException;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;

public class SysTrace extends AbstractLogData
{
	SysTrace(){
		
	}
	
	public void setMessage(String message){
		m_traceMessage = message;
	}

	public String getMessage(){
		return m_traceMessage;
	}
	
	public void setLogLevel(int logLevel){
		m_logLevel = logLevel;
	}
	
	public int getLogLevel(){
		return m_logLevel;
	}

	public void setProcessType(int processType){
		m_processType = processType;
	}
	
	public int getProcessType(){
		return m_processType;
	}

	public void setState(int state){
		m_state = state;
	}
	
	public int getState(){
		return m_state;
	}
	
	public void setEvent(int event){
		m_event = event;
	}
	
	public int getEvent(){
		return m_event;
	}
	
	public void setError(long errorCode){
		m_errorCode = errorCode;
	}
	
	public long getError(){
		return m_errorCode;
	}
	
	public void setUserID(int userID){
		m_userID = userID;
	}
	
	public int getUserID(){
		return m_userID;
	}

	public void setInstanceID(int instanceID){
		m_instanceID = instanceID;
	}
	
	public int getInstanceID(){
		return m_instanceID;
	}
	
	public void setProcessID(long processID){
		m_processID = processID;
	}
	
	public long getProcessID(){
		return m_processID;
	}
	
	public void setSequenceNumber(long sequenceNumber){
		m_sequenceNumber = sequenceNumber;
	}
	
	public long getSequenceNumber(){
		return m_sequenceNumber;
	}
	
	/**
	 * The level check runs first and its IllegalArgumentException is rethrown as
	 * InvalidLogDataException. After that, each numeric field must be zero or more. The message
	 * text itself is not checked.
	 */
	public void validate() throws InvalidLogDataException {
		try {
			LogLevel level = new LogLevel(getLogLevel());
			level.validate();
		} catch (IllegalArgumentException e) {
			throw new InvalidLogDataException("SysTrace validation error: " + e.getMessage());
		}
		validateUnsignedValue("Process Type", getProcessType());
		validateUnsignedValue("State", getState());
		validateUnsignedValue("Event", getEvent());
		validateUnsignedValue("Error Code", getError());
		validateUnsignedValue("UserID", getUserID());
		validateUnsignedValue("InstanceID", getInstanceID());
		validateUnsignedValue("ProcessID", getProcessID());
		validateUnsignedValue("Sequence Number", getSequenceNumber());
	}
	
	/**
	 * Validates first, so an unset -1 field stops encoding. The host name is looked up again on
	 * each call.
	 */
	public byte[] toBytes() throws InvalidLogDataException {
		try {
			validate();
			// A null message makes convertToBytes return null. The length access then throws, and
			// the catch wraps that failure in an InvalidLogDataException.
			byte[] traceMessage = LogDataTools.convertToBytes(getMessage());
			int traceMsgLength = traceMessage.length;
			byte[] hostname = LogDataTools.prepareHostname();
			int hostnameLength = hostname.length;
			byte[] filename = LogDataTools.convertToBytes(getFilename());
			int filenameLength = filename.length;
			// The value counts every byte after the ID byte and this 2-byte field: 40 fixed header
			// bytes, two 1-byte length prefixes, and the three strings. Example: host "h1" (3
			// bytes with NUL), file "A.java" (7) and message "hi" (3) give 40+3+1+7+1+3 = 55, and
			// the whole array is 58 bytes.
			int msgLength = 40 + hostnameLength + 1 + filenameLength + 1 + traceMsgLength;
			ByteArrayOutputStream headerOutput = new ByteArrayOutputStream();
			headerOutput.write(LogDataConst.LOG_DATA_ID);
			headerOutput.write(Tools.getLoByteOf2(msgLength));
			headerOutput.write(Tools.getHiByteOf2(msgLength));
			headerOutput.write(LogDataConst.LMSG);//LMSG
			// The inner length counts the bytes after the marker and itself, i.e. 8 fewer; in the
			// example above it is 47. Multi-byte fields are written in the order lo, next-to-lo,
			// next-to-hi, hi, as the Tools helpers split them.
			msgLength = msgLength - 8;
			headerOutput.write(Tools.getLoByteOf4(msgLength));
			headerOutput.write(Tools.getNextToLoByteOf4(msgLength));
			headerOutput.write(Tools.getNextToHiByteOf4(msgLength));
			headerOutput.write(Tools.getHiByteOf4(msgLength));
			long currentTime = System.currentTimeMillis();
			long seconds = (int)(currentTime/1000);
			headerOutput.write(Tools.getLoByteOf4(seconds));
			headerOutput.write(Tools.getNextToLoByteOf4(seconds));
			headerOutput.write(Tools.getNextToHiByteOf4(seconds));
			headerOutput.write(Tools.getHiByteOf4(seconds));
			// Only millisecond precision is available: for 1234567 ms, seconds is 1234 and the
			// remainder 567 ms is written as 567000 microseconds.
			long miliseconds = currentTime - seconds*1000;
			long microseconds = miliseconds*1000;
			headerOutput.write(Tools.getLoByteOf4(microseconds));
			headerOutput.write(Tools.getNextToLoByteOf4(microseconds));
			headerOutput.write(Tools.getNextToHiByteOf4(microseconds));
			headerOutput.write(Tools.getHiByteOf4(microseconds));
			int processType = getProcessType();
			headerOutput.write(Tools.getLoByteOf2(processType));
			headerOutput.write(Tools.getHiByteOf2(processType));
			long sequenceNumber = getSequenceNumber();
			headerOutput.write(Tools.getLoByteOf4(sequenceNumber));
			headerOutput.write(Tools.getNextToLoByteOf4(sequenceNumber));
			headerOutput.write(Tools.getNextToHiByteOf4(sequenceNumber));
			headerOutput.write(Tools.getHiByteOf4(sequenceNumber));
			int userID = getUserID();
			headerOutput.write(Tools.getLoByteOf2(userID));
			headerOutput.write(Tools.getHiByteOf2(userID));
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so instance ID and log
			// level occupy one byte each.
			headerOutput.write(getInstanceID());
			headerOutput.write(getLogLevel());
			int state = getState();
			headerOutput.write(Tools.getLoByteOf2(state));
			headerOutput.write(Tools.getHiByteOf2(state));
			int event = getEvent();
			headerOutput.write(Tools.getLoByteOf2(event));
			headerOutput.write(Tools.getHiByteOf2(event));
			int lineNumber = getLineNumber();
			headerOutput.write(Tools.getLoByteOf2(lineNumber));
			headerOutput.write(Tools.getHiByteOf2(lineNumber));
			long processID = getProcessID();
			headerOutput.write(Tools.getLoByteOf4(processID));
			headerOutput.write(Tools.getNextToLoByteOf4(processID));
			headerOutput.write(Tools.getNextToHiByteOf4(processID));
			headerOutput.write(Tools.getHiByteOf4(processID));
			long errorCode = getError();
			headerOutput.write(Tools.getLoByteOf4(errorCode));
			headerOutput.write(Tools.getNextToLoByteOf4(errorCode));
			headerOutput.write(Tools.getNextToHiByteOf4(errorCode));
			headerOutput.write(Tools.getHiByteOf4(errorCode));
			// Each length includes the trailing NUL and is written as a single byte, so only its
			// low 8 bits are kept.
			headerOutput.write(hostnameLength );
			headerOutput.write(hostname, 0, hostnameLength);
			headerOutput.write(filenameLength);
			headerOutput.write(filename, 0, filenameLength);
			headerOutput.write(traceMessage, 0, traceMessage.length);
			
			byte[] body = headerOutput.toByteArray();
			
			return body;
		} catch (Exception e) {
			throw new InvalidLogDataException("Failed to convert SysTrace to byte[] array\n" + Tools.getStackTrace(e));
		}
	}
	
	private String m_traceMessage = null;
	/**
	 * The -1 defaults fail validation, so these five fields must be set before toBytes succeeds.
	 */
	private int m_userID = -1;
	private int m_instanceID = -1;
	private int m_processType = -1;
	private long m_processID = -1;
	private long m_sequenceNumber = -1;
	private int m_logLevel = LogLevel.DEFAULT;
	private int m_state = 0;
	private int m_event = 0;
	private long m_errorCode = 0;
	
}
