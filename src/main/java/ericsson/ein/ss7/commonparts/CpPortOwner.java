package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.config.net.NetAddress;
import ericsson.ein.ss7.commonparts.config.net.NetManager;
import ericsson.ein.ss7.commonparts.config.net.PortManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*****************************************************************************************************/
/**
 * CP owner class.
 */
/*****************************************************************************************************/
public class CpPortOwner implements Serializable {

	/*	 Class variables
	 * ---------------------------------------------------------------------------------*/
	private static final long serialVersionUID = -1973823644932810360L;

	/**
	 * Each field is volatile on its own. Port owner id, instance id and the set flag are written
	 * separately, so a reader can see one updated before the others.
	 */
	private volatile int m_portOwnerId = -1;
	private volatile int m_instanceId;
	private volatile boolean m_isInstanceIdSet = false;
	// 1 means CLOSED
	private volatile int m_state = CpProcessEvent.USER_STATE_CLOSED;

	/**
	 * A plain ArrayList with no locking. Order matters: index 0 is the address that the deprecated
	 * host and port accessors of CpMessageUser read and write.
	 */
	private List m_addresses = new ArrayList();
	/**
	 * Users are kept unique by CpMessageUser.equals, that is, by user id and instance id.
	 */
	private List m_users = new ArrayList();
	/**
	 * Transient fields are not restored by deserialization, and this class's field initializers do
	 * not run then. After deserialization both managers are null: the port and net getters return
	 * null and isAddressAvailable returns true.
	 */
	private transient PortManager m_portManager = PortManager.create(null);
	private transient NetManager m_netManager = NetManager.create(null, null);

	/*****************************************************************************************************/
	/**
	 * Create a CPOwner.
	 * 
	 * @param pownerId CpPortOwner identity.
	 * @param instId instance identity.
	 */
	/*****************************************************************************************************/
	CpPortOwner(int pownerId, int instId) {
		m_portOwnerId = pownerId;
		// The instance id is set through setInstanceId, so it counts as set even when instId is 0.
		setInstanceId(instId);
	} // CPOwner

	/*****************************************************************************************************/
	/**
	 * Add a CpAddress to this CpPortOwner adapter. The address must be known by the transport layer.
	 * 
	 * @param address The CpAddress
	 */
	/*****************************************************************************************************/
	public void addCpAddress(CpAddress address) {
		m_addresses.add(address);
	} // addCpAddress

	/*****************************************************************************************************/
	/**
	 * Add multiple CpAddresses to this CpPortOwner adapter. The addresses must be known by the transport
	 * layer.
	 * 
	 * @param addresses array of CpAddress objects
	 */
	/*****************************************************************************************************/
	public void addCpAddresses(CpAddress[] addresses) {
		if (addresses != null) {
			// A null array is ignored. Entries are appended in array order, and duplicates are not
			// checked.
			m_addresses.addAll(Arrays.asList(addresses));
		}
	} // addCpAddresses

	/*****************************************************************************************************/
	/**
	 * Add a TCP address to this CpPortOwner.
	 * 
	 * @param addr Address
	 * @param port Port number
	 */
	/*****************************************************************************************************/
	public void addTcpAddress(String addr, int port) {
		CpTcpAddress address = new CpTcpAddress(addr, port);
		// Marked static so that removeDynamicAddresses() keeps it.
		address.setIsStaticAddress(true);
		m_addresses.add(address);
	} // addTcpAddress

	/*****************************************************************************************************/
	/**
	 * Get the CpPortOwner identifier.
	 * 
	 * @return The CpPortOwner identifer.
	 */
	/*****************************************************************************************************/
	public int getPortOwnerId() {
		return m_portOwnerId;
	} // getPortOwnerId

	/*****************************************************************************************************/
	/**
	 * Set the CpPortOwner id.
	 * 
	 * @param id The CpPortOwner id to set.
	 */
	/*****************************************************************************************************/
	public void setPortOwnerId(int id) {
		m_portOwnerId = id;
	} // setPortOwnerId

	/*****************************************************************************************************/
	/**
	 * Get the instance identity.
	 * 
	 * @return The instance identifier.
	 */
	/*****************************************************************************************************/
	public int getInstanceId() {
		return m_instanceId;
	} // getInstanceId

	/*****************************************************************************************************/
	/**
	 * Set the instance identity.
	 * 
	 * @param id The instance identifier.
	 */
	/*****************************************************************************************************/
	public void setInstanceId(int id) {
		m_instanceId = id;
		m_isInstanceIdSet = true;
	} // setInstanceId

	/*****************************************************************************************************/
	/**
	 * Get a string representation of this CPPE
	 * 
	 * @return String representation
	 */
	/*****************************************************************************************************/
	@Override
	public String toString() {
		return "CpPortOwner[" + ModuleIdConverter.convert(m_portOwnerId) + ":" + m_instanceId
				+ "; " + (m_state == CpProcessEvent.USER_STATE_CLOSED ? "CLOSED]" : "OPEN]");
	} // toString

	/*****************************************************************************************************/
	/**
	 * Have the instance identity been assigned to this CpPortOwner.
	 * 
	 * @return true if the instance identity is assigned, otherwise false.
	 */
	/*****************************************************************************************************/
	boolean isInstanceIdSet() {
		return m_isInstanceIdSet;
	} // isInstanceIdSet

	/*****************************************************************************************************/
	/**
	 * Get the address at the specified index
	 * 
	 * @param i the index in the list
	 * @return the address stored at that location
	 */
	/*****************************************************************************************************/
	CpAddress getAddress(int i) {
		return (CpAddress) m_addresses.get(i);
	} // getAddress

	/*****************************************************************************************************/
	/**
	 * Get all the addresses for this CpPortOwner.
	 * 
	 * @return Array with addressed stored in this CpPortOwner.
	 */
	/*****************************************************************************************************/
	CpAddress[] getAllAddresses() {
		CpAddress[] addresses = new CpAddress[m_addresses.size()];
		// The array is sized exactly, so toArray fills and returns it. The caller gets a new array
		// but the same CpAddress objects.
		return (CpAddress[]) m_addresses.toArray(addresses);
	} // getAllAddresses

	/*****************************************************************************************************/
	/**
	 * Remove the provided CpAddress and return it if it was found in this CpPortOwner address array.
	 * 
	 * @param address Address to remove
	 * @return <code>address</code> if it was removed, otherwise <code>null</code>
	 */
	/*****************************************************************************************************/
	CpAddress removeAddress(CpAddress address) {
		// Removes the first entry that is equal to address according to its equals method.
		return m_addresses.remove(address) ? address : null;
	} // removeAddress

	/*****************************************************************************************************/
	/**
	 * Remove all the CpAddresses from this CpPortOwner.
	 */
	/*****************************************************************************************************/
	void removeAddresses() {
		m_addresses.clear();
	} // removeAddresses

	/*****************************************************************************************************/
	/**
	 * Remove all addresses that are not static.
	 */
	/*****************************************************************************************************/
	void removeDynamicAddresses() {
		for (Iterator it = m_addresses.iterator(); it.hasNext();) {
			CpAddress addr = (CpAddress)it.next();
			if (!addr.isStaticAddress()) {
				// Removing through the iterator avoids ConcurrentModificationException during the
				// loop.
				it.remove();
			}
		}
	} // removeDynamicAddresses
	
	
	
	/*****************************************************************************************************/
	/**
	 * Add a local user to the list of users associated with this CpPortOwner.
	 * 
	 * @param msgUser Message user to add
	 */
	/*****************************************************************************************************/
	void addUser(CpMessageUser msgUser) {
		if (msgUser != null && m_users != null) {
			// contains relies on CpMessageUser.equals, so a second user with the same user id and
			// instance id is not added.
			if (!m_users.contains(msgUser)) {
				m_users.add(msgUser);
			}
		}
	} // addUser

	/*****************************************************************************************************/
	/**
	 * Removes all message users from this CpPortOwner.
	 */
	/*****************************************************************************************************/
	void removeUsers() {
		m_users.clear();
	} // removeUsers

	/*****************************************************************************************************/
	/**
	 * Get the message users associated with this CpPortOwner.
	 * 
	 * @return List with message users.
	 */
	/*****************************************************************************************************/
	List getUsers() {
		// Returns the live list, so changes made by the caller affect this owner.
		return m_users;
	} // getUsers

	/*****************************************************************************************************/
	/**
	 * Set the state of this CpPortOwner wrapper; OPEN or CLOSED
	 * 
	 * @param state The new CP state [CP_STATE_OPEN|CP_STATE_CLOSED]
	 */
	/*****************************************************************************************************/
	void setState(int state) {
		m_state = state;
	} // setState

	/*****************************************************************************************************/
	/**
	 * Get the state of this CpPortOwner adapter.
	 * 
	 * @return the current CP state [CpConst.CP_STATE_OPEN|CP_STATE_CLOSED]
	 */
	/*****************************************************************************************************/
	int getState() {
		return m_state;
	} // getState

	//============================================================================
	// Host/ports config
	//============================================================================
	/*****************************************************************************************************/
	/**
	 * Get the allowed ports for an CpPortOwner.
	 * 
	 * @return The ports that is allowed for an CpPortOwner to use.
	 */
	/*****************************************************************************************************/
	public synchronized Set getAllowedPorts() {
		// Null after deserialization; see the field declaration.
		if (m_portManager == null) {
			return null;
		}

		return m_portManager.getAllowedPorts(m_portOwnerId);
	} // getAllowedPorts

	public synchronized int[] getPorts()
	{
		if (m_portManager == null)
			return null;
		else
			return m_portManager.getSortedPorts(m_portOwnerId);
	} // getPorts

	/*****************************************************************************************************/
	/**
	 * Get the allowed IP-addresses for an CpPortOwner.
	 * 
	 * @return The IP-addresses that is allowed for an CpPortOwner to use.
	 */
	/*****************************************************************************************************/
	public List getAllowedNets() {
		if (m_netManager == null) {
			return null;
		}

		// Returns a copy, so callers can change the list without affecting the net manager.
		return new ArrayList(m_netManager.getAllAddresses());
	} // getAllowedNets

	/*****************************************************************************************************/
	/**
	 * Get the allowed IP-addresses for an CpPortOwner.
	 * 
	 * @return The IP-addresses that is allowed for an CpPortOwner to use.
	 */
	/*****************************************************************************************************/
	public String[] getAddresses() {
		List nets = getAllowedNets();
		if (nets == null) {
			return null;
		}

		String[] result = new String[nets.size()];

		int i = 0;
		// i advances with the iterator, so result[i] follows the list order.
		for (Iterator it = nets.iterator(); it.hasNext(); i++) {
			NetAddress addr = (NetAddress) it.next();
			result[i] = addr.getAddress();
		}

		return result;
	} // getAddresses

	/*****************************************************************************************************/
	/**
	 * Check if an IP-adress is allowed for an CpPortOwner.
	 * 
	 * @param address The address to check
	 * @return <code>true</code> if the provided address is
	 * allowed. 
	 * <p>
	 * If no iplist or ipconfig is set, or the file is corrupt, this method will allways return true
	 * else it will return depending on if the address given is allowed or not.
	 * 
	 */
	/*****************************************************************************************************/
	public boolean isAddressAvailable(String address) {
		// No net manager means no restriction, so every address is accepted. Each call copies the
		// address list just for this test.
		if (getAllowedNets() == null) {
			return true;
		}

		return m_netManager.isAddressAvailable(address);
	} // isAddressAvailable

	/*****************************************************************************************************/
	/**
	 * Check if the provided user instance (message user) is associated with this CpPortOwner instance.
	 * 
	 * @param userIdent The integer identifier of the message user to check against
	 * @return <code>true</code> if the message user, with userId = <code>userIdent</code>, is
	 * associated with this CpPortOwner instance
	 */
	/*****************************************************************************************************/
	public boolean isOwnerAssociatedWithUser(int userIdent) {
		for (Iterator it = m_users.iterator(); it.hasNext();) {
			CpMessageUser msgUser = (CpMessageUser) it.next();
			// Matches on user id only; the instance id of the listed user is ignored.
			if (msgUser.getUserId() == userIdent) {
				return true;
			}
		}
		return false;
	} // isOwnerAssociatedWithUser

} // CPOwner
