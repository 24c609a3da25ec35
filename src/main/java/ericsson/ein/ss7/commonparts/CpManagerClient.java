/*
 * Connects this process to the CP-M and keeps that link alive. It receives the configuration from
 * the CP-M, announces the local server addresses, and passes process state changes on to
 * subscribed users. connect() opens the link with retries, sends NEW_PROCESS_REG in one reused
 * message object, and then blocks on this object's monitor. The thread is woken by
 * configurationFinished() or by handleCpException() storing a download error. Incoming CP-M
 * messages go to a lazily created CpManagerEventHandler. The subscription map decides how long
 * findUser polls and whether a broken link is retried on a timer or closes the client.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.event.CpMsgOpenProcess;
import ericsson.ein.ss7.commonparts.event.CpPrimitiveId;
import ericsson.ein.ss7.commonparts.event.CpNewProcessReg;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * CP-M user class used internally by any process to communicate with
 * CP-M(Common Parts Manager).
 */
public class CpManagerClient extends CpAbstractRegistry implements CpEventListener{
    /**
     * Delay in milliseconds between connection attempts, also used as the reconnect timer period
     * and as the pause after a failed reconnect.
     */
    private static final int WAIT_BETWEEN = 500;
    /**
     * Timer user data value that marks the reconnect task; it is the only task processCpTimerEvent
     * acts on.
     */
    private static final int RECONNECT_TO_CP_MANAGER = 0;
    final CpMessageProvider m_provider;
    private CpMessageUser[] m_locals;
    private CpAddress[] m_localAddresses;
    /**
     * Message reused for every outgoing CP-M message; connectToCpManager sets its header once and
     * later senders only replace data and size.
     */
    private CpMessage m_msg;
    private final CpMessageUser m_cpMgrClientUser;
    private final CpMessageUser m_cpMgrUser;
    /** key = user to subscribe */
    private HashMap m_subscribedUsers = null;
    /**
     * Set by handleCpException while constructing, which makes waitUntilConfigurationFinished stop
     * waiting and fail.
     */
    private CpException m_downloadException;
    private final int m_connectRetries;
    /**
     * Volatile so that configurationFinished can test it before taking the lock; it is true from
     * construction until waitUntilConfigurationFinished ends.
     */
    private volatile boolean m_isConstructing;
    private boolean m_msgEndArrived = false;
    private CpManagerEventHandler m_cpmEventHandler;
    /**
     * Counts reconnect attempts for logging only; it starts at 1 and is reset to 1 after a
     * successful reconnect.
     */
    private int m_reconnectCounter = 1;
    
    /**
     * Registers itself as a provider event listener at once, so exceptions and timer events arrive
     * here before connect() is called; no connection is made yet.
     */
    public CpManagerClient(CpMessageUser cpMgrUser, CpMessageUser[] locals, CpMessageProvider provider, int connectRetries) throws CpException {
        m_isConstructing = true;
        m_cpMgrUser = cpMgrUser;
        m_locals = locals;
        m_provider = provider;
        m_provider.addCpEventListener(this);
        // The client's own endpoint pairs the fixed id 300 with the provider's port owner; close
        // and reconnect use this same object to disconnect it.
        m_cpMgrClientUser = new CpMessageUser(300, m_provider.getProviderData().getCpPortOwner());
        m_connectRetries = connectRetries;
    }

    /**
     * Synchronized because waitUntilConfigurationFinished calls wait() and needs this monitor
     * held. The call returns only after the configuration is complete, or throws on failure.
     */
    public synchronized void connect() throws CpException {
        connectToCpManager();
        waitUntilConfigurationFinished();
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(connect) successfully connected to CP-M.");
    }

    /**
     * Looks the user up in the registry and, if it is missing, polls every 100 ms until it appears
     * or the retries run out; a null return means not found. With no subscriptions and 2 connect
     * retries, getFindRetries gives 60, so it waits about 6 seconds at most. With subscriptions
     * active, retries is 0 and the method returns after one lookup.
     */
    public CpMessageUser findUser(int adr, int instId) {
        boolean firstTrace = true;
        int retries = getFindRetries();
        final int waitTime = 100; // milliseconds
        CpMessageUser user = super.findUser(adr, instId);
        while (true) {
            if (user != null)
                break;
            // The post-decrement makes the value printed in the first trace one less than the
            // starting count.
            if (retries-- <= 0)
                break;
            if (LogConst.CP_MGR_MSG_LOG_ON && firstTrace == true) {
                firstTrace = false;
                IPCLOG("(findUser) Polling until get MSG_OPEN, waitTime: " + waitTime + " findRetries: " + retries);
            }
            synchronized (this) {
                try {
                    if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(findUser) wait " + waitTime);
                    // A timed wait on this monitor, so the notifyAll in configurationFinished or
                    // handleCpException can end a poll early; an interrupt is only logged and
                    // polling goes on.
                    wait(waitTime);
                } catch (InterruptedException e) {
                    if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(findUser) interrupted!\n " + Tools.getStackTrace(e));
                }
            }
            user = super.findUser(adr, instId);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(findUser) found " + user);
        }
        return user;
    }
    
    /**
     * A negative size from the registry means the configuration has not been downloaded yet, so
     * the call fails instead of returning it.
     */
    public int getMsgBufSize(){
        int buffSize = super.getMsgBufSize();
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(getMsgBufSize) " + buffSize);
        if (buffSize < 0) {
            String errMsg = "Called too early! Configuration must be downloaded first from CP-M.";
            throw new IllegalStateException(errMsg);
        }
        return buffSize;
    }
    
    /**
     * Reports true only when the connection's heartbeat type equals HBOFF_ENABLED; a
     * heartbeat-lost value of 0 returns false without a lookup.
     */
    public boolean isHbOn(int lAdr, int lInst, int rAdr, int rInst) {
        if (getHbLost() == 0) {
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(isHbOn) HB lost is 0. Return false.");
            return false;
        }
        CpConnectionInfo key = new CpConnectionInfo(lAdr, lInst, rAdr, rInst);
        CpConnectionInfo data = getConnectionInfo(key);
        int type = data.getHBType();
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(isHbOn) HB type is " + type + " for " + data);
        return type == CpConnectionInfo.HBOFF_ENABLED;
    }
    
    public int getUserIdent() {
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(getUserIdent) CPMGR_CLIENT_ID = 300");
        return CpConst.CPMGR_CLIENT_ID;
    }    

    /**
     * Listener callback that cannot throw, so any CpException raised while handling is sent to the
     * ErrorHandler singleton instead of the caller.
     */
    public void processCpException(CpException e) {
        try {
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processCpExcetion) " + e);
            handleCpException(e);
        } catch (CpException newEx) {
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processCpExcetion) failed processing exception\n" + Tools.getStackTrace(newEx));
            ErrorHandler.getInstance().reportError(newEx);
        }
    }
    
    /**
     * The first message from the CP-M creates the event handler and wires a listener back to this
     * client; every message, the first included, is then passed to that handler.
     */
    public void processCpMessage(CpMessage msg) {
        if (m_cpmEventHandler == null) {
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processCpMessage) first message from CP-M received. Initialize event handler and proceed.");
            m_cpmEventHandler = new CpManagerEventHandler(m_provider);
            CpManagerEventListenerImpl listener = new CpManagerEventListenerImpl(this);
            m_cpmEventHandler.setEventListener(listener);        
        }
        m_cpmEventHandler.processCpMessage(msg);
    }
    
    /**
     * Only timer events are acted on; any other event type is logged and dropped.
     */
    public void processCpEvent(CpEvent event) {
        if (event instanceof CpTimerEvent) {
            processCpTimerEvent((CpTimerEvent)event);
        } else {
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processCpEvent) Waring!!! Unexpected event: " + event);
        }
    }
    
    public String toString() {
        return "CpManagerClient["+m_cpMgrClientUser+"]";
    }
    
    /** Notify all subscribed CP Modules. */
    void processEventToSubscribers(int adr, int instId, int state) {
        CpPortOwner owner = getOrCreatePortOwner(adr, instId);
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processEventToSubscribers) change state of " + owner + " to " + CpProcessEvent.STATE_NAME[state]);
        owner.setState(state);
        try {
            processEventDetected(owner, state);
        } catch (CpException e) {
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processEventToSubscribers) exception during event processing\n" + Tools.getStackTrace(e));
        }
    }
    
    /**
     * Builds its list only when CP-M message logging is on. Users with the CP-M id are not listed
     * one by one: they are counted, and either a count line or the first such user is added.
     */
    void printRegisteredUsers() {
        if( LogConst.CP_MGR_MSG_LOG_ON ) {
            Set set = getAllUsers();
            String list = "";
            int counter = 0;
            CpMessageUser firstCloned = null;
            for (Iterator iter = set.iterator(); iter.hasNext();) {
                CpMessageUser user = (CpMessageUser) iter.next();
                if(user.getUserId() == CpConst.CP_MANAGER_ID){
                    if(counter == 0){
                        firstCloned = user;
                    }
                    counter++;
                }else{
                    list += "\n " + user;
                }
            }
            // A count equal to the wildcard instance id is shown as a single summary line;
            // otherwise only the first matching user is printed.
            if(counter == CpConst.WILD_CARD_INST_ID_){
                list += "\n " + counter + " users related to CP-M (wildcard)";
            }else{
                list +=  " \n " + firstCloned;
            }
            IPCLOG("(printRegisteredUsers) \n number of users: " + set.size() + "\n --------------------" + list);
        }
    }
    
    /**
     * Closing twice is harmless because the second call sees isClosed() and only logs.
     */
    synchronized void close() {
        if (!isClosed()) {
        	if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(close) closing CP-M client, wait...");
            try {
                // Set before the teardown steps so that a timer event arriving during or after
                // close is dropped in startTimer instead of restarting the reconnect.
                m_isClosed = true;
                m_provider.disconnectUsers(m_cpMgrClientUser, m_cpMgrUser, false);
                m_provider.removeCpEventListener(this);
                m_provider.processCpManagerCloseEvent();
                if (m_cpmEventHandler != null) {
                    m_cpmEventHandler.setEventListener(null);
                    m_cpmEventHandler = null;
                }
                if (m_localAddresses != null) {
                    for (int i = 0; i < m_localAddresses.length; i++) {
                        m_localAddresses[i] = null;
                    }
                    m_localAddresses = null;
                }
                if (m_locals != null) {
                    for (int i = 0; i < m_locals.length; i++) {
                        m_locals[i] = null;
                    }
                    m_locals = null;
                }
                if (m_msg != null) {
                    m_msg.setData(null);
                    m_msg = null;
                }
                m_subscribedUsers = null;
                if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(close) CP-M client closed.");
            } catch (CpException e) {
                // Close has no checked exception in its signature, so a failed disconnect is
                // rethrown unchecked with the stack trace in the message.
                throw new RuntimeException("Failed to close CP-M client\n" + Tools.getStackTrace(e));
            }
        } else {
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(close) already closed, exit.");
        }
    }
    
    /**
     * Matches on port owner id and instance id only, not on user id.
     */
    boolean isCpManagerConnection(CpPortOwner owner) {
        boolean isCpManager = owner.getPortOwnerId() == m_cpMgrUser.getPortOwnerId()
            && owner.getInstanceId() == m_cpMgrUser.getInstanceId();
        return  isCpManager;
    }
    
    /**
     * Adds the address to the port owner for adr and instId, creating the owner if it is not yet
     * known.
     */
    void addAddress(int adr, int instId, CpAddress newAddr) {
        CpPortOwner owner = getOrCreatePortOwner(adr, instId);
        owner.addCpAddress(newAddr);
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processMsgOpen) " + newAddr + " added to " + owner);
        if(newAddr.isStaticAddress()){ 
        }
    }
    
    void addAddresses(int adr, int instId, CpAddress[] newAddrArray) {
        CpPortOwner owner = getOrCreatePortOwner(adr, instId);
        for (int i = 0; i < newAddrArray.length; i++) {
            owner.addCpAddress(newAddrArray[i]);
        }
    }
    
    /**
     * Records user as a subscriber of cpUser's state changes under the key (user id, instance id);
     * a repeated key adds to the existing entry. Since the map is non-null from here on, findUser
     * no longer polls. That is why the callbacks below return at once for users not yet
     * registered.
     */
    void subscribeOnCpProcessEvent(CpMessageUser user, CpMessageUser cpUser) throws CpException{
        if(m_subscribedUsers == null){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(subscribeOnCpProcessEvent) new subscription list created.");
            m_subscribedUsers = new HashMap(8);
        }
        CpSubscriptionKey key = new CpSubscriptionKey(cpUser.getUserId(), cpUser.getInstanceId());
        if(m_subscribedUsers.containsKey(key)){
            CpSubscribedUser subscribedUser = (CpSubscribedUser)m_subscribedUsers.get(key);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(subscribeOnCpProcessEvent) created " + key);
            subscribedUser.addSubscribingUser(user);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(subscribeOnCpProcessEvent) subscription updated. " + user + " added to " + subscribedUser);
        }else{
            CpSubscribedUser subscribedUser = new CpSubscribedUser(cpUser, user);
            m_subscribedUsers.put(key, subscribedUser);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(subscribeOnCpProcessEvent) new subscription created for " + key + " and " + subscribedUser);
        }
        try {
            // A wildcard instance means every instance, so the loop checks instances 0 up to one
            // below the wildcard value and sends a callback for each one already open.
            if(cpUser.getInstanceId() == CpConst.WILD_CARD_INST_ID_){
                for(int i= 0; i < CpConst.WILD_CARD_INST_ID_; i++){
                    sendCallBackForOpenUser(user, cpUser.getUserId(), i);
                }
            }else{
                sendCallBackForOpenUser(user, cpUser.getUserId(), cpUser.getInstanceId());
            }
        } catch (CpException e) {
            // Rolls back the subscription just made before rethrowing, so a failed subscribe
            // leaves no entry behind.
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(subscribeOnCpProcessEvent) unexpected error! unsubscribe!\n" + Tools.getStackTrace(e));
            unsubscribeOnCpProcessEvent(user, cpUser);
            throw e;
        }
    }
    
    /**
     * Removes user from cpUser's entry and drops the entry when it has no subscribers left. When
     * the map becomes empty it is set to null, which turns polling in findUser back on and makes a
     * broken connection close the client.
     */
    void unsubscribeOnCpProcessEvent(CpMessageUser user, CpMessageUser cpUser) throws CpException{
        if(m_subscribedUsers == null){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(subscribeOnCpProcessEvent) subscription is unavailable, return.");
            return;
        }
        CpSubscriptionKey key = new CpSubscriptionKey(cpUser.getUserId(), cpUser.getInstanceId());
        if(m_subscribedUsers.containsKey(key)){
            CpSubscribedUser subscribedUser = (CpSubscribedUser)m_subscribedUsers.get(key);
            subscribedUser.removeSubscribingUser(user);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(unsubscribeOnCpProcessEvent) " + cpUser + " removed from subscription: " + subscribedUser);
            if(subscribedUser.isEmpty()){
                m_subscribedUsers.remove(key);
                if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(unsubscribeOnCpProcessEvent) removed subscription: " + m_subscribedUsers);
            }
        }
        if(m_subscribedUsers.isEmpty()){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(unsubscribeOnCpProcessEvent) no subsciption left, make some cleanup.");
            m_subscribedUsers = null;
        }
    }
    
    
    /**
     * Wakes connect() once the configuration download ends. The outer check skips the lock after
     * construction, and the inner check repeats it under the lock because
     * waitUntilConfigurationFinished clears the flag.
     */
    void configurationFinished() throws CpException {
    	if (m_isConstructing) {
    		synchronized (this) {
    			if (m_isConstructing) {
        			if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(configurationFinished) notification received.");
            		m_msgEndArrived = true;
                    notifyAll();
    			}
            }
        }    	
    }
    
    /**
     * Requires connect() to have created m_msg. checkAddresses starts the servers and fails if
     * addresses already exist, so only one MsgOpen goes out per address set;
     * handleBrokenConnection clears the addresses so a new one can be sent later.
     */
    void sendMsgOpen() throws CpException {
        checkAddresses();
        try {
            int destinationId = m_provider.getPortOwnerId();
            int instance_id = m_provider.getInstanceId();
            CpMsgOpenProcess openProc = CpMsgOpenProcess.create(destinationId, instance_id, m_localAddresses);
            byte[] bytes = openProc.toBytes();
            m_msg.setData(bytes);
            m_msg.setSize(bytes.length);
    
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(sendMsgOpen)\n" + openProc);
            m_provider.sendMessage(m_msg);
            // After sending, the local process's own port owner is marked OPEN in the registry.
            CpPortOwner owner = getOrCreatePortOwner(destinationId, instance_id);
            owner.setState(CpProcessEvent.USER_STATE_OPEN);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processMsgOpen) owner state changed to OPEN: " + owner);
        } catch (CpException e) {
            throw new CpException("Failed to send MsgOpen", ErrorEx.MAJOR, 
                    CpConst.MSG_OPEN_FAILED, e);
        }        
    }

    /**
     * Each user of the owner is reported twice: under its exact key and under the wildcard key.
     * For example, user 5 instance 2 notifies subscribers of (5, 2) and of (5, wildcard).
     */
    void processEventDetected(CpPortOwner owner, int state) throws CpException {
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processEventDetected) " 
        		+ CpProcessEvent.STATE_NAME[state] + " for " + owner);
        List users = owner.getUsers();
        for (int i = 0; i < users.size(); i++) {
            CpMessageUser user = (CpMessageUser)users.get(i);
            CpSubscriptionKey key = new CpSubscriptionKey(user.getUserId(), user.getInstanceId());
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(reportToSubscribingUsers) handle subscription for " + key);
            reportToSubscribingUsers(key, user, state);
            CpSubscriptionKey genericKey = new CpSubscriptionKey(user.getUserId(), CpConst.WILD_CARD_INST_ID_);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(reportToSubscribingUsers) handle subscription for wildcard key " + genericKey);
            reportToSubscribingUsers(genericKey, user, state);
        }
    }

    /**
     * Logs through the provider with this client's toString as prefix; a logging failure only
     * prints a stack trace and never reaches the caller.
     */
    void IPCLOG(String log) {
        try {
            m_provider.logInformation(this + ": " + log);
    
        } catch (CpException e) {
            e.printStackTrace();
        }
    }
    
    private void connectToCpManager() throws CpException {
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(connectToCpManager) waiting for connection...");
        // Connection failures propagate from here, and during construction connectRepeatedly
        // closes the client first.
        connectRepeatedly(m_cpMgrClientUser, m_cpMgrUser, m_connectRetries, WAIT_BETWEEN);
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(connectToCpManager) CP-M connected.");
    
        // The reusable message is sized to the provider's maximum, since it carries every later
        // payload, including MsgOpen.
        int maxMsgSize = m_provider.getMaxCpMessageSize();
        //we will reuse message object for all outgoing messages
        m_msg = CommonPartsFactory.getInstance().createCpMessage(maxMsgSize);
        m_msg.setPrimitive(CpPrimitiveId.PRIVATE_CP_CONFIG);
        m_msg.setReceiver(CpConst.CP_MANAGER_ID);
        m_msg.setSender(CpConst.CPMGR_CLIENT_ID);
        m_msg.setRemoteInstanceId(m_cpMgrUser.getInstanceId());
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(CpManagerClient) send NEW_PROCESS_REG");
        sendNewProcessReg();        
    }
    
    /**
     * Must run while holding this monitor, as connect() does. The loop guards against spurious
     * wakeups and ends on either a finished download or a stored download error. The finally block
     * ends the constructing phase whatever the outcome, so later exceptions go to the
     * broken-connection or close paths.
     */
    private void waitUntilConfigurationFinished() throws CpException {
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(waitUntilConfigurationFinished) wait data from CP-M...");
        try {
            while( ! m_msgEndArrived && m_downloadException == null ) {
                wait();
            }
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(waitUntilConfigurationFinished) configuration finished.");
            if(m_downloadException != null){
                if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(waitUntilConfigurationFinished) Warning! exception during configuration");
                // A failed download closes the client before throwing, and the thrown exception
                // keeps the original error code.
                close();
                throw new CpException("Config download from CP Manager failed.",
                        ErrorEx.MAJOR,
                        null,
                        m_downloadException.getError(),
                        m_downloadException, m_provider);
            }
        } catch (InterruptedException e) {
            throw new CpException("Error! CP Manager init interrupted.",
                    ErrorEx.MAJOR, null,
                    CpConst.MSG_ERR, e, 
                    m_provider);
        }finally{
            m_isConstructing = false;
        }
    }
    
    /**
     * The provider gets the retry interval and a total timeout of retries times interval; for
     * example, 10 retries at 500 ms allow 5000 ms.
     */
    private void connectRepeatedly(CpMessageUser fromUser, CpMessageUser toUser, int nRetries, long waitTime) throws CpException {
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(connectRepeatedly) \n Number of retries " + nRetries + ", wait between retries " + waitTime
                               + "\n FROM: " + fromUser + "\n TO:   " + toUser);
        try {
            m_provider.connectUsers(fromUser, toUser, waitTime, nRetries * waitTime);
        } catch (CpException e) {
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(connectRepeatedly) error during CP-M connection.\n " + Tools.getStackTrace(e));
            // Only an initial connect closes the client on failure; later callers handle the error
            // themselves.
            if(m_isConstructing){
                if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(connectRepeatedly) close CPMGR_CLIENT due to exception\n" + Tools.getStackTrace(e));
                close();
            }
            throw e;
        }
    }

    /** Used for reconnecting CP-M when CP-M lost and client woke up.
     * 
     * @param fromUser
     * @param toUser
     * @throws CpException
     */
    private void reconnect(CpMessageUser fromUser, CpMessageUser toUser) throws CpException {
        // A single connect attempt with no retry loop; retrying is done by restarting the
        // reconnect timer.
        try{
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(reconnect) \n FROM: " + fromUser + "\n TO:   " + toUser);
            m_provider.connectUsers(fromUser, toUser);
        }catch(UnknownHostException e){
            // An unresolvable host becomes a CpException with MSG_ERR; the original exception is
            // not attached as cause.
            throw new CpException("Failed to reconnect to CP-M.",
                    ErrorEx.MAJOR,
                    null,
                    CpConst.MSG_ERR, null, 
                    m_provider);
        }catch(CpException e){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(reconnect) error during reconnection to CP-M.\n " + Tools.getStackTrace(e));
            synchronized (this) {
                try {
                    // Pauses before rethrowing so that quick failures do not restart the timer in
                    // a tight loop. wait() releases this monitor, which processCpTimerEvent holds,
                    // for the pause.
                    wait(WAIT_BETWEEN);
                } catch (InterruptedException ex) {
                }
            }            
            throw e;
        }
            
    }
    
    /**
     * Once the client is closed, a reconnect timer is dropped, which ends the reconnect cycle; any
     * other task then counts as a programming error.
     */
    private void startTimer(CpTimer timer) {
        try {
            if(m_isClosed){
                int task = ((Integer)timer.getUserData()).intValue();
                if(task != RECONNECT_TO_CP_MANAGER){
                    throw new RuntimeException("Unexpected timer task " + task + " received during termination of " +
                            "CP-M client!");
                }else{
                    if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(startTimer) CP-M client is closed. Stop reconnecting to CP-M");
                }
            }else{
                if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(startTimer) " + timer);
                m_provider.startCpTimer(timer);
            }
        } catch (CpException e) {
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(startTimer) failed to start timer.\n " + Tools.getStackTrace(e));
            throw new RuntimeException("Fatal programming error!\n" + Tools.getStackTrace(e));
        }
    }

    /**
     * Three cases. During construction the error is handed to the waiting connect() thread. A
     * broken or closed connection whose context is a message user goes to handleBrokenConnection.
     * Any other error closes the client and is rethrown as an unstable connection.
     */
    private void handleCpException(CpException e) throws CpException {
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleCpException) received\n" + Tools.getStackTrace(e));
        if(m_isConstructing){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleCpException) Failed to handle exception due to constructing state!");
            synchronized (this) { // wakes registerLocalUsers() with the error
                m_downloadException = e; 
                notifyAll();
            }
        }else if(e.getContext() instanceof CpMessageUser && 
                (e.getError() == CpConst.MSG_BROKEN_CONNECTION 
                        || e.getError() == CpConst.MSG_CONNECTION_CLOSED)){
            handleBrokenConnection(e);
        }else{
            if( LogConst.LOG_ON ) IPCLOG("(handleCpException) Unknown error! Close CP-M client!\n" + Tools.getStackTrace(e));
            close();
            throw new CpException("Connection to CP Manager is unstable.",
                    ErrorEx.MAJOR,
                    null,
                    CpConst.MSG_ERR, e, 
                    m_provider);            
        }      
    }

    /**
     * Stops the servers and clears the local addresses so that a later sendMsgOpen can activate
     * them again. With subscriptions, subscribers get CLOSED notices and a reconnect starts;
     * without them the client closes and leaves reconnecting to its caller.
     */
    private void handleBrokenConnection(CpException e) throws CpException {
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleBrokenConnection) stop server threads.");
        disableServerFunctionality();
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleBrokenConnection) delete local addresses.");
        int length = m_localAddresses == null ? 0 : m_localAddresses.length;
        for(int i = 0; i < length; i++){
            m_localAddresses[i] = null;
        }
        m_localAddresses = null;
        
        if(m_subscribedUsers != null){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleBrokenConnection) subscription is used. Reconnect to CP-M");
            CpMessageUser errorUser = (CpMessageUser)e.getContext();
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleBrokenConnection) exception context: " + errorUser);
            int errorUserId = errorUser.getUserId();
            int errorAdr = errorUser.getPortOwnerId();
            int errorInst = errorUser.getInstanceId();
            // Only when the broken endpoint is the CP-M itself are its subscribers, and every
            // subscribed owner, told they are CLOSED. New states arrive after the reconnect.
            if(errorUserId == CpConst.CP_MANAGER_ID){
                if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleBrokenConnection) send state CLOSED to " 
                        + ModuleIdConverter.convert(errorAdr) + "_" + errorInst);
                processEventToSubscribers(errorAdr, errorInst, CpProcessEvent.USER_STATE_CLOSED);
                closeSubscriptions();
            }
            // Builds the reconnect timer but runs it at once through processCpEvent, so the first
            // attempt is immediate; only a failed attempt starts the timer.
            Integer task = new Integer(RECONNECT_TO_CP_MANAGER);
            CpTimer timer = CommonPartsFactory.getInstance().createCpTimer(WAIT_BETWEEN, getUserIdent(), task);
            CpTimerEvent event = new CpTimerEvent(m_provider, timer);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleBrokenConnection) reconnect event created: " + event
                    + " Try first connection attempt without waiting.");
            processCpEvent(event);
        }else{
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleBrokenConnection) Subscription isn't used. Reconnect should be performed by client.");
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleBrokenConnection) close CP-M client.");
            close();
            // Clears all proxy connections to the CP-M's port owner, so a later connect starts
            // fresh.
            CpPortOwner portOwner = m_cpMgrUser.getPortOwner(); 
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(handleBrokenConnection) clean all connections to " + portOwner);
            m_provider.getProxyHandler().cleanAllConnectionsToOwner(portOwner);
        }
    }

    /**
     * Requires a non-null subscription map, which handleBrokenConnection checks before calling.
     * Each subscribed user's port owner is marked CLOSED and its subscribers are notified.
     */
    private void closeSubscriptions() { 
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(closeSubscriptions) all subscriptions will be closed. New states will be handled after reconnect to CP-M");
        for(Iterator iter = m_subscribedUsers.values().iterator(); iter.hasNext(); ){
            CpSubscribedUser subscribedUser = (CpSubscribedUser)iter.next();
            CpPortOwner owner = subscribedUser.getSubscribedUser().getPortOwner();
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(closeSubscriptions) CLOSE found port owner: " 
                        + owner + " of subscribed user: " + subscribedUser);
            int adr = owner.getPortOwnerId();
            int instId = owner.getInstanceId();
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(closeSubscriptions) notify subscribers of " 
                        + ModuleIdConverter.convert(adr) + "_" + instId + "  about CLOSED state!");
            processEventToSubscribers(adr, instId, CpProcessEvent.USER_STATE_CLOSED);            
        }
    }

    /**
     * Deactivating is skipped when the server was never activated, so this can run more than once.
     */
    private void disableServerFunctionality() throws CpException {
        if(m_provider.isServerActivated()){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(disableServerFunctionality) connection to CP-M is broken. Stop server threads.");
            m_provider.deactivateServerFunctionality();
        }else{
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(disableServerFunctionality) server is unavailable, return.");
        }
    }

    /**
     * Reuses m_msg, whose header connectToCpManager set, and only replaces the payload with the
     * registration of the local users.
     */
    private void sendNewProcessReg() throws CpException {
        try {
            CpNewProcessReg newProc = CpNewProcessReg.create(m_locals);
            byte[] body = newProc.toBytes();
            m_msg.setData(body);
            m_msg.setSize(body.length);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(sendNewProcessReg)\n" + newProc);
    
            m_provider.sendMessage(m_msg);
        } catch (CpException e) {
            throw new CpException("Failed to send NEW_PROCESS_REG",
                    ErrorEx.MAJOR,
                    null,
                    CpConst.MSG_ERR, e);
        }
    }

    /**
     * No polling while subscriptions exist, because subscribers are told of users through state
     * events; otherwise the limit is 30 tries per connect retry, for example 90 for 3 retries.
     */
    private int getFindRetries() {
        int result = 0;
        if(m_subscribedUsers != null){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(getFindRetries) subscribsion is used. Return 0.");
        }else{
            result = 30 * m_connectRetries;
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(getFindRetries) subscribsion isn't used. Return " + result);
        }
        return result;
    }

    /**
     * Sends one CpProcessEvent per subscriber of the key; each event carries the new state, the
     * subscriber as receiver, and the changed user as subject. A missing map or key is only
     * logged.
     */
    private void reportToSubscribingUsers(CpSubscriptionKey key, CpMessageUser errorUser, int state) throws CpException {
        if(m_subscribedUsers != null && m_subscribedUsers.containsKey(key)){
            CpSubscribedUser subscribedUser = (CpSubscribedUser)m_subscribedUsers.get(key);
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(reportToSubscribingUsers) found subscribed user " + subscribedUser + " for " + key);
            List subscribingUsers = subscribedUser.getSubscribingUsers();
            if(!subscribingUsers.isEmpty()){
                for(int i = 0; i < subscribingUsers.size(); i++){
                    CpMessageUser subscribeUser = (CpMessageUser)subscribingUsers.get(i); 
                    CpProcessEvent event = new CpProcessEvent(m_provider);
                    event.setUserState(state);
                    event.setUser(subscribeUser);
                    event.setSubscribedUser(errorUser); 
                    if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(reportToSubscribingUsers) notify subscriber " + subscribeUser + " using event " + event);
                    m_provider.sendCpProcessEvent(event);
                }
            }
                
        }else{
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(reportToSubscribingUsers) subscription is unavailable, return.");
        }
    }

    /**
     * Sends an immediate OPEN notice to a new subscriber for a remote user that is already open. A
     * user in another state, or one not found, gets only a log line.
     */
    private void sendCallBackForOpenUser(CpMessageUser user, int remoteAdr,
            int remoteInstId) throws CpException {
        CpMessageUser errorUser = findUser(remoteAdr, remoteInstId);
        if(errorUser != null){
            int state = errorUser.getPortOwner().getState();
            if(state == CpProcessEvent.USER_STATE_OPEN){
                CpProcessEvent event = new CpProcessEvent(m_provider);
                event.setUserState(state);
                event.setUser(user);
                event.setSubscribedUser(errorUser);
                if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(sendCallBackForOpenUser) " + event);
                m_provider.sendCpProcessEvent(event);
            }else{
                if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(sendCallBackForOpenUser) failed to send state for closed MPO");
            }
            
        }else{
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(sendCallBackForOpenUser) failed to find subscribed user " 
                    + ModuleIdConverter.convert(remoteAdr) + "_" + remoteInstId);
        }
        
    }

    /**
     * Runs under this monitor, so a reconnect cannot overlap with close() or connect().
     */
    private void processCpTimerEvent(CpTimerEvent event) {
        int task = ((Integer)event.getCpTimer().getUserData()).intValue();
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processCpTimerEvent) \n" + event + ". Task ID " + task);
        switch (task) {
            case RECONNECT_TO_CP_MANAGER:
                synchronized (this) {
                    try {
                        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processCpTimerEvent) disconnect CP-M client.");
                        // The old link is dropped before reconnecting so the provider does not
                        // keep a stale connection for the same user pair.
                        m_provider.disconnectUsers(m_cpMgrClientUser, m_cpMgrUser, false);
                        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processCpTimerEvent) reconnect to CP-M, attempt " + m_reconnectCounter);
                        reconnect(m_cpMgrClientUser, m_cpMgrUser);
                        // register again after reconnecting
                        sendNewProcessReg();                        
                        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processCpTimerEvent) connection to CP-M re-established in attempt " 
                                + m_reconnectCounter + ". Reset counter.");
                        m_reconnectCounter = 1;
                    } catch (CpException e) {
                        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(processCpTimerEvent) error during timer event processing. Restart timer.\n " + Tools.getStackTrace(e));
                        // Any failure, whether in disconnect, reconnect or re-registration, bumps
                        // the attempt count and restarts the same timer; startTimer drops it if
                        // the client has been closed meanwhile.
                        m_reconnectCounter++;
                        startTimer(event.getCpTimer());
                    }                    
                }
                break;
                
            default:
        }
    }

    /**
     * Succeeds only when no addresses exist yet. It activates the servers, collects their
     * addresses and starts the server threads, in that order.
     */
    private void checkAddresses() throws CpException {
        if(m_localAddresses == null){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(prepareAddresses) Warning! No addresses to send");
            //prepare addresses
            initializeLocalAddresses();
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(configurationFinished) CP-M client activated. Now it's safe to start server threads.");
            //start the servers 
            m_provider.getServerManager().startServerThreads();
        }else{
            throw new CpException("Addresses already initialized!",
                    ErrorEx.MAJOR,
                    CpConst.MSG_OPEN_FAILED, null);
        }
    }
    
    /**
     * The port of the first static address found on the local port owner is passed to server
     * activation; with no static address, null is passed. If activation fails, the server is
     * deactivated and the error is rethrown with its severity, context and error code kept.
     */
    private void initializeLocalAddresses() throws CpException {
        try{
            CpPortOwner localPO = m_provider.getPortOwner();
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(initializeLocalAddresses) check static addresses for local port owner: " + localPO);
            CpPortOwner localPO2 = getOrCreatePortOwner(localPO.getPortOwnerId(), localPO.getInstanceId());
            CpAddress[] addrArray = localPO2.getAllAddresses();
            int[] staticPort = null;
            for(int j = 0; j < addrArray.length; j++){
                // The cast requires every address of the local port owner to be a CpTcpAddress.
                CpTcpAddress addr = (CpTcpAddress)addrArray[j];
                if(addr.isStaticAddress()){
                    if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(initializeLocalAddresses) found static address: " + addr 
                                                    + ". Its port will be used to start server threads.");
                    staticPort = new int[]{addr.getPort()};
                    break;
                }
            }
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(initializeLocalAddresses) activate server threads. " 
                    + (staticPort != null? " using port " + staticPort[0] : ". Static port is unavailable."));
            m_provider.activateServerFunctionality(staticPort);
        }catch(CpException e){
            if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(initializeLocalAddresses) failed to activate server functionality due to CpException. Deactivate it.\n" + Tools.getStackTrace(e));
            m_provider.deactivateServerFunctionality();
            throw new CpException("Failed to activate server functionality",
                    e.getSeverity(),
                    e.getContext(),
                    e.getError(),
                    e);
        }
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(initializeLocalAddresses) server functionality activated. Prepare addresses for MSG_OPEN.");
        // The addresses the servers actually listen on become m_localAddresses and are passed to
        // the provider as host addresses; sendMsgOpen then sends them.
        List serverAddresses = m_provider.getServerManager().getServerAddresses();    
        m_localAddresses = new CpAddress[serverAddresses.size()];
        int index = 0;
        String addrLog = "";
        for (Iterator iter = serverAddresses.iterator(); iter.hasNext();) {
            CpTcpAddress tcpAddr = (CpTcpAddress) iter.next();
            m_localAddresses[index++] = tcpAddr;
            if( LogConst.CP_MGR_MSG_LOG_ON ) addrLog += "\n\t" + tcpAddr;
        }
        if(m_localAddresses != null){
            m_provider.setHostAddrs(m_localAddresses);
        }
        if( LogConst.CP_MGR_MSG_LOG_ON ) IPCLOG("(initializeLocalAddresses) " + m_localAddresses.length + " addresses prepared for MSG_OPEN:\n" + addrLog);
    }
}
