package ericsson.ein.ss7.commonparts.featuremanager.features;

import ericsson.ein.ss7.commonparts.featuremanager.FeaturePerProcessListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of FeatureProcessStatusHandler interface. Used to handle status of
 * particular Feature per module.
 * 
 * 
 */
public class AbstractFeatureProcessHandler extends AbstractFeatureHandler 
                                        implements FeatureProcessStatusHandler {

    /**
     * Creates AbstractFeatureProcessHandler object attaches to Feature.
     * 
     * @param feature
     *            Feature to be handled.
     */
    public AbstractFeatureProcessHandler(Feature feature) {
        super(feature);
    }
    
    /**
     * @Inheritdoc
     * This implementation supports single listener per AbstractFeatureProcessHandler.
     * @see FeatureProcessStatusHandler#addPerProcessListener(FeaturePerProcessListener)
     */
    @Override
    public void addPerProcessListener(FeaturePerProcessListener processListener) {
        // Replaces any previous listener. Null is accepted and turns notification off.
        m_processListener = processListener;
    }

    /**
     * @Inheritdoc
     * @see FeatureProcessStatusHandler#removeFeaturePerProcessListener(FeaturePerProcessListener)
     */
    @Override
    public void removeFeaturePerProcessListener(FeaturePerProcessListener processListener) {
        // Always throws. To stop notifications, pass null to addPerProcessListener.
        throw new UnsupportedOperationException("Not available");
    }
    
    
    /**
     * @Inheritdoc
     * @see FeatureProcessStatusHandler#getProcessStatus(int)
     */
    @Override
    public FeatureStatus getProcessStatus(final int processId) {
        // A process with no entry reads as UNKNOWN, including before the map is created.
        FeatureStatus rc = FeatureStatus.UNKNOWN;

        if (m_processList != null) {
            if (m_processList.containsKey(new Integer(processId))) {
                rc = (FeatureStatus) m_processList.get(new Integer(processId));
            }
        }

        return rc;
    }
   
    
    /**
     * @Inheritdoc
     * 
     * @see FeatureProcessStatusHandler#updateFeatureProcessStatus(FeatureID, 
     *                                                             FeatureStatus, int)
     */
    @Override
    public void updateFeatureProcessStatus(final FeatureID id, final FeatureStatus status, 
                                           final int processId) {

        // The very first update is stored and flagged unconditionally, even when the status is
        // UNKNOWN.
        if (m_processList == null) {
            m_processList = new HashMap();
            m_processList.put(new Integer(processId), status);
            featureStatusChanged();
        } else {
            // Compares by intValue, so a new FeatureStatus with the same id counts as no change.
            // An unseen process reads as UNKNOWN, so its first UNKNOWN update is neither stored
            // nor notified.
            if (getProcessStatus(processId).intValue() != status.intValue()) {
                m_processList.put(new Integer(processId), status);
                featureStatusChanged();
            }
        }
        
        // Called on every update, but it only fires when the flag was set above.
        notifyFeatureStatusPerProcessListeners(id, status, processId);
    }


    /**
     * Notifies the process listener if the feature status has changed.
     * 
     */
    public final void  notifyFeatureStatusPerProcessListeners(final FeatureID id, 
                                                                       final FeatureStatus status, final int processId) {

        // The flag is cleared even without a listener, so a change made before a listener is added
        // is never reported to it.
        if (m_featureStatusChanged) {
            if (m_processListener != null) {
                m_processListener.processFeatureUpdate(processId, id, status);
            }
            
            m_featureStatusChanged = false;
        }
    }


    /**
     * @Inheritdoc
     * @see AbstractFeatureHandler#featureStatusChanged()
     */
    @Override
    protected final void featureStatusChanged() {
        m_featureStatusChanged = true;
    }

   
    /**
     * Sets feature status for particular process. 
     * 
     * @param processId
     *            Process identification. 
     * @param status
     *            Feature status
     */
    protected void setProcessStatus(final int processId, final FeatureStatus status) {
        // Stores the status without setting the change flag, so no listener is notified. The next
        // update is compared against this value.
        if (m_processList == null) {
            m_processList = new HashMap();
        } 
        
        m_processList.put(new Integer(processId), status);
        
    }
    
    /**
     * Process listener
     * 
     */
    private FeaturePerProcessListener m_processListener = null;
   
    /**
     * Feature Status changed flag. 
     */
    private boolean  m_featureStatusChanged = false;
    
    /**
     * Keeps track of per process features
     */
    private Map m_processList = null;

}
