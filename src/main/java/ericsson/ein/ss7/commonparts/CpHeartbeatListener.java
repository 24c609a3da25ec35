package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.exception.HeartbeatLostException;
import ericsson.ein.ss7.commonparts.util.EinSs7Timer;
import ericsson.ein.ss7.commonparts.util.EinSs7TimerListener;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.util.Iterator;
import java.util.Map;

/**
 * Controls Heartbeat state and sends heartbeat if necessary.<br>
 * Reports error if HB counter is 0 (last received heartbeat
 * was detected some time ago). 
 */
class CpHeartbeatListener implements EinSs7TimerListener {
	
	/**
	 * Provider, where this controller is used.
	 */
	private CpMessageProvider m_provider;
	
	/**
	 * Controller initialized this listener.
	 */
	private CpHeartbeatCtrl m_hbCtrl;
	
	/**
	 * Constructs heartbeat listener for CP provider.<br>
	 * Controller of timer is specified as a param.
	 * 
	 * @param provider		CP provider
	 * @param hbCtrl		heartbeat controller
	 */
	CpHeartbeatListener(CpMessageProvider provider, CpHeartbeatCtrl hbCtrl) {
		m_provider = provider;
		m_hbCtrl = hbCtrl;
	}
	
	/**
	 * Process specified timer for all MP owners setting proper heartbeat state.<br>
	 * HB counter is detected for every owner to find any lost heartbeats.
	 * If heartbeat counter reaches zero, heartbeats of the associated
	 * MP owner are deactivated and a HeartbeatLostException is reported
	 * to the error handler.
	 * 
	 * @param timer	timer to process
	 */
	public void processTimeOut(EinSs7Timer timer) {
		if (LogConst.CP_HB_LOG_ON) 
			IPCLOG("(processTimeOut) Heartbeat timer expired: " + timer);
		
		
		// COPY heartbeats for all MP owners
		Map hbStates = m_hbCtrl.getHeartbeatStates();
		Iterator it = hbStates.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			CpPortOwner portOwner = (CpPortOwner) pairs.getKey();
			CpHeartbeatState hbState = (CpHeartbeatState) pairs.getValue();
			
			if (hbState.isActivated()) {
				// send generic message (if necessary) to MP owner
				if (!hbState.isMsgSent()) {
					sendHeartbeat(portOwner, hbState);
				}
				// handle MSG_RECEIVED for every MP owner separately
				if (!hbState.isMsgReceived()) {
					// report lost heartbeat if counter is expired
					if (hbState.getCounter() <=0) {
						// Deactivating first makes later ticks skip this owner until activate is
						// called again. The reset means a reactivated owner starts with the full
						// allowance.
						hbState.setActivated(false);
						hbState.resetCounter();
						
						// disable heartbeat and notify all user
						CpMessageUser error = 
							CommonPartsFactory.getInstance().createCpMessageUser(portOwner.getPortOwnerId(), portOwner);
						ErrorHandler.getInstance().reportError(
								new HeartbeatLostException("Heartbeat counter for " + error + 
										" expired.", 	
										ErrorEx.MAJOR, 
										error, 
										CpConst.MSG_BROKEN_CONNECTION, null, m_provider));						
					} else { // decrement counter for timeout
						// incoming queue is full and sending did not fail, reset counter
						if (!hbState.isDecrCnt() && m_provider.isIncomingQueueFull()) {
							hbState.resetCounter();
						} else {
							hbState.decrCounter();
						}
					}
					
				}
				
				// set sent and received flags
				hbState.setMsgSent(false);
				// Clearing the received flag does not reset the counter. Only a received message,
				// which sets the flag to true, refills it.
				hbState.setMsgReceived(false);
			}
		}		
	}

	/**
	 * Sends heartbeat to specified MP owner and updates
	 * data in heartbeat state.
	 * 
	 * @param portOwner		receiver of heartbeat
	 * @param hbState		HB state of the owner
	 */
	private void sendHeartbeat(CpPortOwner portOwner, CpHeartbeatState hbState) {
		try {
			CpHeartbeat heartbeat = 
				CpHeartbeat.create(m_provider.getPortOwnerId(), portOwner.getPortOwnerId(),
						portOwner.getInstanceId(), CpConst.CP_VERSION);
			m_provider.sendCpMessageNoQueue(heartbeat);
			// The sent-heartbeat count is raised only after sendCpMessageNoQueue returns without
			// an exception.
			hbState.incrHbCounter();
			if (LogConst.CP_HB_LOG_ON) IPCLOG("(sendHeartbeat) heartbeat sent for " + hbState);
		} catch (CpException e) {
			if (LogConst.LOG_ON) IPCLOG("(sendHeartbeat) unexpected error. decrement counter!" + 
					Tools.getStackTrace(e));
			// A failed send stops a full incoming queue from excusing missing heartbeats for this
			// owner.
			hbState.setDecrCnt(true);
		}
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
