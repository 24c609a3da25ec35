/*
 * Base class for FE-type features: subclasses hand their id and status handlers to AbstractFeature
 * with a fixed FE instance type, and the static factory validates an id before building a feature
 * for it.
 */
package ericsson.ein.ss7.commonparts.featuremanager.features.fe;

import ericsson.ein.ss7.commonparts.featuremanager.CpFeatureManager;
import ericsson.ein.ss7.commonparts.featuremanager.features.AbstractFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureProcessStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureStackStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.InstanceType;

public abstract class FeFeature extends AbstractFeature {

	public FeFeature(FeatureID featureID,
			FeatureProcessStatusHandler featureProcessStatusHandler,
			FeatureStackStatusHandler featureStackStatusHandler) {
		super(featureID, new InstanceType(InstanceType.FE_ID), featureProcessStatusHandler,
				featureStackStatusHandler);
	}

	public static FeFeature createFeFeature(FeatureID featureID) {

		featureID.validate();
		FeFeature feature = null;

		// With CpFeatureManager.TEST_FEATURE_ENABLED set, an anonymous FeFeature with both status
		// handlers null is created for the id before the switch runs.
		if (CpFeatureManager.TEST_FEATURE_ENABLED) {
			feature = new FeFeature(featureID, null, null) {
			};
		}

		switch (featureID.intValue()) {
		}

		return feature;

	}

}
