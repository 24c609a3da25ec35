package ericsson.ein.ss7.commonparts.featuremanager;

import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureStatus;

/**
 * AbstractFeatureStackHandler calls this only after the stack status has changed.
 */
public interface FeaturePerStackListener {
    
    /**
     * Process feature update interface method.
     * @param id
     *            ID of feature which status update event occurred
     * @param status
     *            Feature status to be set: disable, enable.
     */
    public void processFeatureUpdate(final FeatureID id, final FeatureStatus status);
 

}
