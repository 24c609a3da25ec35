package ericsson.ein.ss7.commonparts.param;

/**
 * Represents common communication message parameter or constraint which encapsulates certain integral value.
 *
 */
abstract class IntegralCpParameter implements CpParameter {

    /**
     * The size is not checked against the value here; both are stored as given and never change
     * after construction.
     */
    private final int m_size;
    private final long m_value;
    
    /**
     * Instantiates this parameter object.
     * @param size the size constraint imposed on this parameter (in bytes).
     * @param value the integral value encapsulated by this parameter. 
     */
    protected IntegralCpParameter(final int size, final long value) {
        this.m_size = size;
        this.m_value = value;
    }

    /**
     * Represents the encapsulated integral value.
     * @return the encapsulated integral value.
     */
    public final long getValue() {
        return this.m_value;
    }

    /**
     * Returns the size constraint of this common communication message parameter or constraint.
     * 
     * @return the size constraint of this common communication message parameter or constraint.
     */
    public final int getSize() {
        return this.m_size;
    }

    /**
     * This method encodes this parameter into octets.
     * @return the encoded form of this parameter.
     * @throws CpParameterException in case of an encoding error.
     */
    public byte[] toBytes() throws CpParameterException {
        // Subclasses that are encoded must override this; the inherited version always throws the
        // unchecked UnsupportedOperationException, not CpParameterException.
        throw new UnsupportedOperationException("This operation is unavailable at the current moment!");
    }

    /**
     * Validates this parameter.
     * @throws CpParameterException in case of an error.
     */
    public void validate() throws CpParameterException {
        // Likewise throws UnsupportedOperationException unless a subclass overrides it.
        throw new UnsupportedOperationException("This operation is unavailable at the current moment!");
    }
}
