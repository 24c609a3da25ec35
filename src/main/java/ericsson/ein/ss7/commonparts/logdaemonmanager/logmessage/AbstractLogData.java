/*
 * Base for log records: derives a display name from the runtime class and renders a record as that
 * name plus a hex dump of the subclass's toBytes output. It also holds the caller's file name and
 * line number, which the package's factory sets through package-private setters.
 */
package ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage;

import ericsson.ein.ss7.commonparts.exception.InvalidLogDataException;
import ericsson.ein.ss7.commonparts.util.Tools;

public abstract class AbstractLogData implements LogData
{
	protected AbstractLogData() {
	}
	
	public String getName() {
		String className = this.getClass().getName();
		
		// For runtime class a.b.SysTrace this gives SysTrace; with no dot, lastIndexOf returns -1
		// and the whole name is kept.
		return className.substring(className.lastIndexOf(".") + 1);
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		
		String className = getName();
		result.append(className).append(" message");
		
		// If toBytes throws, the exception is swallowed and only the name plus " message" is
		// returned.
		try {
			if (toBytes() != null){
				byte[] byteData = toBytes();
				String byteXmlFormat = new String(Tools.bytesToHex(byteData, 0, byteData.length));
				result.append(":\n--------------------\n");
				result.append("Byte format: ").append(byteXmlFormat);
			}
		} catch (InvalidLogDataException e) {
		}
		
		return result.toString();
	}

	protected void validateUnsignedValue(String messageFieldName, long messageFieldValue) throws InvalidLogDataException {
		if (messageFieldValue < 0)
			throw new InvalidLogDataException("SysTrace validation error: Negative value ("+messageFieldValue+") isn't allowed for " + messageFieldName);
	}

	void setFilename(String fileName) {
		m_filename = fileName;
	}
	
	String getFilename(){
		return m_filename;
	}

	void setLineNumber(int lineNumber) {
		m_lineNumber = lineNumber;
	}
	
	int getLineNumber(){
		return m_lineNumber;
	}
	
	private String m_filename = null;
	private int m_lineNumber = 0;

}
