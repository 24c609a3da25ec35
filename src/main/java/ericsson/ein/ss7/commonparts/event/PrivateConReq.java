/*
 * Represents a connection request primitive, either decoded from a client stream or built locally
 * for sending, and keeps the raw octets in m_hex beside the parsed fields. The stream path reads a
 * seven-octet header and then the rest of the data as given by its length octet. It picks fields
 * by fixed offsets, taking the receiving user and instance only when both the data and the remote
 * version are long enough. The local path validates its arguments, fills fields from the provider
 * and users in the constructor, and then encodes them in initialize. PrivateConReqAndConfig reuses
 * both the constructor and initialize with another primitive id.
 */
package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.CpMessageUser;
import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * CommonParts Private Connection Request.
 * <p>
 * Layout: primitive id, from MPO (2 octets), to MPO (2 octets), data length,
 * followed by data: CP version, instance, connection type, pseudo id and,
 * for newer CP versions, receiving user (2 octets), receiving instance and
 * the extended part.
 */
public class PrivateConReq extends AbstractConnectionEvent {

	private int m_fromMPO = -1;
	
	private int m_fromInstance = -1;
	
	private int m_toMPO = -1;
	
	/**
	 * Receiving user id, kept apart from the receiving MPO; it is encoded and decoded as two
	 * octets, low byte first.
	 */
	private int m_toUser = -1;
	
	private int m_toInstance = -1;
	
	private int m_connectionType;
	
	/**
	 * No-argument form used by stream decoding, where every field is set from the received octets.
	 */
	PrivateConReq() {	
		super(CpPrimitiveId.PRIVATE_CON_REQ);
	}
	
	PrivateConReq(CpMessageProvider provider, CpMessageUser from, CpMessageUser to) {
		this();
		m_fromMPO = from.getPortOwnerId();
		m_fromInstance = provider.getInstanceId();
		m_toMPO = to.getPortOwnerId();
		m_toUser = to.getUserId();
		m_toInstance = to.getInstanceId();
		m_pseudoId = provider.getPseudoId();
		// A process id of 0 falls back to the pseudo id, so m_pid is 0 only if the pseudo id is 0
		// too.
		int pid = Tools.getPID();
		if (pid == 0) {
			m_pid = m_pseudoId;
		} else {
			m_pid = pid;
		}
		m_cpVersion = CpConst.CP_VERSION;
		// Local requests always use connection type 1 and AQS flag 0; neither has a parameter.
		m_connectionType = 1;
		m_aqsFlag = 0;
	}
	
	/**
	 * Creates PrivateConReq from given stream. 
	 * @param stream
	 * @return PrivateConReq
	 * @throws CpException
	 */
	public static PrivateConReq create(InputStream stream) throws CpException {
		PrivateConReq result = new PrivateConReq();
		byte[] bytes = null;
		try {
			// the minimum required length = 6+1 (incl. header)
			int minLength = 7;
			// Header octets: primitive id, from MPO low and high, to MPO low and high, data
			// length, CP version.
			byte[] readBytes = new byte[minLength];

			int bytesRead = stream.read(readBytes, 0, minLength);
			if (bytesRead < minLength) {
				String errorMsg = "Expected " + result.getName() + " from client, but received data is too short. Data: ";
				if (bytesRead > 0) {
					errorMsg += new String(Tools.bytesToHex(readBytes, 0, bytesRead));
				} else {
					errorMsg +=  "empty";
				}
				// reportConfigError receives the partly built object, and the hex dump covers only
				// the octets actually read.
				reportConfigError(errorMsg, result);
			}
			byte primitive = readBytes[0];
			// Compares against the literal 50 rather than the constant named in the message.
			if (primitive != 50) {
				reportConfigError("Expected " + result.getName() + " (" + CpPrimitiveId.PRIVATE_CON_REQ + ")," +
						" but received primitive " + primitive , result);
			}
			result.m_length = readBytes[5];
			result.m_cpVersion = readBytes[6];
			
			// The length octet counts the version octet already read at offset 6, hence the minus
			// one: with length 10 and 7 octets read, lengthToRead is 16, and readFully fetches 9
			// more octets into offsets 7 to 15.
			int lengthToRead = bytesRead + result.m_length - 1;
			bytes = new byte[lengthToRead];
			for (int i = 0; i < minLength; i++) {
				bytes[i] = readBytes[i];
			}
			if (lengthToRead > bytesRead) { //something to read from extended part
				new DataInputStream(stream).readFully(bytes, minLength, result.m_length - 1);
			}

			result.m_hex = bytes;
			// MPO ids are two octets, low byte first.
			result.m_fromMPO = Tools.setLoByteOf2(0, bytes[1]);
			result.m_fromMPO = Tools.setHiByteOf2(result.m_fromMPO, bytes[2]);
			result.m_toMPO = Tools.setLoByteOf2(0, bytes[3]);
			result.m_toMPO = Tools.setHiByteOf2(result.m_toMPO, bytes[4]);
			
			result.m_fromInstance = bytes[7];
			result.m_connectionType = bytes[8];
			result.m_pseudoId = Tools.setLoByteOf2(0, bytes[9]);
			// The receiving user is taken only when offset 11 exists and the remote version is
			// above 11; otherwise it stays -1.
			if (11 < bytes.length
					&& 11 < result.m_cpVersion) {
				result.m_toUser = Tools.setLoByteOf2(0, bytes[10]);
				result.m_toUser = Tools.setHiByteOf2(result.m_toUser, bytes[11]);
			}
			if (12 < bytes.length
					&& 12 < result.m_cpVersion) {
				result.m_toInstance = bytes[12];
			}
			
			// The extended part starts at offset 13, right after the receiving instance.
			result.readExtendedPart(13);
			
		} catch (Exception e) {
			reportProtocolError("Failed to create " + result.getName(), e, result);
		}
		return result;

	}

	/**
	 * Creates PrivateConReq. 
	 * @param provider
	 * @param from
	 * @param to
	 * @return PrivateConReq
	 * @throws CpException
	 */
	public static PrivateConReq create(CpMessageProvider provider,
			CpMessageUser from, CpMessageUser to) throws CpException {
		// Runs before the constructor, which dereferences all three arguments.
		validate(provider, from, to);
		PrivateConReq result = new PrivateConReq(provider, from, to);
		initialize(result, provider);
		return result;
	}

	public int getFromMPO() {
		return m_fromMPO;
	}

	public int getFromInstance() {
		return m_fromInstance;
	}
	
	public int getToMPO() {
		return m_toMPO;
	}

	public int getToUser() {
		return m_toUser;
	}
	
	public int getToInstance() {
		return m_toInstance;
	}
	
	@Override
	public String toString() {
		String text = "\n\t " + getName() 
				+ "\n\t ---------------------------"
				+ "\n\t Local MPO          = " + ModuleIdConverter
						.convert(m_fromMPO)
				+ "\n\t Remote MPO         = " + ModuleIdConverter
						.convert(m_toMPO)
				+ "\n\t CP version         = " + m_cpVersion
				+ "\n\t Local instanceId   = " + m_fromInstance
				+ "\n\t Connection type    = " + m_connectionType
				+ "\n\t Pseudo ID          = " + m_pseudoId;
		
		// Remote user and AQS are shown only for version 23 or later when an extended part is
		// present.
		if (m_cpVersion >= 23 && isExtendedPartAvailable) { 
				text += "\n\t Remote user        = " + ModuleIdConverter.convert(m_toUser)
						+ ":" + m_toInstance
						+ "\n\t AQS                = " + m_aqsFlag;
				text += addTlvDebug();
		}
		text += "\n\t Hex: " + new String(Tools.bytesToHex(this.m_hex, 0, m_hex.length));
		return text;
	}
	
	static void initialize(PrivateConReq result, CpMessageProvider provider) throws CpException {
		try {
			// The length octet is written between this header and the content, so it counts
			// content octets only.
			byte[] part1 = new byte[5];
			part1[0] = (byte) result.getPrimitiveId();
			part1[1] = Tools.getLoByteOf2(result.m_fromMPO);
			part1[2] = Tools.getHiByteOf2(result.m_fromMPO);
			part1[3] = Tools.getLoByteOf2(result.m_toMPO);
			part1[4] = Tools.getHiByteOf2(result.m_toMPO);
			
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			content.write((byte)result.m_cpVersion);
			content.write((byte)result.m_fromInstance);
			content.write((byte)result.m_connectionType);
			content.write(Tools.getLoByteOf2(result.m_pseudoId));
			// This depends on the local CP version, not on m_cpVersion; the receiving fields and
			// extended part are written only from version 23.
			if (CpConst.CP_VERSION >= 23) {
				content.write(Tools.getLoByteOf2(result.m_toUser));
				content.write(Tools.getHiByteOf2(result.m_toUser));
				content.write((byte)result.m_toInstance);
				result.writeExtendedPart(content, provider, result.m_aqsFlag);
			}
			
			ByteArrayOutputStream b =  new ByteArrayOutputStream();
			b.write(part1, 0 , part1.length);
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits of the content length.
			b.write(content.toByteArray().length);
			b.write(content.toByteArray());
			result.m_hex = b.toByteArray();
		} catch (Exception e) {
			throw new CpException("Failed to create " + result.getName(),
					ErrorEx.MAJOR, CpConst.MSG_PROTOCOL_ERROR, e);
		}
	}
	
	private static void validate(CpMessageProvider provider, CpMessageUser from,
			CpMessageUser to) throws CpException {
		if (provider == null) {
			throw new CpException("Provider cat not be null", ErrorEx.MAJOR,
					CpConst.MSG_CONFIG_ERR, null);
		}
		if (from == null) {
			throw new CpException("FROM user can not be bull", ErrorEx.MAJOR,
					CpConst.MSG_CONFIG_ERR, null);
		}
		if (to == null) {
			throw new CpException("TO user cat not be null", ErrorEx.MAJOR,
					CpConst.MSG_CONFIG_ERR, null);
		}
	}
	
	private String getName() {
		// Lets the subclass share this class's messages while still naming its own primitive.
		if (getPrimitiveId() == CpPrimitiveId.PRIVATE_CON_REQ_AND_CONFIG) {
			return "PRIVATE_CON_REQ_AND_CONFIG";
		}
		return "PRIVATE_CON_REQ";
	}
	
}
