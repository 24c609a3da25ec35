package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;

import java.io.Serializable;

/* *************************************************************************************************/
/**
 * CP message user class.
 */
/* *************************************************************************************************/
public class CpMessageUser implements Serializable, Comparable {
	/*	 Constants
	 * -------------------------------------------------------------------------------------*/
	static final long serialVersionUID = -7969935485019431085L;

	/*	 Class Variables
	 * --------------------------------------------------------------------------------*/
	private int m_userId = -1;
	/**
	 * The port owner is shared. Every user built on the same CpPortOwner sees the same addresses,
	 * instance identity and port owner identity, so the setters below change them for all of those
	 * users.
	 */
	private CpPortOwner m_portOwner;
	/**
	 * This is true only for objects built through the public constructors. deprecatedUseOnly()
	 * lets the host, port and identity setters run only while it is set.
	 */
	private boolean m_isDeprecatedUse = false;

	/*********************************************************************************************/
	/**
	 * Create an instance.
	 */
	/*********************************************************************************************/
	public CpMessageUser() {
		// This constructor is for backwards-compatibility, it can be removed
		// when the deprecated methods are removed
		m_isDeprecatedUse = true;
		// CpPortOwner's constructor calls setInstanceId, so isInstanceIdSet() is already true here
		// with instance 0. No address is added, so the deprecated host and port accessors, which
		// read address index 0, need an address added first.
		m_portOwner = new CpPortOwner(-1, 0); // identities set by the setters
	}

	/*********************************************************************************************/
	/**
	 * Creates an instance of CpMessageUser with the specified user and CpPortOwner identity and the
	 * specified host and host port, which is required if the CpPortOwner is to process
	 * subscription requests.
	 * 
	 * @param userIdent user identity.
	 * @param portOwnerId CpPortOwner identity to be associated with user.
	 * @param host the host on which the user is deployed.
	 * @param hostPort the port on which the CpPortOwner for the user, requiring subscription, is
	 * listening.
	 * 
	 */
	/*********************************************************************************************/
	public CpMessageUser(int userIdent, int portOwnerId, String host, int hostPort) {
		// This constructor is for backwards-compatibility, it can be removed
		// when the deprecated methods are removed
		m_isDeprecatedUse = true;
		m_userId = userIdent;
		// Instance 0 still counts as set, because CpPortOwner's constructor goes through
		// setInstanceId.
		m_portOwner = new CpPortOwner(portOwnerId, 0); // instance identity set to
		// zero (in effect,
		// undefined)
		m_portOwner.addTcpAddress(host, hostPort);
	}

	/*********************************************************************************************/
	/**
	 * Creates an instance of CpMessageUser for the specified user and CpPortOwner identity.
	 * 
	 * @param userIdent user identity.
	 * @param portOwnerId CpPortOwner identity to be associated with user.
	 */
	/*********************************************************************************************/
	public CpMessageUser(int userIdent, int portOwnerId) {
		// This constructor is for backwards-compatibility, it can be removed
		// when the deprecated methods are removed
		m_isDeprecatedUse = true;
		m_userId = userIdent;
		m_portOwner = new CpPortOwner(portOwnerId, 0); // instance identity set to zero (in effect, undefined)
		// This gives the owner a TCP address at index 0, the slot that getHost, getHostPort,
		// setHost and setHostPort cast to CpTcpAddress.
		m_portOwner.addTcpAddress("n/a-r5", -1);
	}

	/*********************************************************************************************/
	/**
	 * Creates an instance of CpMessageUser for the specified user, associated with the given
	 * CpPortOwner.
	 * 
	 * @param userIdent user identity.
	 * @param portOwner CpPortOwner the user belongs to.
	 */
	/*********************************************************************************************/
	CpMessageUser(int userIdent, CpPortOwner portOwner) {
		// m_isDeprecatedUse stays false here, so the deprecated setters throw on objects built
		// this way.
		m_userId = userIdent;
		m_portOwner = portOwner;
		// The user registers itself on the owner. addUser skips a user equal to one already
		// listed, that is, one with the same user id and instance id.
		m_portOwner.addUser(this);
	}

	/*********************************************************************************************/
	/**
	 * Get a unique unique key to be used in internal hash tables. The SS7 user part and the instance
	 * identity taken together for a unique identity.
	 * 
	 * @param userIdent user identity
	 * @param portOwnerId identity of instance, user is associated with.
	 */
	/*********************************************************************************************/
	public static int getUserKey(int userIdent, int portOwnerId) {
		// Worked example: userIdent 3 and portOwnerId 5 give 3 * 65536 + 5 = 196613. Keys stay
		// distinct only while the second argument is within 0..0xFFFF; (1, 0) and (0, 0x10000)
		// both give 65536. hashCode passes the instance identity as the second argument.
		return userIdent * 0x10000 + portOwnerId;
	}

	/*********************************************************************************************/
	/**
	 * Add an address.
	 * 
	 * @param address the address to add
	 */
	/*********************************************************************************************/
	public void addCpAddress(CpAddress address) {
		// The address goes to the shared port owner, so every user on that owner gets it.
		m_portOwner.addCpAddress(address);
	}

	/*********************************************************************************************/
	/**
	 * Add another tcp address.
	 * 
	 * @param host the host
	 * @param hostPort the host port
	 * @throws CpException
	 */
	/*********************************************************************************************/
	public void addTcpAddress(String host, int hostPort) throws CpException {
		// Same as addCpAddress: the TCP address is added to the shared owner as a static address.
		m_portOwner.addTcpAddress(host, hostPort);
	}

	/*********************************************************************************************/
	/**
	 * Get the CpPortOwner instance with which the CpMessageUser is associated.
	 * 
	 * @return Returns the CpPortOwner instance.
	 */
	/*********************************************************************************************/
	public CpPortOwner getPortOwner() {
		return m_portOwner;
	}

	/*	 Methods
	 * ----------------------------------------------------------------------------------------*/
	/*********************************************************************************************/
	/**
	 * Clone/deep copy this object.
	 */
	/*********************************************************************************************/
	@Override
	public Object clone() {
		CpMessageUser copy = null;
		if (!m_isDeprecatedUse) {
			// The copy references the same CpPortOwner as this object. The constructor's addUser
			// call adds nothing, because an equal user is already listed.
			copy = new CpMessageUser(m_userId, m_portOwner);
		}
		else {
			// This block is for backwards-compatibility, it can be removed
			// when the deprecated methods are removed
			copy = new CpMessageUser(m_userId, m_portOwner);
			// The flag is carried over so the deprecated setters keep working on the copy.
			copy.m_isDeprecatedUse = true;
		}
		return copy;
	}

	/**
	 * Orders by user id, then by instance id, the same two fields that equals compares through the
	 * key. An argument that is not a CpMessageUser raises ClassCastException.
	 */
	public int compareTo(Object o) {
		CpMessageUser cpMessageUser = (CpMessageUser) o;
		if (m_userId < cpMessageUser.m_userId) {
			return -1;
		}
		if (m_userId > cpMessageUser.m_userId) {
			return 1;
		}
		if (getInstanceId() < cpMessageUser.getInstanceId()) {
			return -1;
		}
		if (getInstanceId() > cpMessageUser.getInstanceId()) {
			return 1;
		}
		return 0;
	}

	/*********************************************************************************************/
	/**
	 * Compare two CpMessageUser objects. Two CPMessageUser objects are equal if the user identity ie.
	 * user id and instance identity are the same.
	 * 
	 * @param obj the object to compare.
	 * @return <code>true</code> if the objects are equal, <code>false</code> otherwise.
	 */
	/*********************************************************************************************/
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CpMessageUser)) {
			return false;
		}
		// Equality is decided by the key built from user id and instance id only. Users with
		// different port owner identities but the same user id and instance id compare equal.
		return (this.hashCode() == obj.hashCode());
	}

	/*********************************************************************************************/
	/**
	 * Get the addresses (first one is the local port) for this user.
	 * 
	 * @return return length and content
	 */
	/*********************************************************************************************/
	public CpAddress[] getAllAddresses() {
		return m_portOwner.getAllAddresses();
	}

	/*********************************************************************************************/
	/**
	 * Get the deprecated host on which the CpPortOwner of a remote CpMessageUser, which requires
	 * subscription,is deployed.
	 * 
	 * @return Returns the host name of the CpPortOwner in the remote user.
	 */
	/*********************************************************************************************/
	public String getHost() {
		// This block is for backwards-compatibility, it can be removed
		// when the deprecated methods are removed
		CpTcpAddress tcpAddr = (CpTcpAddress) (m_portOwner.getAllAddresses()[0]);
		// Address index 0 of the owner must exist and be a CpTcpAddress. Otherwise this throws
		// ArrayIndexOutOfBoundsException or ClassCastException.
		return tcpAddr.getHost();
	}

	/*********************************************************************************************/
	/**
	 * Get the deprecated host port on which the CpPortOwner of a remote CpMessageUser, which requires
	 * subscription, is listening.
	 * 
	 * @return Returns the host port of the CpPortOwner in the remote user.
	 */
	/*********************************************************************************************/
	public int getHostPort() {
		// This block is for backwards-compatibility, it can be removed
		// when the deprecated methods are removed
		CpTcpAddress tcpAddr = (CpTcpAddress) (m_portOwner.getAllAddresses()[0]);
		// Same precondition on address index 0 as getHost.
		return tcpAddr.getPort();
	}

	/*********************************************************************************************/
	/**
	 * Get the identity of the instance to which the CPMessageUser is associated.
	 * 
	 * @return Returns the instance identity.
	 */
	/*********************************************************************************************/
	public int getInstanceId() {
		return m_portOwner.getInstanceId();
	}

	/*********************************************************************************************/
	/**
	 * Get the identity of the CpPortOwner to which the CPMessageUser belongs
	 * 
	 * @return Returns the CpPortOwner identifer.
	 */
	/*********************************************************************************************/
	public int getPortOwnerId() {
		return m_portOwner.getPortOwnerId();
	}

	/*********************************************************************************************/
	/**
	 * Get the user identifier.
	 * 
	 * @return The user identifier.
	 */
	/*********************************************************************************************/
	public int getUserId() {
		return m_userId;
	}

	/*********************************************************************************************/
	/**
	 * Get the hashcode for this instance.
	 * 
	 * @return The hashcode.
	 */
	/*********************************************************************************************/
	@Override
	public int hashCode() {
		// Changing the instance identity on the shared owner changes this value. A user kept in a
		// hash set or map must not have its owner's instance identity altered while it is stored
		// there.
		return getUserKey(m_userId, m_portOwner.getInstanceId());
	}

	/*********************************************************************************************/
	/**
	 * Is the instance identity set?
	 * 
	 * @return true if the instance identity is set, if instance identity is not set, false.
	 */
	/*********************************************************************************************/
	public boolean isInstanceIdSet() {
		return m_portOwner.isInstanceIdSet();
	}

	/*********************************************************************************************/
	/**
	 * Does the CpMessageUser belong to a CpPortOwner, which owns itself?
	 * 
	 * @return Returns true if the user and CpPortOwner user identities are the same, it is false
	 * otherwise.
	 */
	/*********************************************************************************************/
	public boolean isOwner() {
		// True when the user id equals the owner's port owner id.
		return m_userId == getPortOwnerId();
	}

	/*********************************************************************************************/
	/**
	 * Set the host name of the CpPortOwner on which a remote CpMessageUser, which requires
	 * subscription, is deployed.
	 * 
	 * @param host the host name of the CpPortOwner in the remote user.
	 */
	/*********************************************************************************************/
	public void setHost(String host) {
		// This block is for backwards-compatibility, it can be removed
		// when the deprecated methods are removed
		deprecatedUseOnly();
		// The guard runs first, so an object from the package-private constructor throws before
		// the shared address is modified.
		CpTcpAddress tcpAddr = (CpTcpAddress) (m_portOwner.getAllAddresses()[0]);
		tcpAddr.setHost(host);
	}

	/*********************************************************************************************/
	/**
	 * Set the host port of the CpPortOwner on which a remote CpMessageUser, which requires
	 * subscription, is listening.
	 * 
	 * @param hostPort the host port of the CpPortOwner in the remote user.
	 */
	/*********************************************************************************************/
	public void setHostPort(int hostPort) {
		// This block is for backwards-compatibility, it can be removed
		// when the deprecated methods are removed
		deprecatedUseOnly();
		CpTcpAddress tcpAddr = (CpTcpAddress) (m_portOwner.getAllAddresses()[0]);
		tcpAddr.setPort(hostPort);
	}

	/*********************************************************************************************/
	/**
	 * Set the instance identity of the CpPortOwner to which a CpMessageUser is associated.
	 * 
	 * @param portOwnerId the instance identity.
	 */
	/*********************************************************************************************/
	public void setInstanceId(int portOwnerId) {
		// This block is for backwards-compatibility, it can be removed
		// when the deprecated methods are removed
		deprecatedUseOnly();
		// This changes the shared owner, so hashCode and equals of every user on that owner change
		// with it.
		m_portOwner.setInstanceId(portOwnerId);
	}

	/*********************************************************************************************/
	/**
	 * Set the identity of the CpPortOwner to which the CpMessageUser is associated.
	 * 
	 * @param portOwnerId the CpPortOwner identifier
	 */
	/*********************************************************************************************/
	public void setPortOwnerId(int portOwnerId) {
		// This block is for backwards-compatibility, it can be removed
		// when the deprecated methods are removed
		deprecatedUseOnly();
		m_portOwner.setPortOwnerId(portOwnerId);
	}

	/*********************************************************************************************/
	/**
	 * Set the administrative user identity of this message user.
	 * 
	 * @param userIdent The user ident to set.
	 */
	/*********************************************************************************************/
	public void setUserId(int userIdent) {
		m_userId = userIdent;
	}

	/*********************************************************************************************/
	/**
	 * Return a string representation of this object.
	 * 
	 * @return a string representation
	 */
	/*********************************************************************************************/
	@Override
	public String toString() {
		return "CpMessageUser[" + ModuleIdConverter.convert(m_userId) + "; " + m_portOwner.toString() + "]";
	}

	/*************************************************************************************************/
	/**
	 * Check if two user instances are co-located.
	 * 
	 * @param msgUser the user to check against
	 * @return return true if co-located
	 */
	/*************************************************************************************************/
	boolean isLocalTo(CpMessageUser msgUser) {
		// Only the owner identity and instance are compared and the user id is ignored, so two
		// different users on the same owner count as co-located.
		return msgUser.getPortOwnerId() == getPortOwnerId() && msgUser.getInstanceId() == getInstanceId();
	}

	/*************************************************************************************************/
	/**
	 * Set the CpPortOwner instance to which this user is associated
	 * 
	 * @param portOwner CpPortOwner instance.
	 */
	/*************************************************************************************************/
	void setPortOwner(CpPortOwner portOwner) {
		// Unlike the package-private constructor, this does not call addUser, so the new owner's
		// user list does not include this user.
		m_portOwner = portOwner;
	}

	/*********************************************************************************************/
	/**
	 * Raise runtime exception, if someone tries to use deprecated methods - for backwards compatibility
	 */
	/*********************************************************************************************/
	private void deprecatedUseOnly() {
		if (!m_isDeprecatedUse) {
			throw new RuntimeException("Deprecated operations cannot " + "be used on object created with new operations");
		}
	}

}
