/*
 * Keeps this process's own set of enabled features, lets callers attach per-process and per-stack
 * status listeners for each instance type, routes incoming status notifications to the matching
 * handlers, and encodes feature status into a PRIVATE_CP_CONFIG message sent through the provider.
 * Two pieces of state carry everything: the own-feature map, keyed by FeatureID, and the
 * m_typeHandlers array, indexed by the instance type's int value. An instance must come from
 * createFeatureManager. A subscription for a type must exist before update or status queries for
 * that type return anything but a silent ignore or UNKNOWN. The test-feature path combines all of
 * these: it enables one feature and subscribes listeners that disable it again.
 */
package ericsson.ein.ss7.commonparts.featuremanager;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessage;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.CpMessageUser;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.event.CpPrimitiveId;
import ericsson.ein.ss7.commonparts.featuremanager.features.AbstractFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.Feature;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureProcessStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureStackStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureStatus;
import ericsson.ein.ss7.commonparts.featuremanager.features.InstanceType;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for:
 * 1. API for setting and getting information about available feature status on own instance
 * 2. Callback registration on feature status update
 * 3. Sending updates to remote instances
 * 4. getting feature status information from remote instances
 */
public class CpFeatureManager {
	/**
	 * Scope values are written as a single byte into the feature info payload; sendFeatureInfo
	 * rejects any other value with a CpException.
	 */
	public static final int FEATURE_STATUS_SCOPE_PROCESS = 0;
	public static final int FEATURE_STATUS_SCOPE_STACK = 1;
	
    /**
     * Verbose logging flag.
     */
    private static final boolean FM_LOG_ON = Tools.parseBoolean("com.ericsson.jcp_feature_manager_log_on");

    
    /**
     * True only when its system property parses as true and CP_VERSION is at least 23, the same
     * version floor that isFeatureManagementAvailable checks; activateTestFeature refuses to run
     * otherwise.
     */
    public static final boolean TEST_FEATURE_ENABLED = Tools.parseBoolean("com.ericsson.jcp_feature_manager_test_feature_on") && (CpConst.CP_VERSION >= 23);

    /**
     * Test feature ID.
     */
    public static final int TEST_FEATURE_ID = parseInt("com.ericsson.jcp_feature_manager_test_feature_id");
 
    /**
     * Set once by the factory and used both for sending feature info and, through IPCLOG, for
     * logging, so every logged call depends on it being non-null.
     */
    private CpMessageProvider m_provider = null;

    /**
     * Presence of a key means the feature is enabled: setFeatureStatus removes entries on DISABLED
     * and stores only ENABLED ones. Lookups build fresh FeatureID objects, so the map finds
     * entries only if FeatureID compares by value.
     */
    private Map m_featureList = null;

    public boolean m_testFeature = false;

    /**
     * One slot per instance type value, so validated types must map to 0..3. A slot stays null
     * until the first subscription of either kind for that type, and is cleared again once both
     * kinds are unsubscribed.
     */
    TypeHandler [] m_typeHandlers = new TypeHandler[4];
    
    /**
     * Holds the handlers subscribed for one instance type. A null list means "no subscription of
     * that kind", which the duplicate checks and hasProcessSubscribtion/hasStackSubscribtion rely
     * on, so lists must be nulled, not just emptied, on unsubscribe.
     */
    private static class TypeHandler{
    	public TypeHandler(InstanceType type) throws CpException{
    		type.validate();
    		m_type = type;
    	}
    	
    	/**
    	 * Linear search comparing int feature IDs; returns the first matching handler, or null
    	 * when nothing is subscribed or no handler's feature has this ID.
    	 */
    	public FeatureProcessStatusHandler getProcessHandler(FeatureID featureId){
    		if(m_processHandlers == null)
    			return null;
    		
    		for(Iterator it = m_processHandlers.iterator(); it.hasNext();){
    			FeatureProcessStatusHandler handler = (FeatureProcessStatusHandler)it.next();
    			FeatureID id = handler.getFeature().getFeatureId();
    			if(featureId.intValue() == id.intValue()){
    				return handler;
    			}
    		}
    		return null;
    	}
    	
    	/**
    	 * Same search as getProcessHandler, over the stack handler list.
    	 */
    	public FeatureStackStatusHandler getStackHandler(FeatureID featureId){
    		if(m_stackHandlers == null)
    			return null;
    		
    		for(Iterator it = m_stackHandlers.iterator(); it.hasNext();){
    			FeatureStackStatusHandler handler = (FeatureStackStatusHandler)it.next();
    			FeatureID id = handler.getFeature().getFeatureId();
    			if(featureId.intValue() == id.intValue()){
    				return handler;
    			}
    		}
    		return null;
    	}
    	
    	public InstanceType getType(){
    		return m_type;
    	}
    	
    	private List m_processHandlers = null;
    	private List m_stackHandlers = null;
    	private InstanceType m_type = null;
    }

    /**
     * Private so that construction goes through createFeatureManager, which enforces the version
     * and provider checks.
     */
    private CpFeatureManager() {
    }
    
    /**
     * Creates feature manager which sends messages through specified provider
     * @param provider message provider used for sending and logging
     * @return feature manager
     */
    public static CpFeatureManager createFeatureManager(CpMessageProvider provider) {
    	// Both checks run before construction, so a failing call leaves no half-built manager
    	// behind.
    	if(!isFeatureManagementAvailable()){
    		throw new IllegalStateException("Feature management available only sice CP version 23");
    	}
    	
    	if(provider == null){
    		throw new IllegalArgumentException("Provider for feature manager is null");
    	}
    	CpFeatureManager featureManager = new CpFeatureManager();

    	// A fresh instance always has a null provider, so this branch always stores the given
    	// provider.
    	if (featureManager.m_provider == null)
        {
            featureManager.m_provider = provider;
        }
    	
    	return featureManager;
    }
    
    public static boolean isFeatureManagementAvailable(){
    	if(CpConst.CP_VERSION >= 23){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * Returns early when the test feature is already enabled, so repeated calls do not resubscribe
     * and hit the "already added" error. Otherwise it drops all user features, enables only the
     * test ID, and subscribes both test listeners for the FE_ID type. Subscription failures are
     * printed, not thrown to the caller.
     */
    public void activateTestFeature() throws CpException{
        if (TEST_FEATURE_ENABLED == false) {
            if(FM_LOG_ON) IPCLOG("(activateTestFeature) Error! Try to activate test feature in illegal JCP state.");
            throw new IllegalStateException("Feature management functionality disabled. Use following system properties to configure test feature:\n" +
            		"-Dcom.ericsson.jcp_feature_manager_test_feature_on=true\n" +
            		"-Dcom.ericsson.jcp_feature_manager_test_feature_id=1");
        }
        
        if(isFeatureEnabled(new FeatureID(TEST_FEATURE_ID)))
        {
        	if(FM_LOG_ON) IPCLOG("(activateTestFeature) There is another attempt to actuvate test feature, but it's already enabled!");
        	return;
        }
        
        if(FM_LOG_ON) IPCLOG("(activateTestFeature) Warning!!! test feature " + TEST_FEATURE_ID + " will be ENABLED. User's features will be ignored.");

        // Clearing here means any feature enabled by the user is lost, leaving the test feature as
        // the sole entry after the next step.
        if(m_featureList != null){
        	m_featureList.clear();
        }
        
        setFeatureStatus(new FeatureID(TEST_FEATURE_ID),FeatureStatus.ENABLED);

        // Both subscriptions share one try block. If the process subscription throws, for example
        // because one already exists for FE_ID, the stack subscription is skipped. The test
        // feature nevertheless stays enabled.
        try {
        	if(FM_LOG_ON) IPCLOG("(activateTestFeature) subscribe to test feature for process statuses!");
			this.subscribeOnFeatureStatusPerProcess(createTestProcessListener(), new FeatureID[] {new FeatureID(TEST_FEATURE_ID)},
					new InstanceType(InstanceType.FE_ID));
			
			if(FM_LOG_ON) IPCLOG("(activateTestFeature) subscribe test feature for stack statuses!");
			this.subscribeOnFeatureStatusPerStack(createTestStackListener(), new FeatureID[] {new FeatureID(TEST_FEATURE_ID)},
					new InstanceType(InstanceType.FE_ID));
		} catch (CpException e) {
			if(FM_LOG_ON) IPCLOG("(activateTestFeature) ERROR!!! failed to activate test feature!!!");
			e.printStackTrace();
		}
 	}
    
    /**
     * Checks if feature is enable in this process
     */
    public boolean isFeatureEnabled(FeatureID id) {
       // Key presence is enough, because disabled features are never stored.
       return getFeatureList().containsKey(id);
    }
    
    /**
     * Validates the listener, the ID list and the type. It allows at most one process subscription
     * per type, then for each distinct ID it creates and validates a Feature, attaches the
     * listener to that feature's process handler, and records the handler under the type. Handlers
     * added before a failing feature stay registered, so retrying the same type needs
     * unsubscribeFromFeatureStatusPerProcess first.
     */
    public synchronized void subscribeOnFeatureStatusPerProcess(FeaturePerProcessListener listener, FeatureID[] featureList, InstanceType type) throws CpException{
    	if(FM_LOG_ON) IPCLOG("(subscribeOnFeaturePerProcess) validate listener, provided feature id and instance type");
    	
    	if(listener == null){
    		throw new CpException("Failed to subscribe. Process feature listener is null", ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    	}
    	
    	if(featureList == null || featureList.length == 0){
    		throw new CpException("Failed to subscribe. Feature list is empty.", ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    	}
    	
    	Set features = new HashSet();
    	for(int i = 0; i < featureList.length; i++){
    		if(featureList[i] == null){
        		throw new CpException("Failed to subscribe. null in feature list with index " + i, ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    		}
    		
    		// Copies are collected into a set, so an input of IDs 5, 5, 7 registers two features,
    		// provided FeatureID equality is by value. Set iteration order, not input order,
    		// decides registration order.
    		features.add(new FeatureID(featureList[i].intValue()));
    	}
    	
    	// Any exception from validation is rethrown as a MAJOR CpException with the original as
    	// its cause.
    	try{
    		type.validate();	
    	}
    	catch(Exception e){
    		throw new CpException("Failed to subscribe", ErrorEx.MAJOR, this, CpConst.MSG_ERR, e);
    	}
    	
    	int typeId = type.intValue();
    	// A second subscription for a type that already has process handlers is reported with
    	// WARNING severity and MSG_LISTENER_ERR, unlike the MAJOR input errors.
    	if(m_typeHandlers[typeId] != null && m_typeHandlers[typeId].m_processHandlers != null){
    		throw new CpException("Process Listener for type " + type + " already added", ErrorEx.WARNING, this, CpConst.MSG_LISTENER_ERR, null);
    	}
    	
    	for(Iterator it = features.iterator(); it.hasNext();){
    		FeatureID id = (FeatureID)it.next();
    		Feature feature = AbstractFeature.createFeature(id, type);
    		try{
    			feature.validate();
    		}
    		catch(IllegalArgumentException e){
    			throw new CpException("Failed to subscribe to " + feature, ErrorEx.MAJOR, this, CpConst.MSG_ERR, e);
    		}

    		// The TypeHandler is created only after the first feature validates, so an invalid
    		// first feature leaves the slot untouched.
    		if(m_typeHandlers[typeId] == null){
    			m_typeHandlers[typeId] = new TypeHandler(type);
    			if(FM_LOG_ON) IPCLOG("(subscribeOnFeaturePerProcess) subscription handler for type " + type + " created.");
    		}
    		
    		if(FM_LOG_ON) IPCLOG("(subscribeOnFeaturePerProcess) find process handler..");
    		FeatureProcessStatusHandler handler = feature.getProcessFeatureHandler();
    		if(handler == null){
    			throw new CpException("Failed to find feature status process handler for " + feature, ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    		}
    		
    		handler.addPerProcessListener(listener);
    		if(FM_LOG_ON) IPCLOG("(subscribeOnFeaturePerProcess) register process feature handler for " + feature);

    		// The list is created lazily; once it is non-null the type counts as
    		// process-subscribed.
    		if(m_typeHandlers[typeId].m_processHandlers == null){
    			m_typeHandlers[typeId].m_processHandlers = new LinkedList();
    		}
    		m_typeHandlers[typeId].m_processHandlers.add(handler);
    	}
    }
    
    /**
     * Drops every process handler for the type. An IllegalArgumentException from validation is
     * rethrown as CpException, while any other exception is only printed and the removal still
     * proceeds. Calling it for a type with no subscription does nothing.
     */
    public synchronized void unsubscribeFromFeatureStatusPerProcess(InstanceType type) throws CpException{
    	
    	if(FM_LOG_ON) IPCLOG("(unsubscribeFromFeatureStatusPerProcess)...");
    	try{
    		type.validate();	
    	}
    	catch(IllegalArgumentException e){
    		throw new CpException("Failed to perform process unsubscription for type " + type, ErrorEx.MAJOR, this, CpConst.MSG_ERR, e);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	int typeId = type.intValue();
    	
    	if(m_typeHandlers[typeId] != null){
    		if(m_typeHandlers[typeId].m_processHandlers != null){
    			m_typeHandlers[typeId].m_processHandlers.clear();
    		}
    		m_typeHandlers[typeId].m_processHandlers = null;
    		// The slot is freed only when no stack handlers remain either, so a stack subscription
    		// for the same type survives a process unsubscribe.
    		if(m_typeHandlers[typeId].m_stackHandlers == null){
    			m_typeHandlers[typeId] = null;
    		}
    	}
    }
    
    /**
     * Mirrors subscribeOnFeatureStatusPerProcess, using each feature's stack handler and the
     * type's stack handler list. The same partial-registration behaviour applies on failure.
     */
    public synchronized void subscribeOnFeatureStatusPerStack(FeaturePerStackListener listener, FeatureID[] featureList, InstanceType type) throws CpException{
    	if(FM_LOG_ON) IPCLOG("(subscribeOnFeatureStatusPerStack) validate listener, feature id and instance type");
    	if(listener == null){
    		throw new CpException("Failed to subscribe. Stack feature listener is null", ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    	}
    	
    	if(featureList == null || featureList.length == 0){
    		throw new CpException("Failed to subscribe. Feature list is empty.", ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    	}
    	
    	Set features = new HashSet();
    	for(int i = 0; i < featureList.length; i++){
    		if(featureList[i] == null){
        		throw new CpException("Failed to subscribe. null in feature list with index " + i, ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    		}
    		
    		features.add(new FeatureID(featureList[i].intValue()));
    	}
    	
    	
    	try{
    		type.validate();
    	}
    	catch(Exception e){
    		throw new CpException("Failed to subscribe", ErrorEx.MAJOR, this, CpConst.MSG_ERR, e);
    	}
    	
    	
    	int typeId = type.intValue();
    	// Only one stack subscription per type; a repeat is reported with WARNING severity.
    	if(m_typeHandlers[typeId] != null && m_typeHandlers[typeId].m_stackHandlers != null){
    		throw new CpException("Stack Listener for type " + type + " already added", ErrorEx.WARNING, this, CpConst.MSG_LISTENER_ERR, null);
    	}
    	
    	for(Iterator it = features.iterator(); it.hasNext();){
    		FeatureID id = (FeatureID)it.next();
    		Feature feature = AbstractFeature.createFeature(id, type);

    		try{
    			feature.validate();
    		}
    		catch(IllegalArgumentException e){
    			throw new CpException("Failed to subscribe to " + feature, ErrorEx.MAJOR, this, CpConst.MSG_ERR, e);
    		}
    		if(m_typeHandlers[typeId] == null){
    			m_typeHandlers[typeId] = new TypeHandler(type);
    			if(FM_LOG_ON) IPCLOG("(subscribeOnFeaturePerStack) subscription handler for type " + type + " created.");
    		}
    		
    		if(FM_LOG_ON) IPCLOG("(subscribeOnFeaturePerProcess) find process handler..");
    		FeatureStackStatusHandler handler = feature.getStackFeatureHandler();
    		if(handler == null){
    			throw new CpException("Failed to find feature status stack handler for " + feature, ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    		}
    		
    		handler.addPerStackListener(listener);
    		if(FM_LOG_ON) IPCLOG("(subscribeOnFeaturePerStack) register stack handler for " + feature);

    		if(m_typeHandlers[typeId].m_stackHandlers == null){
    			m_typeHandlers[typeId].m_stackHandlers = new LinkedList();
    		}
    		m_typeHandlers[typeId].m_stackHandlers.add(handler);
    	}
    }
    
    /**
     * Mirrors unsubscribeFromFeatureStatusPerProcess for the stack side. The slot is cleared only
     * when the process side is also empty.
     */
    public synchronized void unsubscribeFromFeatureStatusPerStack(InstanceType type) throws CpException{

    	if(FM_LOG_ON) IPCLOG("(unsubscribeFromFeatureStatusPerStack) delete subscription for type " + type);

    	try{
    		type.validate();
    	}
    	catch(IllegalArgumentException e){
    		throw new CpException("Failed to perform stack unsubscription for type " + type, ErrorEx.MAJOR, this, CpConst.MSG_ERR, e);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	int typeId = type.intValue();
    	if(m_typeHandlers[typeId] != null){
    		if(m_typeHandlers[typeId].m_stackHandlers != null){
    			m_typeHandlers[typeId].m_stackHandlers.clear();
    		}
    		m_typeHandlers[typeId].m_stackHandlers = null;
    		if(m_typeHandlers[typeId].m_processHandlers == null){
    			m_typeHandlers[typeId] = null;
    		}
    	}
    }

    /**
     * Informs about all enabled features in this process
     * @return set of feature IDs
     */
    public Set getEnabledFeatures() {
    	// This is the live key view of the map: it reflects later status changes, and removing a
    	// key from it disables that feature.
    	return getFeatureList().keySet();
    }
    
    /**
     * True only when the slot exists and its process list is non-null; an emptied but non-null
     * list would still count.
     */
    public boolean hasProcessSubscribtion(InstanceType type) throws CpException{
    	if(FM_LOG_ON) IPCLOG("(hasProcessSubscribtion) find process subscription for type " + type);
    	boolean result = false;
    	try{
    		type.validate();
    	}
    	catch(IllegalArgumentException e){
    		throw new CpException("Failed to detect process subscription status for type " + type, ErrorEx.MAJOR, this, CpConst.MSG_ERR, e);
    	}
    	
    	int typeId = type.intValue();
    	if(m_typeHandlers[typeId] != null && m_typeHandlers[typeId].m_processHandlers != null){
    		result = true;
    		if(FM_LOG_ON) IPCLOG("(hasProcessSubscribtion) subscription available!");
    	}
    	else{
    		if(FM_LOG_ON) IPCLOG("(hasProcessSubscribtion) subscription not available!");
    	}
    	
    	return result;
    }
    
    /**
     * Stack counterpart of hasProcessSubscribtion, checking the stack list instead.
     */
    public boolean hasStackSubscribtion(InstanceType type) throws CpException{
    	if(FM_LOG_ON) IPCLOG("(hasStackSubscribtion) find stack subscription for type " + type);

    	boolean result = false;
    	try{
    		type.validate();
    	}
    	catch(IllegalArgumentException e){
    		throw new CpException("Failed to detect stack subscription status for type " + type, ErrorEx.MAJOR, this, CpConst.MSG_ERR, e);
    	}
    	
    	int typeId = type.intValue();
    	if(m_typeHandlers[typeId] != null && m_typeHandlers[typeId].m_stackHandlers != null){
    		result = true;
    		if(FM_LOG_ON) IPCLOG("(hasStackSubscribtion) subscription available!");
    	}
    	else{
    		if(FM_LOG_ON) IPCLOG("(hasStackSubscribtion) subscription not available!");
    	}
    	
    	return result;
    }
    
    /**
     * Set single feature status in own instance
     * If feature is disabled feature status will be removed.
     * @param index
     * @param status
     */
    public void setFeatureStatus(FeatureID index, FeatureStatus status) throws CpException{
    	// A change happens only when an absent feature is set to ENABLED, or a present feature is
    	// set to a different status. For example, setting absent feature 3 to DISABLED or UNKNOWN
    	// does nothing, and setting it to ENABLED stores it. Setting present feature 3 to DISABLED
    	// removes it. Setting present feature 3 to UNKNOWN differs from ENABLED and so reaches the
    	// default branch, which throws a RuntimeException.
    	m_featureList = getFeatureList();

    	FeatureID i = index;
    	FeatureStatus s = status;
    	
    	i.validate();
    	s.validate();
    	
    	int statusId = s.intValue();
    	// getOwnFeatureStatus yields DISABLED for absent features, so ownId is always a defined
    	// value here.
    	int ownId = getOwnFeatureStatus(i).intValue();
    	if(isFeatureEnabled(i) == false && statusId == FeatureStatus.ENABLED.intValue() || 
    			isFeatureEnabled(i) == true && ownId != statusId){
    		
    		switch(statusId){
    		case FeatureStatus.DISABLED_ID:{
    			m_featureList.remove(i);
    			break;
    		}
    		case FeatureStatus.ENABLED_ID:{
    			m_featureList.put(i, s);
    			break;
    		}
    		default:
    			throw new RuntimeException("Unknown status " + statusId);
    		}
    		
    	}
    }
    
    
    /**
     * Entry point for a remote process's status notification. The feature's instance type picks
     * the slot and its ID picks the process handler, which receives the status together with
     * processId. With no slot or no handler the notification is dropped without error.
     */
    public synchronized void updateFeatureProcessStatus(Feature feature, FeatureStatus status, int processId) throws CpException{
    	if(FM_LOG_ON) IPCLOG("(updateFeatureProcessStatus) notification about " + status + " status for feature " + feature + " in remote process with instance " + processId);
    	
    	feature.validate();
    	status.validate();

    	int instanceId = feature.getInstanceType().intValue();
    	if(m_typeHandlers[instanceId] == null){
    		if(FM_LOG_ON) IPCLOG("(updateFeatureProcessStatus) there are no registered callbacks for type " + feature.getInstanceType() + ". Ignore notification.");
    		return;
    	}
    	
    	FeatureProcessStatusHandler handler = m_typeHandlers[instanceId].getProcessHandler(feature.getFeatureId());
    	if(handler == null){
    		if(FM_LOG_ON) IPCLOG("(updateFeatureProcessStatus) there is no registered handler for feature "  + feature + ". Ignore notification");    		
    		return;
    	}
    	
    	if(FM_LOG_ON) IPCLOG("(updateFeatureProcessStatus) there is a process status handler for feature. It will be notified to handle feature status");   	
    	handler.updateFeatureProcessStatus(feature.getFeatureId(), status, processId);
    }
    
    /**
     * Stack counterpart of updateFeatureProcessStatus; it is dropped silently when no stack
     * handler exists for the feature.
     */
    public synchronized void updateFeatureStackStatus(Feature feature, FeatureStatus status) throws CpException{
    	if(FM_LOG_ON) IPCLOG("(updateFeatureStackStatus) notification about " + status + " stack status for feature " + feature);
    	
    	feature.validate();
    	status.validate();

    	int instanceId = feature.getInstanceType().intValue();
    	if(m_typeHandlers[instanceId] == null){
    		if(FM_LOG_ON) IPCLOG("(updateFeatureStackStatus) there are no registered callbacks for type " + feature.getInstanceType() + ". Ignore notification.");
    		return;
    	}
    	
    	FeatureStackStatusHandler handler = m_typeHandlers[instanceId].getStackHandler(feature.getFeatureId());
    	if(handler == null){
    		if(FM_LOG_ON) IPCLOG("(updateFeatureStackStatus) there is no registered handler for feature "  + feature + ". Ignore notification");    		
    		return;
    	}
    	
    	if(FM_LOG_ON) IPCLOG("(updateFeatureStackStatus) there is a stack status handler for feature. It will be notified to handle feature status");   	
    	handler.updateFeatureStackStatus(feature.getFeatureId(), status);
    }
    
    /**
     * Used to send feature definition info to remote instance
     * @param sender
     * @param receiver
     * @param featureList
     * @param statusList
     * @param scope - FEATURE_STATUS_SCOPE_STACK or FEATURE_STATUS_SCOPE_PROCESS
     * @throws CpException
     */
    public void sendFeatureInfo(CpMessageUser sender, CpMessageUser receiver, FeatureID[] featureList, FeatureStatus[] statusList, int scope)
        throws CpException
    {   	
    	// The payload is: one tag byte; the own PID as four bytes; one USER_ID byte; the sender
    	// instance via writeLMInteger; one scope byte; the feature count via writeLMInteger; then
    	// five bytes per feature, a four-byte ID plus a one-byte status. Two features therefore
    	// add 10 bytes after the count. Every exception, including the CpExceptions thrown below
    	// and a NullPointerException from null arrays, reaches the caller as the outer CpException
    	// with the original as its cause.
    	try
    	{
    		if(featureList.length != statusList.length || featureList.length == 0 || statusList.length == 0)
    		{
    			throw new CpException("Number of features and number of statuses should be equal and > 0", ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    		}
    		
    		if(scope != FEATURE_STATUS_SCOPE_PROCESS && scope != FEATURE_STATUS_SCOPE_STACK){
    			throw new CpException("Incorrect scope", ErrorEx.MAJOR, this, CpConst.MSG_ERR, null);
    		}
    		
            int n = featureList.length;
            
    		// The message buffer is sized by the provider's maximum. The receiver's instance ID
    		// becomes the remote instance, while the sender's instance goes into the payload.
    		CpMessage msg = CommonPartsFactory.getInstance().createCpMessage(m_provider.getMaxCpMessageSize());
            msg.setPrimitive(CpPrimitiveId.PRIVATE_CP_CONFIG);
            msg.setSender(sender.getUserId());
            msg.setReceiver(receiver.getUserId());
            msg.setRemoteInstanceId(receiver.getInstanceId());
            
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            
            output.write(CpPrimitiveId.EINSS7CP_FEATURE_INFO);
            
            // own process id, low byte first
            int pid = Tools.getPID();
            output.write(Tools.getLoByteOf4(pid));
            output.write(Tools.getNextToLoByteOf4(pid));
            output.write(Tools.getNextToHiByteOf4(pid));
            output.write(Tools.getHiByteOf4(pid));
            
            output.write(InstanceType.USER_ID);
            Tools.writeLMInteger(output, sender.getInstanceId());
            
            output.write(scope);
            
            // number of features to send
            Tools.writeLMInteger(output, n);
            
            for(int i = 0; i < n; i++){
            	int featureId = featureList[i].intValue();
            	output.write(Tools.getLoByteOf4(featureId));
            	output.write(Tools.getNextToLoByteOf4(featureId));
            	output.write(Tools.getNextToHiByteOf4(featureId));
            	output.write(Tools.getHiByteOf4(featureId));
            	
            	// ByteArrayOutputStream.write keeps only the low 8 bits, so each status travels as
            	// a single byte.
            	output.write(statusList[i].intValue());
            }
            
            byte[] data = output.toByteArray();
            msg.setData(data);
            msg.setSize(data.length);
            
            if(FM_LOG_ON) IPCLOG("(sendFeatureInfo) send PRIVATE_CP_CONFIG");
            m_provider.sendMessage(msg);
        }
        catch(Exception e)
        {
            // The source argument is null here, unlike the inner exceptions, which pass this.
            throw new CpException("Can't send PRIVATE_CP_CONFIG due to an error while processing.", ErrorEx.MAJOR, null, CpConst.MSG_ERR, e);
        }	
    }
    
    /**
     * getFeatureList is called first so that m_featureList is non-null before the loop reads the
     * field directly. An enabled feature 4 prints as "featureID 4: " followed by its status number
     * and name in parentheses.
     */
    public String printFeatures(){
    	String result = "Feature list: ";
    	if (!getFeatureList().isEmpty()) {

    		result += "\n--------------------------------------\n";

    		for (Iterator iterator = m_featureList.entrySet().iterator(); iterator
    		.hasNext();) {
    			Map.Entry feature = (Map.Entry) iterator.next();
    			FeatureID key = (FeatureID)feature.getKey();
    			FeatureStatus value = (FeatureStatus) feature.getValue();
    			result += "featureID " + key.intValue() + ": " + value.intValue() + " ("
    			+ value.getStatusName() + ")\n";
    		}
    	} else {
    		result += "no available features.";
    	}

    	return result;
    }
    
    /**
     * Returns DISABLED for absent IDs. Otherwise it returns the stored status, which
     * setFeatureStatus only ever writes with the ENABLED value.
     */
    public FeatureStatus getOwnFeatureStatus(FeatureID featureId) throws CpException{
    	FeatureStatus featureStatus = FeatureStatus.DISABLED;
    	
    	if(isFeatureEnabled(featureId)){
    		featureStatus = (FeatureStatus)m_featureList.get(featureId);
    	}
    	
    	return featureStatus;
    }
    
    /**
     * Returns UNKNOWN when the type has no slot or no stack handler for this feature. Otherwise
     * the handler supplies the stack-wide status.
     */
    public FeatureStatus getStackFeatureStatus(Feature feature) throws CpException{
    	feature.validate();
    	FeatureStatus result = FeatureStatus.UNKNOWN;

    	int instanceId = feature.getInstanceType().intValue();
    	if(m_typeHandlers[instanceId] != null){
    		FeatureStackStatusHandler handler = m_typeHandlers[instanceId].getStackHandler(feature.getFeatureId());
    		if(handler != null){
    			result = handler.getStackStatus();
    		}
    	}
    	
    	return result;
    }
    
    /**
     * instanceId selects the remote process whose status the handler reports. The result is
     * UNKNOWN when the type or feature has no process subscription.
     */
    public FeatureStatus getProcessFeatureStatus(Feature feature, int instanceId) throws CpException{
    	feature.validate();
    	
    	FeatureStatus result = FeatureStatus.UNKNOWN;

    	int type = feature.getInstanceType().intValue();
    	if(m_typeHandlers[type] != null){
    		FeatureProcessStatusHandler handler = m_typeHandlers[type].getProcessHandler(feature.getFeatureId());
    		if(handler != null){
    			result = handler.getProcessStatus(instanceId);
    		}
    	}

    	return result;
    }

    /**
     * Number of features in own feature list
     * @return
     */
    public int getNumberOfFeatures(){    	
    	// Since disabled features are removed, this counts only enabled ones.
    	Map featureMap = getFeatureList();
    	
    	if(featureMap == null){
    		return 0;
    	}
    	
    	return featureMap.size();
    }
    

    /**
     * Prefixes each message with this object's string form. Logging failures are printed and
     * swallowed, so a failing provider never interrupts the calling method.
     */
    private void IPCLOG(String msg) {
        try {
        	m_provider.logInformation(this+": " + msg);
        }
        catch (CpException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * A missing or non-numeric property yields 0, for example "12" gives 12 and "abc" gives 0.
	 */
	private static int parseInt(final String key){
		String rawInt = System.getProperty(key);
		int num = 0;
		
		if(rawInt != null){
			try{
				num = Integer.parseInt(rawInt);
			}
			catch(NumberFormatException e){
				num = 0;
			}
		}
		return num;
	}
    
	/**
	 * Creates the map on first use, so callers of this method never see null.
	 */
	private Map getFeatureList() {
		if (m_featureList == null) {
			m_featureList = new HashMap();
		}

		return m_featureList;
	}     

    /**
     * The callback ignores its arguments. It reads the test feature's process status for instance
     * 2 of the FE_ID type, logs whether that status is ENABLED, then disables the test feature in
     * the own list. After that, activateTestFeature no longer returns early, and its
     * resubscription attempt fails with "already added", which is caught and printed.
     */
    private FeaturePerProcessListener createTestProcessListener(){
    	return new FeaturePerProcessListener(){
    		public void processFeatureUpdate(int instanceId, FeatureID featureId, FeatureStatus status) {
    			if(FM_LOG_ON) IPCLOG("(testFeature) process status callback...");
    			Feature feature = AbstractFeature.createFeature(new FeatureID(TEST_FEATURE_ID), new InstanceType(InstanceType.FE_ID));

    			try{
    				// This yields UNKNOWN rather than throwing when no process handler is
    				// registered, so the log then reports "failed".
    				status = getProcessFeatureStatus(feature, 2);
    				if(FM_LOG_ON) IPCLOG("(testFeature) check test feature process status: " + (status.intValue() == FeatureStatus.ENABLED_ID ? "successful" : "failed"));
    				
    				if(FM_LOG_ON) IPCLOG("(testFeature) DISABLE test feature to cause PRIVATE_CP_CONFIG sending!");
    				setFeatureStatus(new FeatureID(TEST_FEATURE_ID), FeatureStatus.DISABLED);
    			}
    			catch(CpException e){
    				if(FM_LOG_ON) IPCLOG("(testFeature) failed to change test feature status after callback");
    			}
    		}
    	};
    }
    
    /**
     * The callback ignores its arguments and only disables the test feature in the own list; a
     * CpException is logged and not rethrown.
     */
    private FeaturePerStackListener createTestStackListener(){
    	return new FeaturePerStackListener(){
    		public void processFeatureUpdate(FeatureID featureId, FeatureStatus status) {
    			if(FM_LOG_ON) IPCLOG("(testFeature) DISABLE test feature to cause PRIVATE_CP_CONFIG sending!");
    			try {
					setFeatureStatus(new FeatureID(TEST_FEATURE_ID), FeatureStatus.DISABLED);
				}
    			catch(CpException e) {
					if(FM_LOG_ON) IPCLOG("(testFeature) failed to change test feature status after callback");
				}
    		}
    	};
    }

}
