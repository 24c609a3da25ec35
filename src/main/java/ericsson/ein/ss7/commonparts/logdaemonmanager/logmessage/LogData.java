/*
 * Contract for a log record: check its fields, serialize it to bytes, and report a display name.
 */
package ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage;

import ericsson.ein.ss7.commonparts.exception.InvalidLogDataException;

public interface LogData {

	public void validate() throws InvalidLogDataException;
	
	public byte[] toBytes() throws InvalidLogDataException;

	public String getName();

}
