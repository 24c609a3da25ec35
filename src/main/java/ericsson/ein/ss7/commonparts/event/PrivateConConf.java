package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * CP connection confirm primitive (PRIVATE_CON_CONF) exchanged during handshake.
 * <p>
 * Layout: primitive id, connection status, connection action, followed
 * (for CP version 10 and later) by data length, CP version, CP instance,
 * CP role, pseudo id and the extended part.
 */
public final class PrivateConConf extends AbstractConnectionEvent {

	/**
	 * These stay -1 when the received message does not carry them: the 3-octet form, or either
	 * side below version 10.
	 */
	private int m_connectionStatus = -1;
	private int m_connectionAction = -1;
	private int m_cpInstance = -1;
	private int m_cpRole = -1;

	private PrivateConConf() {
		super(CpPrimitiveId.PRIVATE_CON_CONF);
	}

	/**
	 * Creates PrivateConConf from given stream. 
	 * @param stream
	 * @return PrivateConConf
	 * @throws CpException
	 */
	public static PrivateConConf create(InputStream stream) throws CpException {
		PrivateConConf result = new PrivateConConf();
		byte[] bytes = null;

		try {

			// Octets 0..4 are primitive id, status, action, data length and CP version. read may
			// return fewer octets than asked, and the branches below depend on that count.
			int maxLengthWithoutExtension = 5;
			byte[] readBytes = new byte[maxLengthWithoutExtension];
			int bytesRead = stream.read(readBytes, 0, maxLengthWithoutExtension);

			if (bytesRead <= 0) {
				String text = "No data received during read timeout.";
				throw new CpException(text, ErrorEx.MAJOR, CpConst.MSG_CONFIG_ERR, null);
			} else if (bytesRead == -1) {
				String text = "No data received for PRIVATE_CON_CONF.";
				throw new CpException(text, ErrorEx.MAJOR, CpConst.MSG_CONFIG_ERR, null);
			} else if (bytesRead > 0 && bytesRead < 3) {
				String text = "Expected PRIVATE_CON_CONF, but received data was too short ";
				throw new CpException(text, ErrorEx.MAJOR, CpConst.MSG_CONFIG_ERR, null);
			} else if (bytesRead == 3) {
				result.m_cpVersion = 6;
				bytes = new byte[bytesRead];
				for (int i = 0; i < bytesRead; i++) {
					bytes[i] = readBytes[i];
				}
			} else {
				
				// The octet is a signed byte, so values above 127 become negative.
				result.m_cpVersion = readBytes[4];

				// version is after data length
				int dataLength = readBytes[3];
				// dataLength includes the version octet already read. With 5 octets read and
				// dataLength 4, the total is 8 and the data ends at index 7.
				int lengthToRead = bytesRead + dataLength - 1;
				
				if (result.m_cpVersion == 14) {
					// CP version 14 carries exactly 3 octets of data plus one more octet
					if (dataLength != 3) {
						String text = "CP protocol error. Expected length of data 3, but got "
							+ dataLength + ". CP version 14 is used (default version for CP R17).";
						throw new CpException(text, ErrorEx.MAJOR, CpConst.MSG_PROTOCOL_ERROR, null);
					}
					// With dataLength 3 the total becomes 5 + 3 - 1 + 1 = 8.
					lengthToRead++;
				}
				
				bytes = new byte[lengthToRead];
				for (int i = 0; i < maxLengthWithoutExtension; i++) {
					bytes[i] = readBytes[i];
				}
				// readFully blocks until the rest arrives, or throws EOFException at end of
				// stream.
				if (lengthToRead > bytesRead) {
					//something to read from extended part
					new DataInputStream(stream).readFully(bytes, maxLengthWithoutExtension,
							lengthToRead - maxLengthWithoutExtension); 
					// read dataLength-1 octets (one more for CP version 14), because cp version octet is included in message 
				}
				
				// Depends on the local version, not the received one. The octet is consumed so the
				// stream stays aligned for the next message. It is not checked and not kept in
				// m_hex.
				if (CpConst.CP_VERSION < 23) {
					// skip the unused trailing octet
					stream.read();
				}
			}
			// Raw octets are kept for the Hex line of toString.
			result.m_hex = new byte[bytes.length];
			System.arraycopy(bytes, 0, result.m_hex, 0, bytes.length);
			int id = 0;
			id = Tools.setLoByteOf2(id, bytes[0]);
			if (id != CpPrimitiveId.PRIVATE_CON_CONF) {
				String text = "CP protocol error during handshake . Expected primitive PRIVATE_CON_CONF, but got primitive ";
				throw new CpException(text + id, ErrorEx.MAJOR, CpConst.MSG_PROTOCOL_ERROR, null);
			}
			result.m_connectionStatus = Tools.setLoByteOf2(0,
					bytes[1]);
			result.m_connectionAction = Tools.setLoByteOf2(0,
					bytes[2]);

			// For the 3-octet form the length is fixed at 3 and no version-dependent fields are
			// set.
			if (bytes.length == maxLengthWithoutExtension - 2) {
				result.m_length = maxLengthWithoutExtension - 2;
				return result;
			}

			// Index 4 is the version, already taken. Instance, role and pseudo id are set only
			// when both sides are at version 10 or later.
			if (CpConst.CP_VERSION >= 10
					&& result.m_cpVersion >= 10) {
				result.m_length = bytes[3];
				result.m_cpInstance = bytes[5];
				result.m_cpRole = bytes[6];
				result.m_pseudoId = bytes[7];
			}
			
			// Offset 8 is the first octet after the pseudo id.
			result.readExtendedPart(8);
		
		} catch (Exception e) {
			String errorMessage = "Failed to create PRIVATE_CON_CONF ";
			// bytes is null if the failure came before the buffer was allocated, so the hex dump
			// is added only when it exists.
			if (bytes != null) {
				errorMessage += "from data: "
					+ new String(Tools.bytesToHex(bytes, 0, bytes.length));
			}
			throw new CpException(errorMessage, ErrorEx.MAJOR, CpConst.MSG_PROTOCOL_ERROR, e);
		}
		return result;
	}
	
	/**
	 * Creates a new PrivateConConf object.
	 */ 
	public static PrivateConConf create(CpMessageProvider provider,
			int status, int connectionAction, int cpRole, int aqsFlag) throws CpException {

		// The layout mirrors the stream parser: id, status, action, then for local version 10 or
		// later the length, version, instance, role, pseudo id and extended part, plus a trailing
		// zero below version 23.
		PrivateConConf priConConf = new PrivateConConf();

		try {
			ByteArrayOutputStream temp = new ByteArrayOutputStream();

			// write primitive id
			temp.write(CpPrimitiveId.PRIVATE_CON_CONF); 
			// write Connection status
			priConConf.m_connectionStatus = status;
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so values above 255 are
			// cut.
			temp.write(status);
			// write Connection action
			priConConf.m_connectionAction = connectionAction; 
			temp.write(connectionAction);

			if (CpConst.CP_VERSION >= 10) {
				ByteArrayOutputStream optionalParams = new ByteArrayOutputStream();

				priConConf.m_cpVersion = CpConst.CP_VERSION; // byte is OK
				optionalParams.write(priConConf.m_cpVersion);

				priConConf.m_cpInstance = provider.getInstanceId(); // byte is OK
				optionalParams.write(priConConf.m_cpInstance);

				priConConf.m_cpRole = cpRole; // byte is OK
				optionalParams.write(cpRole);

				priConConf.m_pseudoId = provider.getPseudoId(); // byte is OK
				optionalParams.write(priConConf.m_pseudoId);

				priConConf.writeExtendedPart(optionalParams, provider, aqsFlag);

				byte[] b = optionalParams.toByteArray();
				// The length counts everything after the length octet except the trailing zero.
				// With an empty extended part it is 4. It is written as one octet.
				priConConf.m_length = b.length;
				temp.write(priConConf.m_length);

				temp.write(b);

				if (CpConst.CP_VERSION < 23) {
					temp.write(0x00); // unused trailing octet
				}
				// m_hex is assigned only in this branch.
				priConConf.m_hex = temp.toByteArray();
			}
		} catch (Exception ioe) {
			String text = "Failed to create PRIVATE_CON_CONF.\n";
			throw new CpException(text, ErrorEx.MAJOR, CpConst.MSG_CONFIG_ERR, ioe);
		}
		
		return priConConf;
	}
	
	/**
	 * Gets Connection status.
	 * @return connection status
	 */
	public int getConnStatus() {
		return m_connectionStatus;
	}

	/**
	 * Sets connection status.
	 * @param status connection status
	 */
	public void setConnStatus(int status) {	
		m_connectionStatus = status; 
	}

	/**
	 * Gets Connection action.
	 * @return connection action
	 */
	public int getConnAction() {	
		return m_connectionAction;
	}

	/**
	 * Sets Connection action.
	 * @param action connection action
	 */
	public void setConnAction(int action) {	
		m_connectionAction = action;
	}

	/**
	 * Gets CP Pseudo ID.
	 * @return CP Pseudo ID
	 */
	public int getPseudoId() {
		return m_pseudoId; 
	}

	/**
	 * Sets CP Pseudo ID.
	 * @param id CP Pseudo ID
	 */
	public void setPseudoId(int id) {
		m_pseudoId = id;
	}    

	@Override
	public String toString() {	
		String text = "\n\t PRIVATE_CON_CONF" 
				+ "\n\t ----------------"
				+ "\n\t Connection status  = " + m_connectionStatus 
				+ "\n\t Connection action  = "	+ m_connectionAction;
		
		// Version 10 fields are shown only when both sides are at version 10 or later, matching
		// the parser.
		if (CpConst.CP_VERSION >= 10
				&& m_cpVersion >= 10) {

				text += "\n\t Data length        = " + m_length 
						+ "\n\t Remote CP version  = " + m_cpVersion
						+ "\n\t Remote CP instance = " + m_cpInstance 
						+ "\n\t CP role            = " + m_cpRole
						+ "\n\t Pseudo ID          = " + m_pseudoId;
			}
		
		if (CpConst.CP_VERSION >= 23 && m_cpVersion >= 23) {

			text += "\n\t AQS                = " + m_aqsFlag
				+ "\n\t Extended length    = " + m_extendedLength;
			
			text += addTlvDebug();
		} 
		// Requires m_hex to be set.
		text += "\n\t Hex: " + new String(Tools.bytesToHex(this.m_hex, 0, m_hex.length));
		return text;        	
	}    
}
