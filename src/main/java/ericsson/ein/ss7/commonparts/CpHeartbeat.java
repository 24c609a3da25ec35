package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.event.CpPrimitiveId;

/**
 * Represents CP heartbeat. Heartbeats are used for monitoring MP users
 * (heartbeats are received from other side). Also, 
 * it can be used as " alive " indication
 * from MP user (without other messages). 
 */
class CpHeartbeat extends CpMessageImpl {
	
	/**
	 * Heartbeat v2 data.
	 */
	private static final byte[] HB_V2_DATA = { (byte) CpPrimitiveId.EINSS7CP_HB_PRIM };
	
	/**
	 * Version of heartbeat
	 */
	private final int m_version; 
	
	/**
	 * Creates new CP heartbeat, used by MP users.
	 * 
	 * @see CpMessageImpl#CpMessageImpl(int)
	 */
	private CpHeartbeat(int msgType, int version) {
		super(msgType);
		m_version = version;
	}
	
	/**
	 * Creates the actual version of heartbeat and processes other versions.
	 * Version 2 is default type for the CP version 19+ and is bigger than v1.
	 * 
	 * @param sender		MP identifier of sender
	 * @param receiver		MP identifier of receiver
	 * @param instanceId	instance of MP owner
	 * @param cpVersion		CP binary version
	 * 
	 * @return				heartbeat message that is not sent out.
	 * 
	 * @exception CpException if instance cannot be created
	 */
	public static CpHeartbeat create(int sender, int receiver, 
			int instanceId, int cpVersion) throws CpException { 
		// Uses switch to guarantee detection of non-processed version.
		
		CpHeartbeat hb = null; 
		
		int version = -1;
		// The version is derived from cpVersion. For example, 19 or 25 gives version 2 and 18
		// gives version 1. A value of 0 or below keeps -1 and reaches the default branch, which
		// throws.
		if (cpVersion >= 19) {
			// handle most usual versions first
			version = 2;
		} else if (cpVersion > 0 && cpVersion < 19) {
			version = 1;
		}
		
		switch (version) {
		case 2:
			// Version 2 uses message type 1 and carries the one-byte HB_V2_DATA payload, so its
			// size is 1.
			hb = new CpHeartbeat(1, 2);
			hb.setPrimitive(CpPrimitiveId.PRIVATE_CP_CONFIG); 
			hb.setData(HB_V2_DATA);
			hb.setSize(HB_V2_DATA.length);
			break;
		case 1: 
			// Version 1 uses message type 0 and carries no payload, so its size is 0.
			hb = new CpHeartbeat(0, 1);
			hb.setPrimitive(CpPrimitiveId.HB_PRIMITIVE); 
			hb.setSize(0);
			break;
		default: 
			throw new CpException("Failed to create CP heartbeat for CP version " + cpVersion, 
					ErrorEx.MAJOR, CpConst.MSG_ERR, null);
		}
		
		// The addressing is applied after the switch, so both versions get the same sender,
		// receiver and instance ID.
		hb.setSender(sender);
		hb.setReceiver(receiver);
		hb.setRemoteInstanceId(instanceId);
		return hb;
	}	
	
	/**
	 * Returns the version of heartbeat.
	 * 
	 * @return version of heartbeat
	 */
	public int getVersion() {
		return m_version;
	}
}
