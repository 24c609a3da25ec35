package ericsson.ein.ss7.commonparts.featuremanager.features;

import ericsson.ein.ss7.commonparts.featuremanager.FeaturePerProcessListener;

/**
 * This interface defines a method to get, update and notify about feature status per process.
 * 
 * 
 */
public interface FeatureProcessStatusHandler {

    /**
     * Initialize (add) a FeaturePerProcessListener list for received process.
     * 
     * @param listener
     *            FeaturePerProcessListener list object for received process
     */
    public void addPerProcessListener(FeaturePerProcessListener listener);

    /**
     * Remove a FeaturePerProcessListener list for received process.
     * 
     * @param listener
     *            FeaturePerProcessListener listener object for received process. Is not used in
     *            current implementation
     */
    public void removeFeaturePerProcessListener(FeaturePerProcessListener listener);


    /**
     * Add/Update feature status for received process id and notify the process listener
     * if the status changed.
     * 
     * @param id
     *            FeatureID
     * @param status
     *            FeatureStatus
     * @param processId
     *            process which notifies about status change
     */
    public void updateFeatureProcessStatus(FeatureID id, FeatureStatus status, int processId);

    /**
     * Get status for required process id.
     * 
     * @param processId
     *            process id
     * @return feature status for required process id
     */
    public FeatureStatus  getProcessStatus(int processId);
    
    /**
     * Return Feature which status handler is attached to.
     * 
     * @return feature 
     */
    public Feature getFeature();

}
