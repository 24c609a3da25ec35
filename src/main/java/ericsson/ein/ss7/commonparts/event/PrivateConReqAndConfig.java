/*
 * Builds a connection request that differs from PrivateConReq only in its primitive id; fields
 * come from the parent constructor and the encoding from its initialize.
 */
package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.CpMessageUser;

public final class PrivateConReqAndConfig extends PrivateConReq {

	private PrivateConReqAndConfig(CpMessageProvider provider,
			CpMessageUser from, CpMessageUser to) {
		super(provider, from, to);
		// This must happen before initialize, which writes getPrimitiveId into the first header
		// octet.
		setPrimitiveId(CpPrimitiveId.PRIVATE_CON_REQ_AND_CONFIG);
	}

	public static PrivateConReq create(CpMessageProvider provider,
			CpMessageUser from, CpMessageUser to) throws CpException {
		PrivateConReqAndConfig result = new PrivateConReqAndConfig(provider, from, to);
		initialize(result, provider);
		return result;
	}
}
