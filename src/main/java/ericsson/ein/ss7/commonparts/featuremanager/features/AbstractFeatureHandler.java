package ericsson.ein.ss7.commonparts.featuremanager.features;

/**
 * Holds the feature a status handler belongs to. Subclasses set a change flag through
 * featureStatusChanged and clear it when notifying.
 */
abstract class AbstractFeatureHandler {

    /**
     * Creates AbstractFeatureHandler object for defined type of Feature.
     * 
     * @param feature
     *            Feature to be handled.
     */
    public AbstractFeatureHandler(Feature feature) {
        // Stored as given; null is not rejected.
        m_feature = feature;
    }

    /**
     * Return Feature which status handler is attached to.
     * 
     * @return feature
     */
    public Feature getFeature() {
        return m_feature;
    }

    /**
     * Sets featureStatusChanged flag to true.
     */
    protected abstract void featureStatusChanged();

    /**
     * Feature object
     */
    private Feature m_feature = null;

}
