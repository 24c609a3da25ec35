package ericsson.ein.ss7.commonparts.featuremanager.features;

import ericsson.ein.ss7.commonparts.featuremanager.FeaturePerStackListener;

/**
 * Abstract implementation of FeatureStackStatusHandler interface. Used to handle the status of
 * particular Feature per stack.
 * 
 * 
 */
public class AbstractFeatureStackHandler extends AbstractFeatureHandler 
                                         implements FeatureStackStatusHandler {

    /**
     * Creates AbstractFeatureStackHandler object attaches to defined Feature
     * 
     * @param feature
     *            Feature assigned to this FeatureStackStatusHandler.
     */
    public AbstractFeatureStackHandler(Feature feature) {
        super(feature);       
    }
    
    @Override
    public void addPerStackListener(FeaturePerStackListener stackListener) {
        // Replaces any previous listener.
        m_stackListener = stackListener;
    }

    @Override
    public void removeFeaturePerStackListener(FeaturePerStackListener stackListener) {
        throw new UnsupportedOperationException("Not available");
    }
    
    @Override
    public void updateFeatureStackStatus(final FeatureID id, final FeatureStatus status) {
        // The status reads as UNKNOWN until first set, so an initial UNKNOWN update changes
        // nothing and notifies nobody. A null status throws NullPointerException here.
        if (getStackStatus().intValue() != status.intValue()) {
            m_stackStatus = status;
            featureStatusChanged();
        }
        
        notifyFeatureStatusPerStackListeners(id, status);
    }
    
    /**
     * Notifies the stack listener if the feature status has changed.
     * 
     * @see AbstractFeatureStackHandler#updateFeatureStackStatus(FeatureID, FeatureStatus)
     */
    final public void notifyFeatureStatusPerStackListeners(final FeatureID id, 
                                                              final FeatureStatus status) {
        // A listener must be added before the first status change, because m_stackListener is
        // called without a null check. The flag is cleared only after the listener returns.
        if (m_featureStackStatusChanged) {
            m_stackListener.processFeatureUpdate(id, status);
            
            m_featureStackStatusChanged = false;
        } 
    }
    
    /**
     * Status of the feature for stack Status is one of:
     * <ul>
     * <li>UNKNOWN,</li>
     * <li>DISABLED,</li>
     * <li>ENABLED</li>
     * </ul>
     * 
     * @return m_stackStatus
     *            FeatureStatus.
     */
    public FeatureStatus getStackStatus() {
        // Defaults lazily to UNKNOWN, so this never returns null, even after setStackStatus(null).
        if (m_stackStatus == null) {
            m_stackStatus = FeatureStatus.UNKNOWN;
        }
        
        return m_stackStatus;
    }
    
    /**
     * Sets featureStatusChanged flag to true.
     * 
     */
    @Override
    final protected void featureStatusChanged() {
        m_featureStackStatusChanged = true;
    }
    
    /**
     * Sets status of the feature for stack.
     * Status is one of:
     * <ul>
     * <li>UNKNOWN,</li>
     * <li>DISABLED,</li>
     * <li>ENABLED</li>
     * </ul>
     * 
     * @param status
     *            FeatureStatus.
     */
    protected void setStackStatus(final FeatureStatus status) {
        // Sets the status without flagging a change, so no listener is notified. Null reads back
        // as UNKNOWN.
        m_stackStatus = status; 
    }

    /**
     * Stack listener
     * 
     */
    private FeaturePerStackListener m_stackListener = null;    
    
    /**
     * Feature Status changed flag. 
     */
    private boolean m_featureStackStatusChanged = false;
    
    /**
     * Feature Stack Status
     */
    private FeatureStatus m_stackStatus = null;

}
