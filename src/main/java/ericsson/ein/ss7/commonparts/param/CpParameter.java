package ericsson.ein.ss7.commonparts.param;

/**
 * Represents a common communication message parameter or constraint.
 * 
 */
public interface CpParameter {

	/**
     * Returns the encapsulated integer value.
	 * 
     * @return the encapsulated integer value.
     */
	long getValue();

    /**
     * Returns the size constraint of this common communication message parameter or constraint.
     * 
     * @return the size constraint of this common communication message parameter or constraint.
     */
    int getSize();

    /**
     * This method encodes this parameter into octets.
     * @return the encoded form of this parameter.
     * @throws CpParameterException in case of an encoding error.
     */
    byte[] toBytes() throws CpParameterException;
    
    /**
     * Validates this parameter.
     * @throws CpParameterException in case of an error.
     */
    void validate() throws CpParameterException;
}
