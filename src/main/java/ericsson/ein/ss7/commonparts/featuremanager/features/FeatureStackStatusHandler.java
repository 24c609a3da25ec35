package ericsson.ein.ss7.commonparts.featuremanager.features;

import ericsson.ein.ss7.commonparts.featuremanager.FeaturePerStackListener;

/**
 * Tracks a single status for the stack, while FeatureProcessStatusHandler keeps one per process
 * id.
 */
public interface FeatureStackStatusHandler {
    
    /**
     * Initialize (add) a FeaturePerStackListener list listener for received process.
     * 
     * @param listener
     *            FeaturePerStackListener object for received process
     */
    public void addPerStackListener(FeaturePerStackListener listener);
    
     /**
     * Remove a FeaturePerStackListener list listener for received process.
     * 
     * @param listener
     *            FeaturePerStackListener object for received process. Is not used in current implementation
     */
    public void removeFeaturePerStackListener(FeaturePerStackListener listener);
    
    /**
     * Update feature status for particular stack. 
     * 
     * @param id
     *            FeatureID object 
     * @param status
     *            FeatureStatus object
     */
    public void updateFeatureStackStatus(FeatureID id, FeatureStatus status);

    /**
     * Get status for stack.
     * @return FeatureStatus
     */
    public FeatureStatus getStackStatus();
    
    /**
     * Return Feature which status handler is attached to.
     * 
     * @return feature 
     */
    public Feature getFeature();
    
}
