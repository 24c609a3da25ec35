package ericsson.ein.ss7.commonparts.param.tlv;

import ericsson.ein.ss7.commonparts.param.CpParameterException;

/**
 * Represents common parts optional connection parameter (TLV).
 *
 */
abstract class AbstractTag implements Tlv {

    private final int m_tagID;
    /**
     * Not final because subclasses fix it in their constructors through setTagLength; it is 0
     * until then.
     */
    private int m_tagLength; 
    
    /**
     * Instantiates this optional connection parameter.
     * @param id the ID of the optional connection parameter.
     */
    protected AbstractTag(final int id) {
        this.m_tagID = id;
    }
    
    /**
     * Returns the identifier of this optional connection parameter.
     * @return the identifier of this optional connection parameter.
     */
    public final int getTagId() {
        return m_tagID;
    }

    /**
     * Represents the length of this optional connection parameter.
     * @return the length of this optional connection parameter.
     */
    public final int getTagLength() {
        return this.m_tagLength;
    }

    /**
     * Validates this optional connection parameter.
     * @throws CpParameterException in case of an error.
     */
    public void validate() throws CpParameterException {
        // Subclasses without their own check throw the unchecked UnsupportedOperationException
        // here.
        throw new UnsupportedOperationException("This operation is unavailable at the current moment!");
    }
    
    /**
     * Package-private so only classes of this package can change the length.
     */
    final void setTagLength(final int length) {
        this.m_tagLength = length;
    }
}
