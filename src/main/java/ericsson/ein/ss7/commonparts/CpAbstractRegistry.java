package ericsson.ein.ss7.commonparts;

import java.util.Hashtable;
import java.util.SortedSet;
import java.util.Vector;

abstract class CpAbstractRegistry extends CpRegistry {

	// A wildcard instance id expands to every instance below it.
	protected static final int MAX_INSTANCES = CpConst.WILD_CARD_INST_ID_;

	/**
	 * Stays -1 until setMsgBufSize is called.
	 */
	private int m_msgBufSize = -1;

	private UserInstanceMap m_userIdToUser = new UserInstanceMap();

	private UserInstanceMap m_portOwnerIdToPortOwner = new UserInstanceMap();
	
	private Hashtable m_conectionStruct = new Hashtable();
	
	public int getSize() {
		return m_userIdToUser.size();
	}
	public SortedSet getAllUsers() {
		return m_userIdToUser.getAllUsers();
	}
	public CpMessageUser findUser(int pid, int inst) {
		return (CpMessageUser) m_userIdToUser.get(pid, inst);
	}
	
	public int getMsgBufSize() {
		return m_msgBufSize;
	}
	void delUserId(int pid, int inst) {
		if (!m_userIdToUser.isEmpty())
			m_userIdToUser.remove(pid, inst);
	}
	void delOwner(int portOwnerId, int inst) {
		if (!m_portOwnerIdToPortOwner.isEmpty())
			m_portOwnerIdToPortOwner.remove(portOwnerId, inst);
	}
	void setMsgBufSize(int msgBufSize) {
		m_msgBufSize = msgBufSize;
	}

	protected void addUser(int pid, int portOwnerId, int inst) {
		if (inst == CpConst.WILD_CARD_INST_ID_) {
			// The loop stops below MAX_INSTANCES, which equals the wildcard id, so the recursive
			// call never sees the wildcard again and registers one user per instance.
			for (int i = 0; i < MAX_INSTANCES; i++)
				addUser(pid, portOwnerId, i);
		} else {
			// Users of the same port owner id and instance share one port owner object.
			CpPortOwner portOwner = getOrCreatePortOwner(portOwnerId, inst);

			CpMessageUser u = new CpMessageUser(pid, portOwner);
			m_userIdToUser.add(pid, inst, u);
		}
	}

	protected CpConnectionInfo getConnectionInfo(CpConnectionInfo conInfo) {
		
		// Check to see if already in
		// Check the To key first
		// If not found check the From
		// If there was such an entry it is returned.
		// If no entry list exists at all, the given info is returned.
		
		Integer toKey = new Integer(conInfo.getToId());
		try{
			Vector toKeyVector = (Vector) m_conectionStruct.get(toKey);
			Integer fromKey = new Integer(conInfo.getFromId());
			Vector fromKeyVector = (Vector) m_conectionStruct.get(fromKey);
			if (toKeyVector == null) {
				toKeyVector = fromKeyVector;
			} else if (fromKeyVector != null) {
				// an entry not under the To key may be under the From key
				toKeyVector = new Vector(toKeyVector);
				toKeyVector.addAll(fromKeyVector);
			}
			
			// When neither key has a list, toKeyVector is null here and the catch returns the
			// given info.
			for(int i=0; i<toKeyVector.size(); i++){
				CpConnectionInfo conInfoFound = (CpConnectionInfo) (toKeyVector.get(i));
				if (conInfo.isBoundToSame(conInfoFound)) {
					return conInfoFound;
				}
			}
			
		} catch (Exception e) {
			return conInfo;
		}
		
		return conInfo;
	}
	
	protected void addConnection(CpConnectionInfo conInfo) {
		// Entries are stored only under the To id; lookups also search under the From id.
		Integer toKey = new Integer(conInfo.getToId());
		
		Vector toKeyVector = (Vector) m_conectionStruct.get(toKey);
		if(toKeyVector == null){
			toKeyVector = new Vector(); 
			m_conectionStruct.put(toKey, toKeyVector);
		}
		
		toKeyVector.add(conInfo);
	}

	protected CpPortOwner getOrCreatePortOwner(int portOwnerId, int inst) {
		CpPortOwner portOwner = (CpPortOwner) m_portOwnerIdToPortOwner.get(
				portOwnerId, inst);

		if (portOwner == null) {
			portOwner = new CpPortOwner(portOwnerId, inst);

			m_portOwnerIdToPortOwner.add(portOwnerId, inst, portOwner);
		}

		return portOwner;
	}
}
