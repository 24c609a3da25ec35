/*
 * Base class for OAM-type features: every subclass passes its id and status handlers up to
 * AbstractFeature along with a new InstanceType built from OAM_ID, and the static factory
 * validates an id before switching on its int value.
 */
package ericsson.ein.ss7.commonparts.featuremanager.features.oam;

import ericsson.ein.ss7.commonparts.featuremanager.features.AbstractFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureProcessStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureStackStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.InstanceType;

public abstract class OamFeature extends AbstractFeature {

	public OamFeature(FeatureID featureID,
			FeatureProcessStatusHandler featureProcessStatusHandler,
			FeatureStackStatusHandler featureStackStatusHandler) {
		super(featureID, new InstanceType(InstanceType.OAM_ID), featureProcessStatusHandler,
				featureStackStatusHandler);
	}

	public static OamFeature createOamFeature(FeatureID featureID) {

		// Validation runs first, so the switch only sees a checked id.
		featureID.validate();
		OamFeature feature = null;

		switch (featureID.intValue()) {
		}

		return feature;

	}

}
