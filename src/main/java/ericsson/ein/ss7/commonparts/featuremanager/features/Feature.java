package ericsson.ein.ss7.commonparts.featuremanager.features;

/**
 * This interface defines methods to maintain feature transactions per module and stack.
 * 
 */
public interface Feature {

    /**
     * @return status handler per process of type FeatureProcessStatusHandler
     * @see FeatureProcessStatusHandler
     * @see FeatureStackStatusHandler
     */
    public FeatureProcessStatusHandler getProcessFeatureHandler();

    /**
     * @return status handler per stack of type FeatureStackStatusHandler
     * @see FeatureProcessStatusHandler
     * @see FeatureStackStatusHandler
     */
    public FeatureStackStatusHandler getStackFeatureHandler();

    /**
     * @return FeatureID
     */
    public FeatureID getFeatureId();

    /**
     * @return instanceType
     */
    public InstanceType getInstanceType();

    /**
     * Checks that Feature's properties locate in allowed ranges.
     * 
     * @exception IllegalArgumentException
     *                if needed
     */
    public void validate() throws IllegalArgumentException;

}
