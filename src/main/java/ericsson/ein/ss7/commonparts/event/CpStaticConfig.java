/*
 * Parses a static configuration event from an input stream into fourteen integer settings and four
 * lists, each preceded by its own count. Some settings are exposed through getters, and toString
 * renders all of them. Instances come only from the static create method, which fills fields in a
 * fixed order: the integers first, then connection types, heartbeat-off entries, enabled
 * connection types and trace users. The two CpConnectionInfo lists share one entry decoder, and
 * toString resolves module ids through ModuleIdConverter.
 */
package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpConnectionInfo;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.IOException;
import java.io.InputStream;

public class CpStaticConfig extends AbstractCpEvent {

	private int m_cnfBufSize;
	
	private int m_msgBufSize;
	
	private int m_readBufSize;
	
	private int m_sendBufSize;
	
	private int m_msgWrtSocketBuffer;

	private int m_msgHbLost;
	
	private int m_msgHbRate;

	private int m_msgMaxEntries;
	
	private int m_msgNonBlock;
	
	private int m_msgNoDelay;
	
	private int m_msgUxDomain;
	
	private int m_logAlarm;
	
	private int m_logAlarmField;
	
	private int m_msgLogFlushTime;
	
	/**
	 * Module ids from the trace list; toString prints each one through ModuleIdConverter.
	 */
	private int[] m_traceOnUsers;
	
	/**
	 * Raw values from the enabled-connection-type list; toString labels a single entry of 1 as TCP
	 * only.
	 */
	private int[] m_conectionTypeEnable;
	
	private CpConnectionInfo[] m_connectionType;
	
	private CpConnectionInfo[] m_hbOff;
	
	/**
	 * Private, so every instance comes from create, which fills the fields from the stream.
	 */
	private CpStaticConfig() {	
		super(CpPrimitiveId.EINSS7_CP_STATIC_CONFIG);
	}
	
	public int getMsgBufSize() {
		return m_msgBufSize;
	}

	public int getSendBufSize() {
		return m_sendBufSize;
	}

	public int getReadBufSize() {
		return m_readBufSize;
	}
	
	public int getMsgHbLost() {
		return m_msgHbLost;
	}

	public int getMsgHbRate() {
		return m_msgHbRate;
	}

	/**
	 * Returns copy of CONNNECTION_TYPE configuration array.
	 * @return copy of CONNNECTION_TYPE configuration array
	 */
	public CpConnectionInfo[] getConnectionTypeInfo() {
		// The copy is shallow: callers can replace slots without touching this object, but the
		// CpConnectionInfo elements are shared.
		int length = m_connectionType.length;
		CpConnectionInfo[] res = new CpConnectionInfo[length];
		System.arraycopy(m_connectionType, 0, res, 0, length);
		return res;
	}

	/**
	 * Returns copy of HB_OFF configuration array.
	 * @return copy of HB_OFF configuration array
	 */
	public CpConnectionInfo[] getHbOffInfo() {
		int length = m_hbOff.length;
		CpConnectionInfo[] res = new CpConnectionInfo[length];
		System.arraycopy(m_hbOff, 0, res, 0, length);
		return res;
	}

	/**
	 * Creates CpStaticConfig object from given stream.
	 * @param stream - InputStream of data from client
	 * @return created CpStaticConfig object
	 * @throws CpException if there are any problems with parsing
	 */
	public static CpStaticConfig create(InputStream stream) throws CpException {
		CpStaticConfig result = new CpStaticConfig();
		try {
			// Read order here is the wire order and differs from the field declaration order;
			// moving a line shifts every later value.
			result.m_cnfBufSize = Tools.readLMInteger(stream);
			result.m_msgBufSize = Tools.readLMInteger(stream);
			result.m_msgHbLost = Tools.readLMInteger(stream);
			result.m_msgHbRate = Tools.readLMInteger(stream);
			result.m_msgMaxEntries = Tools.readLMInteger(stream);
			result.m_msgNonBlock = Tools.readLMInteger(stream);
			result.m_msgUxDomain = Tools.readLMInteger(stream);
			result.m_msgLogFlushTime = Tools.readLMInteger(stream);
			result.m_msgNoDelay = Tools.readLMInteger(stream);
			result.m_msgWrtSocketBuffer = Tools.readLMInteger(stream);
			result.m_readBufSize = Tools.readLMInteger(stream);
			result.m_sendBufSize = Tools.readLMInteger(stream);
			result.m_logAlarm = Tools.readLMInteger(stream);
			result.m_logAlarmField = Tools.readLMInteger(stream);
			// The four lists follow the fourteen integers in this order, and each begins with its
			// own entry count.
			result.readConnectionTypes(stream);
			result.readHbOffConfig(stream);
			result.readConnTypeEnabledConfig(stream);
			result.readTraceOnConfig(stream);  
		} catch (Exception e) {
			// Any failure, including a truncated stream or a negative count, reaches this call
			// together with the partly filled object.
			reportProtocolError("Failed to create EINSS7_CP_STATIC_CONFIG", e, result);
		}
		return result;
	}

	@Override
	public String toString() {
		String result = "\n\t EINSS7_CP_STATIC_CONFIG "
			+ " \n\t -----------------------------"
			+ "\n\t CNFBUFSIZE (old)   = " + m_cnfBufSize 
			+ "\n\t MSGBUFSIZE         = " + m_msgBufSize
			+ "\n\t MSGHBLOST          = " + m_msgHbLost
			+ "\n\t MSGHBRATE          = " + m_msgHbRate
			+ "\n\t MSGMAXENTRIES      = " + m_msgMaxEntries
			+ "\n\t MSGNONBLOCK        = " + m_msgNonBlock
			+ "\n\t MSGUXDOMAIN        = " + m_msgUxDomain
			+ "\n\t msgLogFlushTime    = " + m_msgLogFlushTime
			+ "\n\t msgNoDelay         = " + m_msgNoDelay
			+ "\n\t msgWrtSocketBuffer = " + m_msgWrtSocketBuffer
			+ "\n\t readBufSize        = " + m_readBufSize
			+ "\n\t sendBufSize        = " + m_sendBufSize 
			+ "\n\t logAlarm           = " + m_logAlarm
			+ "\n\t logAlarmField      = " + m_logAlarmField;
		result = result + "\n";
		int connTypeLen = m_connectionType.length;
		result += "\n\t CONNECTION_TYPE. Entries: " + connTypeLen;
		for (int i = 0; i < connTypeLen; i++) {
			result += "\n\t " + connectionInfoDebug(m_connectionType[i])
					+ ". MSGCONNTYPE: " + m_connectionType[i].getConectionType();
		}
		result = result + "\n";
		int hbOffLen = m_hbOff.length;
		result += "\n\t HB_OFF. Entries: " + hbOffLen;
		for (int i = 0; i < hbOffLen; i++) {
			result += "\n\t " + connectionInfoDebug(m_hbOff[i]) + ". HB_OFF: " + m_hbOff[i].getHBType();
		}
		result = result + "\n";
		int connEnabledLen = m_conectionTypeEnable.length;
		result += "\n\t CONN_TYPE_ENABLED. Entries: " + connEnabledLen;
		for (int i = 0; i < connEnabledLen; i++) {
			result += "\n\t " + m_conectionTypeEnable[i];
			// The label applies only when the list has exactly one entry and that entry equals 1;
			// for example, entries 1 and 2 print without any label.
			if (connEnabledLen == 1 && m_conectionTypeEnable[i] == 1) {
				result = result + " (TCP only)";
			} 			 
		}
		result = result + "\n";
		int traceOnLen = m_traceOnUsers.length;
		result += "\n\t TRACE_ON. Entries: " + traceOnLen;
		for (int i = 0; i < traceOnLen; i++) {
			result += "\n\t " + ModuleIdConverter.convert(m_traceOnUsers[i]);
		}
		return result;
	}

	private void readConnTypeEnabledConfig(InputStream stream)
			throws IOException {
		// A count comes first, then that many integers; a count of 0 gives an empty array, which
		// toString shows as zero entries.
		int length = Tools.readLMInteger(stream);
		m_conectionTypeEnable = new int[length];
		for (int i = 0; i < length; i++) {
			int connType = Tools.readLMInteger(stream);
			m_conectionTypeEnable[i] = connType;
		}
	}
	
	private void readTraceOnConfig(InputStream stream)
			throws IOException {
		int length = Tools.readLMInteger(stream);
		m_traceOnUsers = new int[length];
		for (int i = 0; i < length; i++) {
			int mpoId = Tools.readLMInteger(stream);			
			m_traceOnUsers[i] = mpoId;
		}
	}
	
	private void readConnectionTypes(InputStream stream) throws IOException {
		int length = Tools.readLMInteger(stream);
		m_connectionType = new CpConnectionInfo[length];
		for (int i = 0; i < length; i++) {
			// Each entry is five integers: the four read by createCpConnectionInfo, then the
			// connection type.
			CpConnectionInfo info = createCpConnectionInfo(stream);
			int connectionType = Tools.readLMInteger(stream);
			info.setConnectionType(connectionType);
			m_connectionType[i] = info;
		}
	}
	
	private void readHbOffConfig(InputStream stream) throws IOException {
		int length = Tools.readLMInteger(stream);
		m_hbOff = new CpConnectionInfo[length];
		for (int i = 0; i < length; i++) {
			// Same entry shape as the connection-type list, but the fifth integer is stored as the
			// heartbeat type.
			CpConnectionInfo info = createCpConnectionInfo(stream);
			int hbType = Tools.readLMInteger(stream);
			info.setHBType(hbType);
			m_hbOff[i] = info;
		}
	}
	
	private CpConnectionInfo createCpConnectionInfo(InputStream stream)
			throws IOException {
		// Read order is from id, from instance, to id, to instance, matching the CpConnectionInfo
		// constructor arguments.
		int fromId = Tools.readLMInteger(stream);
		int fromInstance = Tools.readLMInteger(stream);
		int toId = Tools.readLMInteger(stream);
		int toInstance = Tools.readLMInteger(stream);
		return new CpConnectionInfo(fromId, fromInstance, toId, toInstance);
	}
	
	private String connectionInfoDebug(CpConnectionInfo info) {
		// Formats an entry as name_instance --> name_instance, with module names taken from
		// ModuleIdConverter.
		return ModuleIdConverter.convert(info.getFromId()) + "_" + info.getFromIdInstance()
			+ " --> " + ModuleIdConverter.convert(info.getToId()) + "_" + info.getToIdInstance();
	}
}
