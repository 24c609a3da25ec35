package ericsson.ein.ss7.commonparts.param.tlv;

import ericsson.ein.ss7.commonparts.param.CpParameterException;

/**
 * Represents common parts optional connection parameter (TLV).
 *
 */
public interface Tlv {

    /**
     * Returns the identifier of this optional connection parameter.
     * @return the identifier of this optional connection parameter.
     */
    int getTagId();

    /**
     * Represents the length of this optional connection parameter.
     * @return the length of this optional connection parameter.
     */
    int getTagLength();

    /**
     * This method encodes this parameter into octets.
     * @return the encoded form of this parameter.
     */
    byte[] toBytes();

    /**
     * Validates this optional connection parameter.
     * @throws CpParameterException in case of an error.
     */
    void validate() throws CpParameterException;
}
