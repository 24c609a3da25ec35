package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.event.CpDestroyProcess;
import ericsson.ein.ss7.commonparts.event.CpLogAddressUpdate;
import ericsson.ein.ss7.commonparts.event.CpMsgCloseProcess;
import ericsson.ein.ss7.commonparts.event.CpMsgOpenProcess;
import ericsson.ein.ss7.commonparts.event.CpRedirectTable;
import ericsson.ein.ss7.commonparts.event.CpStaticAddress;
import ericsson.ein.ss7.commonparts.event.CpStaticConfig;
import ericsson.ein.ss7.commonparts.logdaemonmanager.CpLogDaemonManager;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * This class is default CpEventListener for incoming CP message from CpManager.
 * The class check the incoming messages primitive and then read the content from bytestream,
 *  then act on it. 
 * 
 * 
 */
class CpManagerEventListenerImpl implements CpManagerEventListener {
    /**
     * The constructor
     * @param cpm the <tt>CpManagerClient</tt>.
     */
    public CpManagerEventListenerImpl(CpManagerClient cpm) {
      // The provider reference is read once here; the listener keeps it even if the client's field
      // is reassigned later.
      m_cpm=cpm;
      m_provider=m_cpm.m_provider;
      
    }

    /**
     * Update local data on the basis of data received in the message.
     */
    public void processMsgEnd(InputStream is) throws CpException {
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgEnd) started...");
        // Logs the registered users as they stand before MSG_OPEN is sent to the previously opened
        // processes.
        m_cpm.printRegisteredUsers();
        
        // Upon configuration end send MSG_OPEN to all processes previously opened;
        m_cpm.sendMsgOpen();
        
        //Notify sub-classes about end of configuration ...
        m_cpm.configurationFinished();
        
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgEnd) finished.");

    }// ::processMsgEnd


    /**
     * Update registry on the basis of data received in the Redirect Table.
     * - Check all received processes and users:
     * for each process (port ownser) - add as a new one or update current one (primitive)
     * for each user - add as a new one or update current one (primitive)
     */

    public void processRedirTable(InputStream is) throws CpException {
        CpRedirectTable rdt = CpRedirectTable.create(is);
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processRedirTable)\n"+rdt);

        Set<CpRedirectTable.UserNode> users = rdt.getNodes();

        // The set is walked with a raw iterator, so each element is cast back to UserNode.
        Iterator iterator = users.iterator();
        while (iterator.hasNext()) {
            int user;
            int owner;
            int instId;

            CpRedirectTable.UserNode usn = (CpRedirectTable.UserNode) iterator.next();
            user = usn.getUser();
            owner = usn.getOwner();
            instId = usn.getInstance();
            if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processRedirTable) handler User "+ModuleIdConverter.convert(user)+" in Port Owner "+ModuleIdConverter.convert(owner)+"_"+instId);

            // Every node is registered, including ones hosted by the CP manager itself.
            m_cpm.addUser(user, owner, instId);

            // 161 is the id of the CP manager itself
            if(owner==CpConst.CP_MANAGER_ID && user!=CpConst.CP_MANAGER_ID)
            {
              // if port Owner is virtual chanel of CP manager clint (during startup of EIN emulator)
              if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processRedirTable) set MSG_OPEN for user "+ModuleIdConverter.convert(owner)+"_"+instId + " located in CP-M.");
              // The event carries the CP manager's own id and instance, not the user id. So each
              // hosted user raises one more OPEN event for the same owner.
              m_cpm.processEventToSubscribers(owner, instId, CpProcessEvent.USER_STATE_OPEN);
            }

        }

        return;
    }// ::processRedirTable


    /**
     * Close MPO included in CP_MSG_CLOSE_PROCESS message
     * - remove MPO addresses from the list of all addresses;
     * - remove MPO users from the list of all users;
     * - remove MPO itself from the list of all MPO.
     */

    public void processMsgClose(InputStream is) throws CpException {
        CpMsgCloseProcess mcp = CpMsgCloseProcess.create(is);
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgClose)\n"+mcp);
                
        int ownerId = mcp.getPortOwnerId();
        int instId = mcp.getInstance();
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgClose) find port owner for "+ModuleIdConverter.convert(ownerId)+"_"+instId);

        // A close for an unknown owner still creates an entry. It stays because the state check
        // below is not OPEN.
        CpPortOwner mpo = m_cpm.getOrCreatePortOwner(ownerId, instId);
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgClose) finded MPO: " + mpo);
        
        // Update internal registry with the closed state of MPO and notify local clients
        int state = mpo.getState();
        // Only an OPEN owner is torn down, so a repeated close or a close before open changes
        // nothing.
        if (state == CpProcessEvent.USER_STATE_OPEN) {
            if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgClose) change state OPEN --> CLOSED.");
            mpo.setState(CpProcessEvent.USER_STATE_CLOSED);
            // Subscribers are notified while the owner still holds its addresses and users.
            m_cpm.processEventDetected(mpo, CpProcessEvent.USER_STATE_CLOSED);

            if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgClose) remove MPO addresses.");
            mpo.removeAddresses();

            // The users are read from the owner before removeUsers() empties it. Reversing the
            // order would leave them registered in the client.
            List<CpMessageUser> users = mpo.getUsers();
            for (int i = 0; i < users.size(); i++) {
                CpMessageUser user = users.get(i);
                m_cpm.delUserId(user.getUserId(), user.getInstanceId());

            }
            if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgClose) remove MPO users and owner itself");
            mpo.removeUsers();
            m_cpm.delOwner(ownerId, instId);
        }
        return;
    }// ::processMsgClose

    /**
     * Logs the received destroy message.
     */
    public void processDestroyMessage(InputStream is) throws CpException {
        CpDestroyProcess dp = CpDestroyProcess.create(is);
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processDestroyMessage)\n"+dp);
        
        return;
    }// ::processDestroyMessage

    /**
     * Update local data on the basis of CP_MSG_OPEN_PROCESS message received
     */

    public void processMsgOpen(InputStream is) throws CpException {

        CpMsgOpenProcess mop = CpMsgOpenProcess.create(is);
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgOpen)\n"+mop);

        int ownerId = mop.getPortOwnerId();
        int instId = mop.getInstance();
        CpPortOwner mpo = m_cpm.getOrCreatePortOwner(ownerId, instId);

        //if there are any addresses, they are usable addresses
    	if(mop.numberOfAddresses()>0){
    		// replace the previous dynamic addresses with the received ones
    		if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgOpen) remove all dynamic addresses and add the addresses received from CP-M to "+mpo);
    		// Only dynamic addresses are dropped here. Addresses added through processStaticAddr
    		// go through a separate call.
    		mpo.removeDynamicAddresses();
    		
    		List<CpAddress> addrList = mop.getAddresses();

    		Iterator<CpAddress> iterator = addrList.iterator();

    		while (iterator.hasNext()) {
      		CpAddress addr = iterator.next();

    			m_cpm.addAddress(ownerId, instId, addr);
    		}
    	}else{
    		if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgOpen) Warning! No dynamic addresses received for "+mpo+". Nothing to add.");
    	}
    	
       mpo.setState(CpProcessEvent.USER_STATE_OPEN);
       m_cpm.processEventDetected(mpo, CpProcessEvent.USER_STATE_OPEN);
       if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processMsgOpen) owner state changed to OPEN: "+mpo);

    
    }// ::processMsgOpen


    public void processStaticAddr(InputStream is) throws CpException {
        CpStaticAddress sa = CpStaticAddress.create(is);
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processStaticAddr)\n"+sa);

        List<CpStaticAddress.AddressNode> addrNodes = sa.getAddressNodes();
        Iterator<CpStaticAddress.AddressNode> iterator = addrNodes.iterator();
        while (iterator.hasNext()) {
            CpStaticAddress.AddressNode an = iterator.next();
            int ownerId = an.getOwner();
            int instId = an.getInstance();
            CpAddress[] addresses = an.getCpAddresses();
            CpPortOwner mpo = m_cpm.getOrCreatePortOwner(ownerId, instId);
            if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processStaticAddr) add static addresses for "+mpo);
            // Static addresses are added to the owner even when it is not OPEN.
            m_cpm.addAddresses(ownerId, instId, addresses);
        }

        return;
    }

    public void processStaticConfig(InputStream is) throws CpException {
        CpStaticConfig sc = CpStaticConfig.create(is);
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processStaticConfig)\n"+sc);

        int msgBufSize = sc.getMsgBufSize();
        m_cpm.setMsgBufSize(msgBufSize);
       	// Logs under LOG_ON rather than CP_MGR_MSG_LOG_ON. It reads the provider size before it is
       	// overwritten below, so the line shows old-->new.
       	if(LogConst.LOG_ON) IPCLOG("(processStaticConfig) update MSGBUFSIZE "+m_provider.getMaxCpMessageSize()+"-->"+msgBufSize);
           m_provider.getProviderData().setMsgBufferSize(msgBufSize);
       	
        
        int hbLost = sc.getMsgHbLost();
        m_cpm.setHbLost(hbLost);

        int hbRate = sc.getMsgHbRate();
        m_cpm.setHbRate(hbRate);

        int readBufSize = sc.getReadBufSize();
        m_cpm.setReadBufSize(readBufSize);

        int sendBufSize = sc.getSendBufSize();
        m_cpm.setSendBufSize(sendBufSize);

        CpConnectionInfo[] connectionTypeInfo = sc.getConnectionTypeInfo();
        for (int i=0;i<connectionTypeInfo.length;i++) {
            int conType = connectionTypeInfo[i].getConectionType();
            CpConnectionInfo ci = m_cpm.getConnectionInfo(connectionTypeInfo[i]);
            // Identity comparison: getting back the same object means no stored entry matched.
            if (ci == connectionTypeInfo[i]) { //not found, add to the list
                m_cpm.addConnection(connectionTypeInfo[i]);
            }
            ci.setConnectionType(conType);
            m_cpm.addConnection(connectionTypeInfo[i]);
        }

        CpConnectionInfo[] hbOffInfo = sc.getHbOffInfo();
        for (int i=0;i<hbOffInfo.length;i++) {
            int hbType = hbOffInfo[i].getHBType();
            CpConnectionInfo ci = m_cpm.getConnectionInfo(hbOffInfo[i]);
            if (ci == hbOffInfo[i]) { //not found, add to the list
                m_cpm.addConnection(hbOffInfo[i]);
            }
            // ci is either the stored entry or the received object itself, so only the HB type of
            // the stored entry changes.
            ci.setHBType(hbType);
        }

        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processStaticConfig) finished. Notify config listener.");
        // Runs only after every value above has been applied, so the listener sees the complete
        // configuration.
        notifyConfigListener();
    }

    /**
     * Update local data on the basis of data received in CP_MSG_LOGDAEMON_ADDRESS_UPDATE message.
     * Handle new configuration and change state if necessary.
     */
    public void processLogDaemonAddressUpdate(InputStream is) {
        try {
        // Looks up instance 0 of the CP manager's remote listener. A failed cast or lookup here
        // ends up in the catch below.
        CpProtocolProxyListener cpProxyListener = (CpProtocolProxyListener)((CpInstanceProxyListener)m_provider.getProxyHandler().getRemoteListener(CpConst.CP_MANAGER_ID)).getRemoteListener(0);
        // This CpException is caught by the catch block of this same method, so it is never thrown
        // to the caller.
        if(cpProxyListener == null) throw new CpException("Failed to find remote proxy listener for CP-M client.",ErrorEx.MAJOR,m_provider,CpConst.MSG_CONFIG_ERR,null);

        // The message layout depends on the remote CP version, so it must be known before parsing.
        CpLogAddressUpdate logUpdate = CpLogAddressUpdate.create(is, cpProxyListener.getRemoteCPversion());
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processLogDaemonAddressUpdate) \n "+logUpdate);
        CpAddress logDaemonAdress = logUpdate.getLogAddress();
        m_cpm.setLogDaemonAddress(logDaemonAdress);
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processLogDaemonAddressUpdate) LOGD address "+logDaemonAdress+" stored in registry.");
        // start/configure log daemon manager only if enabled
        if(CpLogDaemonManager.isLogDaemonManagementEnabled()){
            if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processLogDaemonAddressUpdate) configure logdaemon manager with "+logDaemonAdress);
            CpLogDaemonManager logMgr = m_provider.getLogDaemonManager();
            if(logMgr==null){
                if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processLogDaemonAddressUpdate) activate new logdaemon manager.");
                // The first update creates the manager. Later updates are forwarded to the
                // existing one.
                m_provider.activateLogDaemonManager(logDaemonAdress);
            }else{
                if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processLogDaemonAddressUpdate)  send "+logDaemonAdress+" to log manager");
                logMgr.processLogDaemonAddressUpdate(logDaemonAdress);
            }
        }
        }catch(Exception e){
            // log daemon manager should not have negative impact on primary functionality  
            if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processLogDaemonAddressUpdate) "+Tools.getStackTrace(e));
            if(CpLogDaemonManager.isLogDaemonManagementEnabled()){
             CpLogDaemonManager logMgr = m_provider.getLogDaemonManager();
             // On any failure the manager, if present, is switched off rather than letting the
             // error reach the caller.
             if(logMgr != null) logMgr.setState(false);
            }
        }
        if(LogConst.CP_MGR_MSG_LOG_ON) IPCLOG("(processLogDaemonAddressUpdate) finished.");
    }

    private void notifyConfigListener() throws CpException {
        CpConfigListener cl = m_cpm.getConfigListener();
        if (cl == null) {
            // Unchecked, so it is not covered by the declared CpException.
            throw new IllegalStateException("Config listener must be set!");
        }
        cl.onConfigChanged(m_cpm);
    }

private final CpMessageProvider m_provider;
private final CpManagerClient m_cpm;

    private void IPCLOG(String message) {
        try {
            // A logging failure is printed and swallowed so it never aborts message handling.
            m_provider.logInformation(this + ": " + message);
        }
        catch (CpException e) {
            e.printStackTrace();
        }
    }

}// :: class CpManagerEventListenerImpl
