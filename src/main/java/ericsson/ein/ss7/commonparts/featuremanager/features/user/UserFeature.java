/*
 * Base class for USER-type features: subclasses pass their id and status handlers to
 * AbstractFeature with an instance type fixed to USER_ID, and the static factory validates an id
 * before switching on its int value.
 */
package ericsson.ein.ss7.commonparts.featuremanager.features.user;

import ericsson.ein.ss7.commonparts.featuremanager.features.AbstractFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureProcessStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureStackStatusHandler;
import ericsson.ein.ss7.commonparts.featuremanager.features.InstanceType;

public abstract class UserFeature extends AbstractFeature {

	public UserFeature(FeatureID featureID,
			FeatureProcessStatusHandler featureProcessStatusHandler,
			FeatureStackStatusHandler featureStackStatusHandler) {
		// The instance type is not a constructor parameter; each feature gets a fresh InstanceType
		// built from USER_ID.
		super(featureID, new InstanceType(InstanceType.USER_ID), featureProcessStatusHandler,
				featureStackStatusHandler);
	}

	public static UserFeature createUserFeature(FeatureID featureID) {

		featureID.validate();
		UserFeature feature = null;

		switch (featureID.intValue()) {
		}

		return feature;

	}

}
