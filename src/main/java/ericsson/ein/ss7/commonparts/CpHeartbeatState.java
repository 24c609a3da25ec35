package ericsson.ein.ss7.commonparts;

/**
 * Represents HB state for every MP user/
 * Any heartbeat control functionality is provided here.
 */
public class CpHeartbeatState {
	
	/**
	 * Defines if generic message is sent to associated
	 * MP user since last timeout.
	 */
	private boolean m_msgSent;
	
	/**
	 * Defines if generic message was received from the MP user.
	 */
	private boolean m_msgReceived;
	
	/**
	 * Defines if heartbeat is activated.
	 */
	private boolean m_activated; 
	
	/**
	 * Defines if heartbeat counter should be decremented.
	 */
	private boolean m_decrCnt;
	
	/**
	 * Heartbeat counter.
	 */
	private int m_counter;
	
	/**
	 * Max number of lost heartbeats.
	 * Used to reset heartbeat counter.
	 */
	private int m_hbLost;
	
	/**
	 * Counter that counts all sent heartbeats.
	 */
	private long m_hbCounter = 0L;
	
	/**
	 * Creates new heartbeat state with specified max number 
	 * of lost heartbeats <code>hbLost</code>.
	 * Defualt settings after instance created:<br>
	 * activated - false;
	 * msgSent = true;
	 * msgReceived = true;
	 * 
	 * @param hbLost	number of lost heartbeat error that heartbeat control
	 * 					tolerate for associated MP user.
	 */
	public CpHeartbeatState(int hbLost) {
		// Both flags start true, so the first tick after activation neither sends a heartbeat nor
		// decrements the counter.
		m_msgSent = true;
		m_msgReceived = true;
		m_hbLost = hbLost;
		m_counter =	hbLost;
	}
	
	/**
	 * Decrements heartbeat lost counter.
	 */
	public void decrCounter() { 
		// There is no lower bound here. The listener only calls this while the counter is above
		// zero, so in that use it stops at 0.
		m_counter--;
	}
	
	/**
	 * Returns heartbeat counter.
	 * 
	 * @return		heartbeat counter
	 */
	public int getCounter() { 
		return m_counter;
	}
	
	/**
	 * Returns max allowed heartbeat errors.
	 * 
	 * @return		max number of heartbeat lost errors.
	 */
	public int getHbLost() { 
		return m_hbLost;
	}
	
	/**
	 * Returns status, if heartbeat is activated for
	 * associated MP user or not.
	 * 
	 * @return		heartbeat activation status.<br>
	 * 				true - if heartbeats are activated
	 * 				false - if heartbeats are deactivated
	 */
	public boolean isActivated() { 
		return m_activated;
	}
	
	/**
	 * Returns whether the heartbeat counter should be decremented
	 * even when the incoming queue is full.
	 * 
	 * @return			true	- counter is decremented
	 * 					false	- counter may be reset on a full incoming queue
	 * 
	 */
	public boolean isDecrCnt() { 
		return m_decrCnt;
	}
	
	/**
	 * Defines if generic message has been received from associated MP user.
	 * 
	 * @return		true - message was received, false - not received.
	 */
	public boolean isMsgReceived() { 
		return m_msgReceived;
	}
	
	/**
	 * Defines if generic message is sent to associated MP user.
	 * 
	 * @return		true - message was sent, false - not sent.
	 */
	public boolean isMsgSent() { 
		return m_msgSent;
	}	
	
	/**
	 * Reset heartbeat counter.  
	 */
	public void resetCounter() { 
		// The reset restores the allowance to hbLost. It does not clear it to zero.
		m_counter = m_hbLost;
	}
	
	/**
	 * Sets the state of heartbeat activation.
	 * 
	 * @param activated		heartbeat activation status
	 */
	public void setActivated(boolean activated) { 
		m_activated = activated;
	}	
	
	/**
	 * Sets/resets the flag, that indicates if the heartbeat counter
	 * should be decremented even when the incoming queue is full.
	 * 
	 * @param decrCnt		true	- counter is decremented
	 * 						false	- counter may be reset on a full incoming queue
	 * 
	 */	
	public void setDecrCnt(boolean decrCnt) { 
		m_decrCnt = decrCnt;
	}	
	
	/**
	 * Sets new max allowed number of lost heartbeats.
	 * Heartbeat counter <code>m_counter</code> is reset, i.e.
	 * is set to new number <code>hbLost</code> 
	 * 
	 * @param hbLost		new max allowed number of lost heartbeats
	 */
	public void setHbLost(int hbLost) { 
		// The counter is refilled immediately, so any heartbeats already counted as lost are
		// forgotten.
		m_hbLost = hbLost;
		m_counter = m_hbLost;
	}
	
	/**
	 * Sets the flag that shows if generic message was received from MP owner.<br>
	 * Heartbeat counter is reset if input value is <code>true</code>.
	 * 
	 * @param msgReceived	true - message received, false - not received.
	 */
	public void setMsgReceived(boolean msgReceived) { 
		m_msgReceived  = msgReceived;
		// Only true refills the counter. Setting false leaves the current count unchanged.
		if (m_msgReceived) {
			resetCounter();
		}
	}
	
	/**
	 * Sets the flag that shows if generic message
	 * is already sent to MP owner.
	 * 
	 * @param msgSent		true - message already sent, false - not sent.
	 */
	public void setMsgSent(boolean msgSent) { 
		m_msgSent = msgSent;
	}
	
	/**
	 * Returns short information about heartbeat state.
	 * 
	 * @return	CpHeartbeatState information string
	 */
	public String toString() {
		return "CpHeartbeatState[activated= " + m_activated + "; msgSent=" + m_msgSent + 
			"; msgReceived=" + m_msgReceived + "; lostCount=" + m_counter 
			+ "; hbLost=" + m_hbLost + "; number of sent HBs=" + m_hbCounter +"]";
	}
	
	/**
	 * Increments sent heartbeats counter: <code>m_hbCounter</code>.
	 */
	void incrHbCounter() {
		// This counter only feeds toString and is never reset.
		m_hbCounter++;
	}
}
