/*
 * Keeps a table of message users keyed by a combined user id and instance id, together with
 * connection settings: heartbeat rate and loss count, socket buffer sizes, a log daemon address, a
 * configuration listener and a closed flag. The single-id lookup and removal overloads fill in the
 * registry's own instance id and delegate to the two-id versions. addUser stores a clone, while
 * addUserRef stores the caller's object. Lookup, removal, listing and insertion by reference
 * synchronize on the registry. On deserialization, a serialized user array, if present, is rebuilt
 * into the table and then dropped.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * CP configuration.
 * Contains list of modules (users) and its parameters and properties.
 */
public class CpRegistry implements Serializable
{
	static final long serialVersionUID = 8535648911729104783L;

	//
	// Instance fields and methods
	//

	public CpRegistry()
	{
		// When the check passes, an unconnected socket is created only to read the platform's
		// default receive and send buffer sizes; on any exception a warning is printed and both
		// sizes keep their field value of 0.
		if (Tools.isJVM14Compatible())
		{
			try
			{
				Socket socket = (Socket) Class.forName("java.net.Socket").newInstance();
				m_readBufSize = socket.getReceiveBufferSize();
				m_sendBufSize = socket.getSendBufferSize();
				socket.close();
			}
			catch (Exception x)
			{
				System.err.println("Warning! Exception during buffer size initialization\n" + Tools.getStackTrace(x));
			}
		}

		// The field initializers have already run, so the heartbeat and buffer defaults are set
		// before this body runs.
		m_userTable = new HashMap();
	}

	public int getSize()
	{
		return m_userTable.size();
	}

	/**
	 * The method addUser.
	 * Stores a clone of the given user.
	 * @param user
	 */
	public void addUser(CpMessageUser user)
	{
		// Storing a clone means later changes to the caller's object do not reach the registry.
		addUserRef((CpMessageUser) user.clone());
	}

	public void clearAll()
	{
		m_userTable.clear();
	}

	/**
	 * Uses the registry's own instance id.
	 * @param userId
	 * @param peerUserId
	 * @return
	 */
	public CpMessageUser findInternalUser(int userId, int peerUserId)
	{
		return findInternalUser(userId, peerUserId, m_instanceId);
	}

	/**
	 * Uses the registry's own instance id.
	 * @param userId
	 * @return
	 */
	public CpMessageUser findOwner(int userId)
	{
		// m_instanceId is not assigned in this class's code, so it holds 0 unless a value was
		// restored by deserialization.
		return findOwner(userId, m_instanceId);
	}

	/**
	 * Uses the registry's own instance id.
	 * @param userId
	 * @return
	 */
	public CpMessageUser findUser(int userId)
	{
		return findUser(userId, m_instanceId);
	}

	/**
	 * Uses the registry's own instance id for both sides.
	 * @param userId
	 * @param peerUserId
	 * @return
	 */
	public CpMessageUser findExternalUser(int userId, int peerUserId)
	{
		return findExternalUser(userId, m_instanceId, peerUserId, m_instanceId);
	}

	/**
	 * Uses the registry's own instance id.
	 * @param userId
	 * @return
	 */
	public CpMessageUser removeUser(int userId)
	{
		return removeUser(userId, m_instanceId);
	}

	public CpMessageUser findInternalUser(int userId, int peerUserId, int instanceId)
	{
		throw new UnsupportedOperationException("Not implemented.");
	}

	public CpMessageUser findExternalUser(
		int userId,
		int instanceId,
		int peerUserId,
		int peerInstanceId)
	{
		throw new UnsupportedOperationException("Not implemented.");
	}

	public CpMessageUser findOwner(int userId, int instanceId)
	{
		// Two lookups in the same instance: for example, user 5 whose port owner id is 3 yields
		// the entry for user 3; the result is null if either user is missing.
		CpMessageUser user = findUser(userId, instanceId);

		if (user != null)
		{
			return findUser(user.getPortOwnerId(), instanceId);
		}

		return null;
	}

	public synchronized CpMessageUser findUser(int userId, int instanceId)
	{
		return (CpMessageUser) m_userTable.get(getKey(userId, instanceId));
	}

	public synchronized CpMessageUser removeUser(int userId, int instanceId)
	{
		return (CpMessageUser) m_userTable.remove(getKey(userId, instanceId));
	}

	public synchronized SortedSet getAllUsers()
	{
		Collection collection = m_userTable.values();
		// The TreeSet needs the stored users to be mutually comparable, drops users that compare
		// as equal, and is a snapshot that later table changes do not touch.
		return new TreeSet(collection);
	}

	public synchronized void addUserRef(CpMessageUser user)
	{
		int key = user.getUserId();
		int instanceId = user.getInstanceId();
		// A user with the same user id and instance id replaces the earlier entry.
		m_userTable.put(getKey(key, instanceId), user);
	}

	public int getMsgBufSize()
	{
		throw new UnsupportedOperationException("Not implemented.");
	}

	public String toString()
	{
		return m_userTable.toString();
	}

	//
	// Diagnostics for connector
	//

	boolean isClosed()
	{
		return m_isClosed;
	}

	boolean isCpManagerConnection(CpPortOwner host)
	{
		return false;
	}

	boolean isHbOn(int selfId, int selfInstance, int peerId, int peerInstance)
	{
		return false;
	}

	int getHbLost()
	{
		return m_msgHbLost;
	}

	void setHbLost(int hbLost)
	{
		m_msgHbLost = hbLost;
	}

	int getHbRate()
	{
		return m_msgHbRate;
	}

	void setHbRate(int hbRate)
	{
		m_msgHbRate = hbRate;
	}

	int getReadBufSize()
	{
		return m_readBufSize;
	}

	void setReadBufSize(int readBufSize)
	{
		m_readBufSize = readBufSize;
	}

	void setSendBufSize(int sendBufSize)
	{
		m_sendBufSize = sendBufSize;
	}

	int getSendBufSize()
	{
		return m_sendBufSize;
	}

	//
	// Configuration downloading
	//

	synchronized void setConfigListener(CpConfigListener listener)
	{
		m_listener = listener;
	}

	synchronized CpConfigListener getConfigListener()
	{
		return m_listener;
	}

	void close()
	{
		m_isClosed = true;
	}

	void subscribeOnCpProcessEvent(CpMessageUser user, CpMessageUser hostUser) throws CpException
	{
		throw new CpException(
			"Subscribe on CP process event is not implemented for this type of configuration",
			ErrorEx.MAJOR,
			CpConst.MSG_ERR,
			null);
	}
	
	void unsubscribeOnCpProcessEvent(CpMessageUser user, CpMessageUser hostUser) throws CpException
	{
		throw new CpException(
			"Subscribe on CP process event is not implemented for this type of configuration",
			ErrorEx.MAJOR,
			CpConst.MSG_ERR,
			null);
	}

	CpAddress getLogDaemonAddress()
	{
		return m_logDaemonAddress;
	}

	void setLogDaemonAddress(CpAddress logDaemonAddress)
	{
		m_logDaemonAddress = logDaemonAddress;
	}

	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		// Field initializers do not run during deserialization, so heartbeat, buffer and flag
		// values come from the stream.
		s.defaultReadObject();

		// Rebuild the table from a serialized user array
		if (m_users != null)
		{
			m_userTable = new HashMap();

			// Null slots are skipped, and each user goes through addUser, so the table holds
			// clones of the array entries.
			for (int i = 0; i < m_users.length; i++)
			{
				if (m_users[i] != null)
				{
					addUser(m_users[i]);
				}
			}

			// Clearing the array leaves the table as the only copy of the users and keeps the
			// array out of later serialization.
			m_users = null;
		}
	}

	private void writeObject(ObjectOutputStream s)
		throws IOException, ClassNotFoundException
	{
		s.defaultWriteObject();
	}
	
	private Integer getKey (int userId, int instanceId)
	{
		// Equality of keys rests entirely on the combined value from getUserKey.
		return new Integer(CpMessageUser.getUserKey(userId, instanceId));
	}

	//
	// Instance data
	//
	
	private int m_instanceId;

	private CpMessageUser[] m_users;

	private Map m_userTable;

	/**
	 * Read once per construction; a non-numeric property value makes Integer.parseInt throw
	 * NumberFormatException from the constructor.
	 */
	protected int m_msgHbRate = Integer.parseInt(System.getProperty("com.ericsson.jcp_hb_rate", "10000"));

	protected int m_msgHbLost = Integer.parseInt(System.getProperty("com.ericsson.jcp_hb_lost", "20"));

	protected int m_readBufSize = 0;

	protected int m_sendBufSize = 0;

	/**
	 * Set by close; nothing in this class sets it back to false.
	 */
	protected boolean m_isClosed = false;

	//
	// For downloading configuration
	//

	private CpConfigListener m_listener;

	//
	// For logging connector
	//

	private CpAddress m_logDaemonAddress = null;
}
