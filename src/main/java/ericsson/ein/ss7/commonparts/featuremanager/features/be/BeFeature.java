/*
 * Base class for BE-type features: subclasses hand their id and status handlers to AbstractFeature
 * with a fixed BE instance type, and the static factory validates an id before switching on its
 * int value.
 */
package ericsson.ein.ss7.commonparts.featuremanager.features.be;

import ericsson.ein.ss7.commonparts.featuremanager.features.AbstractFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureProcessStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureStackStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.InstanceType;

public abstract class BeFeature extends AbstractFeature {

	public BeFeature(FeatureID featureID,
			FeatureProcessStatusHandler featureProcessStatusHandler,
			FeatureStackStatusHandler featureStackStatusHandler) {
		// Subclasses cannot choose the instance type; it is always built from InstanceType.BE_ID.
		super(featureID, new InstanceType(InstanceType.BE_ID), featureProcessStatusHandler,
				featureStackStatusHandler);
	}

	public static BeFeature createBeFeature(FeatureID featureID) {

		featureID.validate();
		BeFeature feature = null;

		switch (featureID.intValue()) {
		}

		return feature;

	}

}
