package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.EinSs7Timer;
import ericsson.ein.ss7.commonparts.util.EinSs7TimerException;
import ericsson.ein.ss7.commonparts.util.EinSs7TimerListener;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.util.HashMap;
import java.util.Map;

/**
 * Control heartbeats for CP provider. HB-Control <br>
 * ...guarantee alive detection for MP users...<br>
 * 	  
 * Class contains all necessary data to manage heartbeats.<br> 
 * The CpHeartbeatCtrl also contains timer and timeout listener  
 * for controlling heartbeats dynamically.<br>
 * 
 * @see CpHeartbeatState
 * @see CpHeartbeatListener#processTimeOut(EinSs7Timer)
 */
public final class CpHeartbeatCtrl {
	
	/**
	 * The default heartbeat rate (1000 ms = 1 sec)
	 */
	public static final int DEFAULT_HB_RATE = 1000;
	
	/**
	 * Maps MP owners to their heartbeat states.
	 */
	private HashMap m_ownerToStateMap;
	
	/**
	 * The heartbeat timer.
	 * Timer is initialized at the time when the first MP owner is added.
	 */
	private EinSs7Timer m_timer;
	
	/**
	 * The heartbeat listener.
	 * Listener is created when CpHeartbeatCtrl instance is created.<br>
	 * It is used for heartbeat timer (<code>m_timer</code> field). 
	 * 
	 * @see #m_timer
	 */
	private EinSs7TimerListener m_listener;
	
	/**
	 * The provider, where this controller is used.
	 */
	private CpMessageProvider m_provider;
	
	/**
	 * Current heartbeat rate. Can be dynamically changed when 
	 * <code>m_timer</code> is up and running.
	 * 
	 * @see #setHbRate(int)
	 */
	private volatile int m_hbRate;

	/**
	 * Creates new CpHeartbeatCtrl instance for the specified 
	 * CP provider. The <code>hbRate</code> defines the heartbeats rate: 
	 * time between two heartbeats in ms.
	 *        
	 * @param provider		CP provider
	 * @param hbRate		heartbeat rate in ms.
	 * 
	 * @see EinSs7Timer#EinSs7Timer(int)
	 */
	public CpHeartbeatCtrl(CpMessageProvider provider, int hbRate) {
		m_provider = provider;
		m_hbRate = hbRate;
		m_ownerToStateMap = new HashMap();
		// One listener is created per controller and reused by every timer that addUser creates.
		m_listener = new CpHeartbeatListener(m_provider, this);
	}

	/**
	 * Starts MP owners heartbeats for specified MP user.
	 * 
	 * @see CpHeartbeatState#setActivated(boolean)
	 * 
	 * @param user			MP user
	 * 
	 * @throws CpException if MP owner of specified <code>user</code>
	 * has no heartbeat state assigned or timer cannot be started.
	 */
	public synchronized void activate(CpMessageUser user) throws CpException { 
		// States are keyed by port owner, so all users sharing an owner share one heartbeat state.
		CpPortOwner portOwner = user.getPortOwner();
		
		CpHeartbeatState hbState = null;
		synchronized (m_ownerToStateMap) {
			hbState = (CpHeartbeatState) m_ownerToStateMap.get(portOwner);
		}
		
		// Activation requires a prior addUser for this owner. Otherwise it fails and nothing is
		// started.
		if (hbState == null) {
			throw new CpException("Failed to activate heartbeat for " + 
					portOwner + ".", 
					ErrorEx.MAJOR, user, CpConst.MSG_ERR, null);
		} else {
			hbState.setActivated(true);
			
			if (LogConst.CP_HB_LOG_ON) 
				IPCLOG("(activate) Heartbeat contol enabled for " + portOwner);
			
			try {
				// m_timer was created when addUser put the first state into an empty map. It is
				// started again on every activation.
				m_timer.start();
				if (LogConst.CP_HB_LOG_ON) 
					IPCLOG("(activate) Heartbeat timer started: " + m_timer);
			} catch (EinSs7TimerException e) {
				if (LogConst.CP_HB_LOG_ON) 
					IPCLOG("(activate) Unexpected error!\n" + Tools.getStackTrace(e));
				throw new CpException("Failed to start timer.", 
						ErrorEx.MAJOR, user, CpConst.MSG_ERR, e);
			}
		}
	}
	
	/**
	 * Returns HB state for every MP owner tracked by the controller.
	 *  
	 * @return copy of heartbeat states for all registered MP owners.
	 */
	public synchronized Map getHeartbeatStates() {
		HashMap allStates = null;
		synchronized (m_ownerToStateMap) {
			// The clone is shallow. The map is a copy, but the CpHeartbeatState objects are the
			// live ones, so changes made by the timer listener affect the controller's states.
			allStates = (HashMap) m_ownerToStateMap.clone();
		}
		
		return allStates;
	}	
	
	/**
	 * Adds the specified MP user to the heartbeat controller
	 * with given state.
	 * If there is already heartbeat state assigned for the owner
	 * then provided state replaces old state.
	 * 
	 * @see CpHeartbeatState
	 * 
	 * @param user				MP user
	 * @param hbState			new heartbeat state for MP owner of specified user
	 * 
	 * @throws CpException if heartbeat timer cannot be initialized
	 */
	public synchronized void addUser(CpMessageUser user, CpHeartbeatState hbState) throws CpException {
		// assign heartbeat state for Management Port
		CpPortOwner portOwner = user.getPortOwner();
		
		boolean empty = false;
		CpHeartbeatState lostHbState = null;
		// The emptiness check and the put happen under one lock, so only the transition from empty
		// to one owner creates a timer.
		synchronized (m_ownerToStateMap) {
			empty = m_ownerToStateMap.isEmpty();
			lostHbState = (CpHeartbeatState) m_ownerToStateMap.put(portOwner, hbState);
		}
		
		// On replacement the old state's flags and counters are not carried over, and no new timer
		// is created.
		if (lostHbState != null) {
			if (LogConst.CP_HB_LOG_ON) 
				IPCLOG("(addUser) old HB state " + lostHbState + " replaced" +
					" with new " + hbState + 
					" for " + portOwner);
		} else {
			if (LogConst.CP_HB_LOG_ON) 
				IPCLOG("(addUser) new " + hbState + 
					" added for " + portOwner);

			// if this is the first user initialize timer
			if (empty) {
				// Initialize timer
				try {
					// A fresh timer is created at the current rate. It replaces any timer that
					// removeUser stopped earlier. If creation fails, the state stays in the map.
					m_timer = new EinSs7Timer(m_hbRate);
					m_timer.addEinSs7TimerListener(m_listener);
					if (LogConst.CP_HB_LOG_ON) 
						IPCLOG("(addUser) New heartbeat timer initialized: " + m_timer +
							". Heartbeat controller registered as a timeout listener.");
				} catch (EinSs7TimerException e) {
					throw new CpException("Failed to start timer.", 
							ErrorEx.MAJOR, user, CpConst.MSG_ERR, e);
				}
			}
		}
	}
	
	/**
	 * Deactivated heartbeats for specified MP user.<br>
	 * If heartbeat state for the owner of specified user
	 * is unavailable then nothing happens. 
	 * 
	 * @see CpHeartbeatState#setActivated(boolean)
	 * 
	 * @param user		MP user
	 */
	public synchronized void deactivate(CpMessageUser user) throws CpException { 
		// de-activate heartbeat for this owner.
		CpPortOwner portOwner = user.getPortOwner();
		
		CpHeartbeatState hbState = null;
		synchronized (m_ownerToStateMap) {
			hbState = (CpHeartbeatState) m_ownerToStateMap.get(portOwner);
		}
		if (hbState == null) {
			if (LogConst.CP_HB_LOG_ON) 
				IPCLOG("(deactivate) Heartbeat State is unavailable. " + 
						"Failed to deactivate heartbeat for " + portOwner);
		} else {
			hbState.setActivated(false);
			if (LogConst.CP_HB_LOG_ON) 
				IPCLOG("(deactivate) Heartbeats deactivated for " + portOwner);
		}
	}
	
	/**
	 * Removes specified MP user from heartbeat control.
	 * If heartbeat state of MP owner of specified user
	 * is unavailable nothing happens.
	 * After last user is removed heartbeat timer is stopped.
	 * 
	 * @param user	MP user
	 * 
	 * @throws CpException if heartbeat timer cannot be stopped
	 */
	public synchronized void removeUser(CpMessageUser user) throws CpException { 
		// de-activate heartbeat for this owner.
		CpPortOwner portOwner = user.getPortOwner();
		
		CpHeartbeatState hbState = null;
		boolean empty = false;
		synchronized (m_ownerToStateMap) {
			// The removal and the emptiness check are taken together, so only the removal of the
			// last owner stops the timer.
			hbState = (CpHeartbeatState) m_ownerToStateMap.remove(portOwner);
			empty = m_ownerToStateMap.isEmpty();
		}
		if (hbState == null) {
			if (LogConst.CP_HB_LOG_ON) 
				IPCLOG("(removeUser) heartbeat state is unavailable for " + 
					portOwner + ". Nothing to remove!");
		} else {
			if (LogConst.CP_HB_LOG_ON) 
				IPCLOG("(removeUser) " + portOwner + " removed from heartbeat control.");

			if (empty) {
				try {
					if (LogConst.CP_HB_LOG_ON) 
						IPCLOG("(removeUser) stop HB timer: " + m_timer);
					// The timer is stopped but kept. setHbRate still updates it, and the next
					// addUser into an empty map replaces it.
					m_timer.stop();
				} catch (EinSs7TimerException e) {
					throw new CpException("Failed to stop timer.", 
							ErrorEx.MAJOR, user, CpConst.MSG_ERR, e);
				}
			}
		}
	}
	
	/**
	 * Sets new heartbeat rate.<br>
	 * If heartbeat timer is up and running the data in heartbeat
	 * timer thread is updated as well. 
	 * 
	 * @throws CpException if timer time cannot be set.
	 * 
	 * @param hbRate	heartbeat rate in ms.
	 */
	public synchronized void setHbRate(int hbRate) throws CpException {
		int prevRate = m_hbRate;
		// The new rate is stored before the timer is updated and is restored if the update fails,
		// so m_hbRate matches the timer's time.
		m_hbRate = hbRate;
		if (LogConst.CP_HB_LOG_ON) 
			IPCLOG("(setHbRate) update HBRATE " + prevRate  + "-->" + m_hbRate + " ms.");
		
		// Before the first addUser there is no timer. The rate is then only stored and used when
		// the timer is created.
		if (m_timer != null) {
			try {
				if (LogConst.CP_HB_LOG_ON) 
					IPCLOG("(setHbRate) update timer HB timer thread to use new timer: " + 
							hbRate + " ms.");
				m_timer.setTime(hbRate);
			} catch (EinSs7TimerException e) {
				if (LogConst.CP_HB_LOG_ON) 
					IPCLOG("(setHbRate) restore old HBRATE " + prevRate + " due to unexpected error\n" +
							Tools.getStackTrace(e));
				m_hbRate = prevRate;
				
				throw new CpException("Failed to set heartbeat rate.", 
						ErrorEx.MAJOR, null, CpConst.MSG_ERR, e);
			}
		} else {
			if (LogConst.CP_HB_LOG_ON) 
				IPCLOG("(setHbRate) HB timer thread is not started to update it.");
		}
	}
	
	/**
	 * Returns currently use heartbeat rate.
	 * 
	 * @return		heartbeat rate in ms.
	 */
	public int getHbRate() {
		// This read is unsynchronized. The volatile field still returns the last rate written.
		return m_hbRate;
	}	
	
	/**
	 * Returns short information about heartbeat controller. 
	 * 
	 * @return		CpHeartbeatCtrl information string
	 */
	public String toString() {
		return "CpHeartbeatCtrl[HBRATE=" + m_hbRate + "]";
	}
		
	/**
	 * IPC LOG, add this before the string to be printed. 
	 * @param what string to be printed on log
	 */
	private void IPCLOG(String what) {
		try {
			m_provider.logInformation(this + ": " + what);
		} catch (CpException e) {
			// Cannot process exception like that. do nothing
			e.printStackTrace(); // print unexpected exception on stderr
		}
	}		
}
